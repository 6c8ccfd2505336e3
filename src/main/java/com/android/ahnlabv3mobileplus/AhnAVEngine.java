/*
 * Loads a signature file from the app's private files directory, parses it into records, then
 * scans files by comparing the bytes at a set offset with each record's signature.
 * initializeContext must run first: it reads the whole file into mEngData, parses the 32-byte
 * header, then walks the records forward through the shared cursor mCurrentOffset. checkFile
 * reports its verdict through nMalware[0] and the matched name through getMalwareName, and
 * closeContext drops the parsed records. Every number in the file is stored little-endian.
 */
package com.android.ahnlabv3mobileplus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class AhnAVEngine{
	private byte[] mEngData;
	private AhnAVEngineHeader mHeader;
	/**
	 * Read cursor into mEngData shared by the parse steps; it only moves forward and is never
	 * reset, so the file must be parsed once per instance.
	 */
	private int mCurrentOffset = 0;
	private int mTotalNumber = 0;
	private AhnAVEngineContext[] mAVContext;
	/**
	 * Written only when checkFile finds a match, and not cleared by later clean scans.
	 */
	private String mMalwareName;
	
	
	public AhnAVEngine(){
		mHeader = new AhnAVEngineHeader();
		mHeader.mEngineVersion = null;
		mHeader.mFileSymbol = 0;
		mHeader.mTotalNumber = 0;
		mTotalNumber = 0;
	}

	public int initializeContext(){
		return this.getContext();
	}

	private int getContext(){
		int nResult = 0;
		try{
			// A missing file leaves mEngData null; the header step then returns the count 0 and
			// getEngineData returns 1 with no records, so the call still succeeds.
			this.getV3EngineData();
			// A four-byte count whose top byte has its high bit set decodes as negative and is
			// reported as a header error.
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
		
	private int getV3EngineData(){
		File engineFile = new File("/data/data/com.android.ahnlabv3mobileplus/files/v3engine.dat");
		int result = 1;
		
		if(false == engineFile.exists()){			
			result = 0;
		}else{
			FileInputStream fis = null;
            try{
                fis = new FileInputStream(engineFile);
                // The buffer is sized by available() and filled with a single read call.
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
		
		if( null != mEngData){
			// 32-byte header: symbol at 0, version at 2, record count at 28
			mHeader.mFileSymbol = this.byteArrayToInt(mEngData, 0, AhnCommon.INT16_SIZE);
	
			mHeader.mEngineVersion = new String(mEngData, 2, AhnCommon.DATA_VERSION_SIZE);			
			
			mHeader.mTotalNumber = this.byteArrayToInt(mEngData, AhnCommon.DATA_TOTALNUMBER_OFFSET, AhnCommon.INT32_SIZE);
			mTotalNumber = mHeader.mTotalNumber;
	
			mCurrentOffset += AhnCommon.DATA_HEADER_SIZE;
			
		}

		return mTotalNumber;
	}	

	/**
	 * Makes two passes over the same mTotalNumber records: first a 4-byte info, a 2-byte name
	 * length and the name; then a 4-byte field, a 2-byte type, a 2-byte signature size, a 4-byte
	 * file offset and the signature bytes. For example, a 5-byte name moves the cursor 11 bytes in
	 * the first pass, and an 8-byte signature moves it 20 bytes in the second.
	 */
	private int getEngineData(){
			
		
		if( null != mEngData){
		
			if(mTotalNumber > 0){
				mAVContext = new AhnAVEngineContext[mTotalNumber];
			}
	
			for(int index = 0; index < mTotalNumber ; ++index){
				mAVContext[index] = new AhnAVEngineContext();	
				int nVirus = this.byteArrayToInt(mEngData, mCurrentOffset, AhnCommon.INT32_SIZE);
				mCurrentOffset += AhnCommon.INT32_SIZE;					
				mAVContext[index].virusInfo = nVirus;
				
				int nLength = this.byteArrayToInt(mEngData, mCurrentOffset, AhnCommon.INT16_SIZE);
				mCurrentOffset += AhnCommon.INT16_SIZE;
				mAVContext[index].virusName = new String(mEngData, mCurrentOffset, nLength);
				mCurrentOffset += nLength;
			}		

			for(int index = 0; index < mTotalNumber; ++index){
				// leading 4-byte field is not used
				this.byteArrayToInt(mEngData, mCurrentOffset, AhnCommon.INT32_SIZE);
				mCurrentOffset += AhnCommon.INT32_SIZE;
				
				int nType = this.byteArrayToInt(mEngData, mCurrentOffset, AhnCommon.INT16_SIZE);
				mAVContext[index].nType	= nType;
				mCurrentOffset += AhnCommon.INT16_SIZE;
	
				int nSigSize = this.byteArrayToInt(mEngData, mCurrentOffset, AhnCommon.INT16_SIZE);
				mCurrentOffset += AhnCommon.INT16_SIZE;
	
				int nSigOff = this.byteArrayToInt(mEngData, mCurrentOffset, AhnCommon.INT32_SIZE);
				mAVContext[index].nOffset = nSigOff;
				mCurrentOffset += AhnCommon.INT32_SIZE;
	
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
	 * Checks one file against the records in order and stops at the first match. Returns
	 * AV_ENGINE_NOERR whenever the scan completes, whatever the verdict. The verdict is in
	 * nMalware[0], which stays untouched when there are no records or the context was closed.
	 */
	public int checkFile(String sFileName, int[] nMalware){
		int nResult = AhnError.AV_ENGINE_SCAN_ERR;
				
		FileInputStream fis = null;
		BufferedInputStream bufIS = null;
		DataInputStream dataIS = null;
		
		try{
			fis	= new FileInputStream(sFileName);
			bufIS = new BufferedInputStream(fis, AhnCommon.FILE_READ_BYTE_COUNT);
			dataIS = new DataInputStream(bufIS);
			// Marking at the start lets reset() rewind after each record, so every nOffset is
			// measured from the start of the file. The limit is one byte past the file, so a record
			// beyond its end reaches the end without dropping the mark.
			dataIS.mark(dataIS.available() + 1);
        
			for( int index = 0; index < mTotalNumber && null != mAVContext; ++index){
				// A record with no signature bytes matches nothing.
				if( null == mAVContext[index].bSigBytes){
					nMalware[0] = AhnCommon.AV_NOVIRUS;
					continue;
				}
				// Skips from the marked start, so an nOffset of 100 compares the bytes from file
				// position 100 onward.
				dataIS.skipBytes(mAVContext[index].nOffset);

				byte buf[] = new byte[mAVContext[index].bSigBytes.length];

				int nRead = dataIS.read(buf);

				if( true == dataIS.markSupported()){
					dataIS.reset();
            	}

				// A file too short to hold the signature at that offset reads fewer bytes and
				// counts as no match.
				if( buf.length != nRead){
					nMalware[0] = AhnCommon.AV_NOVIRUS;
					continue;
				}
			
				if ( true == Arrays.equals(buf, mAVContext[index].bSigBytes) && null != mAVContext){
					nMalware[0] = AhnCommon.AV_VIRUSFOUND;
					mMalwareName = mAVContext[index].virusName;
					break;
				}
				// Each non-matching record overwrites the verdict, so after the loop it holds the
				// result of the last record examined.
				nMalware[0] = AhnCommon.AV_NOVIRUS;
			}	
			fis.close();
			bufIS.close();
			dataIS.close();

			fis = null;
			bufIS = null;
			dataIS = null;

			nResult = AhnError.AV_ENGINE_NOERR;
		}catch(IOException e){
            nResult = AhnError.AV_ENGINE_SCAN_ERR;
    	}catch (IllegalArgumentException e){
    		nResult = AhnError.AV_ENGINE_SCAN_FILEOPEN_ERR;
    	}catch(Exception e){
    		nResult = AhnError.AV_ENGINE_SCAN_ERR;
    	}finally{
    		// The normal path nulls the streams, so this closes them only when an exception struck
    		// after all three were created.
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
	 * Returns AV_ENGINE_NOERR only if the file existed and was deleted. A missing file or a failed
	 * delete gives AV_ENGINE_DEL_ERR, and an IllegalArgumentException keeps the initial
	 * AV_ENGINE_DEL_FILEOPEN_ERR.
	 */
	public int DeleteDataFile(String sFileName){
		int nResult = AhnError.AV_ENGINE_DEL_FILEOPEN_ERR;
		
		try{
			File file = new File(sFileName);
			if(file.exists() && true == file.delete() ){
				nResult = AhnError.AV_ENGINE_NOERR;
			}else{
				nResult = AhnError.AV_ENGINE_DEL_ERR;
			}
		}catch(IllegalArgumentException e){
		}catch(Exception e){
			nResult = AhnError.AV_ENGINE_DEL_ERR;
		}

		return nResult;
	}	
	
	/**
	 * Decodes two or four little-endian bytes; for example, bytes 0x34 0x12 give 0x1234 = 4660.
	 * The top byte of a four-byte value is not masked, so 0xFF there makes the result negative.
	 * Any other len, or a null mEngData, gives 0.
	 */
	private int byteArrayToInt(byte[] buf, int off, int len){
		int nResult = 0;
		
		if( null != mEngData){		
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
		}

		return nResult;
	}

	
	/**
	 * Copies len bytes starting at buf[off] into HexByte from index 0. Returns -1 without copying
	 * if off or len is negative, and 0 otherwise.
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
	
	
	
	/**
	 * Leaves mTotalNumber set, so the loop needs the mAVContext built by initializeContext;
	 * afterwards checkFile's null check ends its loop at once.
	 */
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
	
	public String getMalwareName(){
		return mMalwareName;
	}
	
}
