package com.android.ahnlabv3mobileplus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Signature scanner. It loads records from v3engine.dat, then checks whether a file holds a
 * record's bytes at that record's offset.
 */
public class AhnAVEngine{
	private byte[] mEngData;
	private AhnAVEngineHeader mHeader;
	private int mCurrentOffset = 0;
	private int mTotalNumber = 0;
	private AhnAVEngineContext[] mAVContext;
	private String mMalwareName;
	
	
	public AhnAVEngine(){
		mHeader = new AhnAVEngineHeader();
		mHeader.mEngineVersion = null;
		mHeader.mFileSymbol = 0;
		mHeader.mTotalNumber = 0;
		mTotalNumber = 0;
	}

	/**
	 * Returns 1 when loading completes, -22 for a negative record count, and -90 on
	 * NullPointerException. A missing data file still returns 1, with no records loaded.
	 */
	public int initializeContext(){
		return this.getContext();
	}

	private int getContext(){
		int nResult = 0;
		try{
			this.getV3EngineData();
			if( 0 > this.getEngineHeader()){
				nResult = -22;
			}else{
				nResult = this.getEngineData();
				if( 0 > nResult){
					nResult = -24;
				}
			}		
		}catch(NullPointerException e){
			nResult = -90;
		}
		
		return nResult;
	}
		
	private int getV3EngineData(){
		File mEngineFile = new File("/data/data/com.android.ahnlabv3mobileplus/files/v3engine.dat");
		int result = 1;
		
		if(false == mEngineFile.exists()){			
			result = 0;
		}else{
			FileInputStream fis = null;
            try{
                fis = new FileInputStream(mEngineFile);
                // The buffer is sized from available() and filled by a single read call.
                int needBytes = fis.available();
                mEngData = new byte[needBytes];                
                fis.read(mEngData, 0, needBytes);
                
                fis.close();
            }catch(IOException e){
            	result = -20;
            }catch (IllegalArgumentException e){
            	result = -21;
            }catch(Exception e){
            	result = -20;
            }
		}		
		return result;	
	}
	

	private int getEngineHeader(){	
		
		if( null != mEngData){
			// 32-byte header: symbol at 0, version at 2, record count at 28
			mHeader.mFileSymbol = this.byteArrayToInt(mEngData, 0, 2);
	
			// The 13 version bytes are decoded with the platform default charset.
			mHeader.mEngineVersion = new String(mEngData, 2, 13);			
			
			mHeader.mTotalNumber = this.byteArrayToInt(mEngData, 28, 4);
			mTotalNumber = mHeader.mTotalNumber;
	
			// Record parsing begins right after the 32-byte header.
			mCurrentOffset += 32;
			
		}

		return mTotalNumber;
	}	

	/**
	 * Two blocks follow the header. The first holds name records (4-byte info, 2-byte length,
	 * name). The second holds signature records in the same order. Example: a 5-byte name advances
	 * the offset by 4+2+5=11.
	 */
	private int getEngineData(){
			
		
		if( null != mEngData){
		
			if(mTotalNumber > 0){
				mAVContext = new AhnAVEngineContext[mTotalNumber];
			}
	
			for(int index = 0; index < mTotalNumber ; ++index){
				mAVContext[index] = new AhnAVEngineContext();	
				int nVirus = this.byteArrayToInt(mEngData, mCurrentOffset, 4);
				mCurrentOffset += 4;					
				mAVContext[index].virusInfo = nVirus;
				
				int nLength = this.byteArrayToInt(mEngData, mCurrentOffset, 2);
				mCurrentOffset += 2;
				mAVContext[index].virusName = new String(mEngData, mCurrentOffset, nLength);
				mCurrentOffset += nLength;
			}		

			for(int index = 0; index < mTotalNumber; ++index){
				// leading 4-byte field is not used
				this.byteArrayToInt(mEngData, mCurrentOffset, 4);
				mCurrentOffset += 4;
				
				int nType = this.byteArrayToInt(mEngData, mCurrentOffset, 2);
				mAVContext[index].nType	= nType;
				mCurrentOffset += 2;
	
				int nSigSize = this.byteArrayToInt(mEngData, mCurrentOffset, 2);
				mCurrentOffset += 2;
	
				int nSigOff = this.byteArrayToInt(mEngData, mCurrentOffset, 4);
				mAVContext[index].nOffset = nSigOff;
				mCurrentOffset += 4;
	
				// With a size of 0, bSigBytes stays null, copyByte copies nothing and checkFile skips the record.
				if( 0 < nSigSize){
					mAVContext[index].bSigBytes	= new byte[nSigSize];
				}

				this.copyByte(mAVContext[index].bSigBytes, mEngData, mCurrentOffset, nSigSize);
				mCurrentOffset += nSigSize;				
			}
		
		}
		
		return 1;
	}
	
