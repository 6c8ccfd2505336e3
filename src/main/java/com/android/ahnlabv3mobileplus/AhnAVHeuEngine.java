/*
 * Scores an installed app by the permissions it requests, using a weight file from the app's
 * private files directory. initializeContext reads the file into mEngData and parses the 32-byte
 * header. It then reads the permission records and a final record carrying the threshold, all
 * through the shared cursor mCurrentOffset. checkApp adds the points of each record whose name
 * ends one of the app's requested permissions and compares the sum with that threshold. Numbers
 * are little-endian, as in AhnAVEngine.
 */
package com.android.ahnlabv3mobileplus;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AhnAVHeuEngine{
	private byte[] mEngData;
	private AhnAVheuengineHeader mHeader;
	private int mCurrentOffset = 0;
	private int mTotalNumber = 0;
	private AhnAVheuengineContext[] mAVContext;
	
	public AhnAVHeuEngine(){
		mHeader = new AhnAVheuengineHeader();
		mHeader.mEngineVersion = null;
		mHeader.mFileSymbol = 0;
		mHeader.mTotalNumber = 0;
		mHeader.mMalcodePoint = 0;
		mTotalNumber = 0;
	}

	public int initializeContext(){
		return this.getContext();
	}

	private int getContext(){
		int nResult = 0;
		try{
			// The header step has no mEngData null check, so with no file the first decode throws
			// NullPointerException and getContext returns AV_ENGINE_ERROR.
			this.getV3heuengineData();
			if( 0 > this.getEngineHeader()){
				nResult = AhnError.AV_ENGINE_V3ENG_HEADER_ERR;
			}else{
				nResult = this.getEngineData();
				if( 0 > nResult){
					nResult = AhnError.AV_ENGINE_V3ENG_SIG_ERR;
				}
			}
		}catch(NullPointerException e){
			nResult = AhnError.AV_ENGINE_ERROR;
		}
		return nResult;
	}	
		
	private int getV3heuengineData(){
		File engineFile = new File("/data/data/com.android.ahnlabv3mobileplus/files/v3hengine.dat");
		int result = 1;
		
		if(false == engineFile.exists()){			
			result = 0;
		}else{
			FileInputStream fis = null;
            try{
                fis = new FileInputStream(engineFile);
                int needBytes = fis.available();
                mEngData = new byte[needBytes];
                
                fis.read(mEngData, 0, needBytes);
                
                fis.close();

            }catch(IOException e){
            	result = AhnError.AV_ENGINE_V3ENG_ERROR;
            }catch (IllegalArgumentException e){
            	result = AhnError.AV_ENGINE_V3ENG_FILEOPEN_ERR;
            }catch(Exception e){
            	result = AhnError.AV_ENGINE_V3ENG_ERROR;
            }
		}
		
		return result;	
	}
	

	private int getEngineHeader(){
		// 32-byte header: symbol at 0, version at 2, record count at 28
		mHeader.mFileSymbol = this.byteArrayToInt(mEngData, 0, AhnCommon.INT16_SIZE);

		mHeader.mEngineVersion = new String(mEngData, 2, AhnCommon.DATA_VERSION_SIZE);			
		
		mHeader.mTotalNumber = this.byteArrayToInt(mEngData, AhnCommon.DATA_TOTALNUMBER_OFFSET, AhnCommon.INT32_SIZE);
		mTotalNumber = mHeader.mTotalNumber;

		mCurrentOffset += AhnCommon.DATA_HEADER_SIZE;
		
		return mTotalNumber;
	}	

	/**
	 * Reads mTotalNumber - 1 permission records, each a 4-byte info, a 2-byte name length, the
	 * name and a 2-byte point value, so a 9-byte name moves the cursor 17 bytes.
	 */
	private int getEngineData(){
	
		
		if( mTotalNumber > 0){
			mAVContext = new AhnAVheuengineContext[mTotalNumber];
		}

		for(int index = 0; index < mTotalNumber-1; ++index){

			mAVContext[index] = new AhnAVheuengineContext();
			int permissioninfo = this.byteArrayToInt(mEngData, mCurrentOffset, AhnCommon.INT32_SIZE);
			mCurrentOffset += AhnCommon.INT32_SIZE;
			
			mAVContext[index].permissionInfo = permissioninfo;
		
			int nLength = this.byteArrayToInt(mEngData, mCurrentOffset, AhnCommon.INT16_SIZE);
			mCurrentOffset += AhnCommon.INT16_SIZE;
			
			mAVContext[index].permissionName = new String(mEngData, mCurrentOffset, nLength);
			mCurrentOffset += nLength;
		
		
			int nPoint = this.byteArrayToInt(mEngData, mCurrentOffset, AhnCommon.INT16_SIZE);
			mAVContext[index].point = nPoint;
			mCurrentOffset += AhnCommon.INT16_SIZE;								
		}


		// From here mTotalNumber counts only the permission records that checkApp and closeContext
		// loop over. A header count of 0 becomes -1, and those loops then do nothing.
		--mTotalNumber;
	
		// the last record holds the threshold; skip its info, length and name
		final String malString = "MALCODEPOINT=";
		// The 13 name characters plus 6 bytes for the 4-byte info and the 2-byte length give a
		// 19-byte skip.
		mCurrentOffset += (malString.length() + 6);
	
		int mMalPoint = this.byteArrayToInt(mEngData, mCurrentOffset, AhnCommon.INT16_SIZE);			
		mHeader.mMalcodePoint = mMalPoint;

		return 1;
	}

	
	/**
	 * Uses the same little-endian decoding as AhnAVEngine but without the mEngData null check, so
	 * a null buf throws.
	 */
	private int byteArrayToInt(byte[] buf, int off, int len){
		int nResult = 0;
		if( AhnCommon.INT16_SIZE == len){
			int byte0 = buf[off];
			int byte1 = buf[off+1];
			nResult	= ((0xff & byte1) << 8) + ((0xff) & byte0);
		}else if( AhnCommon.INT32_SIZE == len){
			int byte0 = buf[off];
			int byte1 = buf[off+1];
			int byte2 = buf[off+2];
			int byte3 = buf[off+3];

			nResult = (byte3 << 24) + ((0xff & byte2) << 16) + ((0xff & byte1) << 8) + ((0xff) & byte0);
		}

		return nResult;
	}
	
	private int copyByte(byte[] HexByte, byte[] buf, int off, int len){

		int nResult = 0;
		if( 0 <= off && 0 <= len){		
			for( int index = 0; index < len; ++index){
				HexByte[index] = buf[index + off];
			}
			nResult = 0;
		}else{
			nResult = -1;
		}
		
		return nResult;
	}
	
	
	
	/**
	 * Leaves mMalcodePoint and mTotalNumber set. Afterwards checkApp's mAVContext check stops its
	 * inner loop, so the sum stays 0.
	 */
	public void closeContext(){
		mHeader.mEngineVersion = null;
		mHeader.mFileSymbol = 0;
		mHeader.mTotalNumber = 0;

		
		for(int index = 0; index < mTotalNumber; ++index){
			mAVContext[index].permissionInfo = -1;
			mAVContext[index].permissionName = "";
			mAVContext[index].point	 = 0;
			mAVContext[index] = null;
		}
		mAVContext = null;
	}	
	

	/**
	 * Matching uses endsWith, so a record named SEND_SMS also matches android.permission.SEND_SMS.
	 * nMalware[0] becomes 1 only when the sum strictly exceeds mMalcodePoint. Returns -90 for an
	 * unknown package.
	 */
	public int checkApp(PackageManager packageManager, String packageName, int[] nMalware){
		int nResult = AhnError.AV_ENGINE_ERROR;

		try{
			int sum = 0;
			// With GET_PERMISSIONS, requestedPermissions is null when the app requests none, which
			// leaves the sum at 0.
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			String[] requestPermissions = packageInfo.requestedPermissions;
			if( null != requestPermissions){
				for( int index = 0; index < mTotalNumber ; ++index){
					for(int m = 0; m < requestPermissions.length && mAVContext != null; ++m){
						// A record counts once for each requested permission ending in its name,
						// so two matches add its points twice. For example, records worth 3 and 4
						// against a threshold of 6 give a sum of 7 and a find.
						if( true == requestPermissions[m].endsWith(mAVContext[index].permissionName)){
							sum += mAVContext[index].point; 
						}
					}
				}
			}

			if( sum > mHeader.mMalcodePoint ){
				nMalware[0] = AhnCommon.AV_VIRUSFOUND;
			}else{
				nMalware[0] = AhnCommon.AV_NOVIRUS;
			}
			
			nResult = AhnError.AV_ENGINE_NOERR;
			
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			nResult = AhnError.AV_ENGINE_ERROR;
			e.printStackTrace();
		} catch (NullPointerException e){
			nResult = AhnError.AV_ENGINE_ERROR;
		}

		return nResult;
	}
		
	

}