	/**
	 * nMalware needs at least one slot. It is set to 1 on the first matching record and -1
	 * otherwise. Returns 1 once every record is tried, -2 on IllegalArgumentException, and -1 on
	 * other errors.
	 */
	public int checkFile(String sFileName, int[] nMalware){
		int nResult = -1;
				
		FileInputStream fis = null;
		BufferedInputStream bufIS = null;
		DataInputStream dataIS = null;
		
		try{
			fis	= new FileInputStream(sFileName);
			bufIS = new BufferedInputStream(fis, 10000);
			dataIS = new DataInputStream(bufIS);
			// Marking at the start lets reset() rewind after each record, so every nOffset is
			// measured from the start of the file. The limit is one byte past the file, so a record
			// beyond its end reaches the end without dropping the mark.
			dataIS.mark(dataIS.available() + 1);
        
			for( int index = 0; index < mTotalNumber && null != mAVContext; ++index){
				// A record with no signature bytes matches nothing.
				if( null == mAVContext[index].bSigBytes){
					nMalware[0] = -1;
					continue;
				}
				dataIS.skipBytes(mAVContext[index].nOffset);

				byte buf[] = new byte[mAVContext[index].bSigBytes.length];

				int nRead = dataIS.read(buf);

				if( true == dataIS.markSupported()){
					dataIS.reset();
            	}

				// A short read, from a file ending before offset plus size, counts as no match.
				if( buf.length != nRead){
					nMalware[0] = -1;
					continue;
				}
			
				if ( true == Arrays.equals(buf, mAVContext[index].bSigBytes) && null != mAVContext){
					nMalware[0] = 1; 
					mMalwareName = mAVContext[index].virusName;
					break;
				}
				nMalware[0] = -1;
			}	
			fis.close();
			bufIS.close();
			dataIS.close();

			fis = null;
			bufIS = null;
			dataIS = null;

			nResult = 1;
		}catch(IOException e){
            nResult = -1;
    	}catch (IllegalArgumentException e){
    		nResult = -2;
    	}catch(Exception e){
    		nResult = -1;
    	}finally{
    		if( null != dataIS){
    			try{
    				fis.close();
    				bufIS.close();
    				dataIS.close();
    			}catch(Exception e){
    			}
    		}
    	}

		
		return nResult;
	}	
	
	/**
	 * Returns 1 when the file is deleted and -10 when it is absent or not deleted.
	 */
	public int DeleteDataFile(String sFileName){
		int nResult = -11;
		
		try{
			File file = new File(sFileName);
			if(file.exists() && true == file.delete() ){
				nResult = 1;
			}else{
				nResult = -10;
			}
		}catch(IllegalArgumentException e){
		}catch(Exception e){
			nResult = -10;
		}

		return nResult;
	}	
	
	/**
	 * Little-endian. Bytes 0x34 0x12 give 0x1234 = 4660. In the 4-byte form the top byte keeps its
	 * sign. Returns 0 when mEngData is null or len is not 2 or 4.
	 */
	private int byteArrayToInt(byte[] buf, int off, int len){
		int nResult = 0;
		
		if( null != mEngData){		
			if( 0x2 == len){
				int byte0 = buf[off];
				int byte1 = buf[off+1];
				nResult	= ((0xff & byte1) << 8) + ((0xff) & byte0);
			}else if( 0x4 == len){
				int byte0 = buf[off];
				int byte1 = buf[off+1];
				int byte2 = buf[off+2];
				int byte3 = buf[off+3];

				nResult = (byte3 << 24) + ((0xff & byte2) << 16) + ((0xff & byte1) << 8) + ((0xff) & byte0);
			}	
		}

		return nResult;
	}

	
	/**
	 * Returns -1 and copies nothing when off or len is negative.
	 */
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
	
	
	
	public void closeContext(){
		mHeader.mEngineVersion = null;
		mHeader.mFileSymbol = 0;
		mHeader.mTotalNumber = 0;
	
		
		for(int index = 0; index < mTotalNumber ; ++index){
			mAVContext[index].virusInfo = -1;
			mAVContext[index].nOffset = 0;
			mAVContext[index].bSigBytes = null;
			mAVContext[index].virusName = "";
			mAVContext[index].nType = 0;
			mAVContext[index] = null;
		}
		mAVContext = null;
	}	
	
	/**
	 * Set only on a match, so a later check that finds nothing leaves the previous name.
	 */
	public String getMalwareName(){
		return mMalwareName;
	}
	
}
