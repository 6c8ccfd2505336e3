package com.android.ahnlabv3mobileplus;

import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class AhnHttpConnection {

	/*AHN_AMS 서버 접속을 위한 파일의 바이트 배열 */
	private byte[] mBuff = null;
	/*접속할 쿼리 URL 문자열 */
	private String mQueryStr = null;
	/*URL 갖고 있는 변수 */
	private URL mUrl = null;
	/*ams sever 접속을 위한 접속 정보 */
	private HttpURLConnection mConn = null;
	/*다운받을 사용자 화면 정의서 파일명 */
	public String mDownLoadFileName = null;
	/* TelsaRix.ams 파일 읽기 변수 */
	public InputStream amsStream = null;
	public InputStream inStream = null;
	/*해당 파일을 분석하기 위한 변수 */
	private AhnInfoFileAnalysis ahnInfoFileAnalysis = null;

	AhnHttpConnection() {
		ahnInfoFileAnalysis = new AhnInfoFileAnalysis();
		mDownLoadFileName = "ahn.ui";
	}
	/**
	 * 함수 			: int makeQueryStr(String szFileName,String szPsk)
	 * 함수 설명 	: TELSARIX.ams 을 읽어서 분석한다.
	 * @param szFileName : AMS_AUTH_SERVER 또는 AMS_DST_SERVER
	 * @param szPsk : 설정된 pskey값을 파라미터 값으로 넘겨주세요
	 * @return 0 : 성공
	 * @return -321 : amsStream Length -1일겅우
	 * @return -322 : 기타 에러,amsStream 객체가 없을 경우를 포함한다.
	 * @return -323 : 실행 하려는 키값이 AMS_DST_SERVER or AMS_AUTH_SERVER가 아닌 경우
	 * @return -324 : TELSARIX.ams파일에 정의된 주소가 없을 경우
	 * @return -325 : 연결할 servertype가 AMS_AUTH_SERVER or AMS_DST_SERVER가 아닌 경우
	 */
	public int makeQueryStr(String szFileName,String szPsk ) {
		AhnSecuritySeed ahnSecuritySeed = null;
		int iFileSize = -1;
		int iRet = 0;
		int iServerType = 0;
		try {
			iFileSize = amsStream.available();
			if( -1 == iFileSize ) {
				return -321;
			}
			if(mBuff != null)
				mBuff = null;
			mBuff = new byte[iFileSize];
			amsStream.read(mBuff);
			amsStream.close();
		} catch (Exception e) {
			return -322;
		}
		// TELSARIX.ams파일이 encryption이 되어 있는 파일이므로 복호화작업
		ahnSecuritySeed = new AhnSecuritySeed( 2, null );
		mBuff = ahnSecuritySeed.decrypt(mBuff);
		
		String szAmsServer,szDefaultServer;

		szDefaultServer = getStringValue(szFileName,"82");
		// Type check
		if( szFileName.equals("AMS_AUTH_SERVER")) 		iServerType = 2;
		else if( szFileName.equals("AMS_DST_SERVER"))	iServerType = 1;
		else											iServerType = 0;
		
		if(szDefaultServer == null) {
			if(iServerType == 0) {
				iRet = -323;
			}
			else {
				iRet = -324;	
			}			
		}
		else {
			if( iServerType == 1) /*AMS_DST_SERVER*/ {				
				szAmsServer = szDefaultServer + "?&model=" + getModelName() +"&prod=0x6e";
				mQueryStr = szAmsServer;
			}
			else if(iServerType == 2) /*AMS_AUTH_SERVER*/ {
				szAmsServer = szDefaultServer + "?prod=0x6e&ver=1&model=" + getModelName() +"&skey=" + szPsk +"&na=82";
				mQueryStr = szAmsServer;
			}
			else {
				mQueryStr = "";
				iRet = -325;
			}
		}
		return iRet;
	}
	public String getModelName(){
		 return Build.MODEL.replaceAll(" ","-");
		
		}
	/**
	 * 함수			: int setConnectionInitialize(String szUrl, int iUrlType)
	 * 함수 설명	: url연결을 시도하고 해당 파일을 다운 받는다.
	 * @param szUrl : 접속 하려는 url이 적혀 있다.
	 * @param iUrlType : 연결 타입 을 적어 준다.
	 * @return : 300		: 사용자 화면정의서 분석 정상
				-302		: 사용자 화면정의서 url null
				-303		: 사용자 화면정의서 파일 체크섬 오류
				-305		: 사용자 화면정의서 연결 에러(기타)
				-304		: 사용자 화면정의서 연결을 위한 타입설정 값이 틀릴경우
				-306		: AMS 서버 접속 에러 - java 기타
				-307		: AMS 서버 접속 에러 - url
				-308		: AMS 서버 접속 에러 - url connection
				-309		: AMS 서버 접속 에러 - Signature check
				-310		: AMS 서버 접속 에러 - 기타
				-314		: 기타 연결 에러
	 */
	public int setConnectionInitialize(String szUrl, int iUrlType) {
		int iRet = 300;
		int iFileSize = 0 ;
		InputStream is = null;
		long totalread = 0;
		int bytesRead = 0;
		
		try{
			if(mUrl != null)
				mUrl = null;
			if(szUrl == null) { /*url 설정값이 없는경우*/
				iRet = -302;
			}
			else {
				mUrl = new URL(szUrl);
				if(mUrl == null) { /*url 생성이 안될때  */
					iRet = -314;
				}
				else {
					mConn = (HttpURLConnection)mUrl.openConnection();
					if( mConn == null) {/*url접속 에러*/
						iRet = -314;
					}
					else {
						mConn.setRequestMethod("GET");
						mConn.setRequestProperty("User-agent", "AndroidDownloadManager");
						mConn.setRequestProperty("Cookie", "ANDROID=DQAAA...BLAHBLAHBLAHYOURTOKENHERE");
						mConn.setConnectTimeout(1000*10);
						mConn.setReadTimeout(1000*10);

						switch (iUrlType) { /*접속하려는 url type설정*/
						case 1: /*pcode 와 서버 정보*/
							is = mConn.getInputStream();
							iFileSize = mConn.getContentLength(); /*헤더의 크기, 모르면 -1*/
							if( iFileSize == 0) {
								iRet = -314; /*기타에러*/
								break;
							}
							if( mBuff!=null) mBuff = null;
							/*응답 전체를 끝까지 읽는다*/
							ByteArrayOutputStream response = new ByteArrayOutputStream();
							mBuff = new byte[AhnCommon.FILE_READ_BYTE_COUNT];
							while((bytesRead = is.read(mBuff)) != -1)
								response.write(mBuff, 0, bytesRead);
							mBuff = response.toByteArray();
							is.close();
							break;
						case 2: /*동적 크롬*/
							is = mConn.getInputStream();
							iFileSize = mConn.getContentLength();
							if( iFileSize == 0) {
								iRet = -314; /*기타에러*/
								break;
							}
					
							FileOutputStream outstream = null;
							BufferedOutputStream writer = null;
							ByteArrayOutputStream whole = new ByteArrayOutputStream();

							File filedir = new File("/data/data/com.android.ahnlabv3mobileplus/files/ahn.ui");
							if(!filedir.exists())
								filedir.createNewFile();
							
							outstream = new FileOutputStream(filedir);
							writer = new BufferedOutputStream(outstream);

							if(mBuff != null) mBuff = null;
							mBuff = new byte[AhnCommon.FILE_READ_BYTE_COUNT];
							while((bytesRead = is.read(mBuff)) != -1)
							{
								writer.write(mBuff, 0, bytesRead);
								whole.write(mBuff, 0, bytesRead);
								totalread = totalread + bytesRead;
							}
							is.close();
							writer.close();
							/*CRC는 받은 파일 전체로 확인한다*/
							mBuff = whole.toByteArray();
			
							if(ahnInfoFileAnalysis.checkFileCRC(mBuff) == 0 ){
								iRet = -303;
								break;
							}
							break;
						case 3: /*파일 다운로드 사용*/
							inStream = mConn.getInputStream();
							iFileSize = mConn.getContentLength();
							if( iFileSize == 0) {
								iRet = -314; /*기타에러*/
								break;
							}
							break;

						default:
							iRet = -304; /*사용자 화면 분석시  type를 잘못설정한 경우*/
							break;
						}
					}
				}
			}
		}catch(FileNotFoundException e){
			iRet = -305;
		}catch (UnsupportedEncodingException e) {
			iRet =-306;
		}catch (IllegalArgumentException iae) {
			iRet =-307;
		}
		catch (MalformedURLException e) {
			iRet =-308;
		} 
		catch (IOException e) {
			String ch =e.toString(); 

			if( ch.contains("HTTP response code: 403")) {
				iRet =-309;
			}
			else{
				iRet = -310;
			}
		}
		return iRet;
	} 
	/**
	 * 함수 			: int GetTexthttpConn()
	 * 함수 설명 	: AMS connection test 
	 * @return 		: 300		: AMS 접속 정상
	 					-306		: AMS 서버 접속 에러 - java 기타
	 					-307		: AMS 서버 접속 에러 - url
	 					-308		: AMS 서버 접속 에러 - url connection
	 					-309		: AMS 서버 접속 에러 - Signature check
	 					-310		: AMS 서버 접속 에러 - 기타
	 					-314		: 기타 연결 에러
	 */
	public int GetTexthttpConn( ) {
		return setConnectionInitialize(mQueryStr, 1);
	}
	
	/**
	 * 함수 		: getDownloadAhnUi( String szUrl)
	 * 함수 설명	: 사용자 화면 정의서 을 다운 받는다.
	 * @param szUrl : 다운 받을 파일의 전체 경로가 포함되어 있다.
	 * @return  : 300 	: 정상 다운로드
				-303	: 사용자 화면정의서 파일 다운로드 체크섬 오류
				-304	: 사용자 화면정의서 연결을 위한 타입설정 값이 틀릴경우    	
				-305	: 사용자 화면정의서 연결 에러(기타)        	
				-306	: AMS 서버 접속 에러 - java 기타          	
				-307	: AMS 서버 접속 에러 - url               	
				-308	: AMS 서버 접속 에러 - url connection     	
				-309	: AMS 서버 접속 에러 - Signature check    	
				-310	: AMS 서버 접속 에러 - 기타               	
				-314	: 기타 연결 에러                        	
	 */
	public int getDownloadAhnUi( String szUrl ) {
		return setConnectionInitialize(szUrl, 2);
	}
	/**
	 * 함수			: int getDownloadFile(String szUrl)
	 * 함수설명		: ii 파일을 다운 받는다.
	 * @param szUrl : 다운 받을 파일의 전체 경로가 포함되어 있다.
	 * @return : 300 : 정상 다운로드
				-314 : 기타 연결 에러
	 * 
	 */
	public int getDownloadFile(String szUrl) {
		return setConnectionInitialize(szUrl, 3);
	}
	/**
	 * 함수			: String getStringValue(String Key, String Value)
	 * 함수 설명	: Key,Value를 읽어서 Value값을 얻어온다.
	 * @param Key	: Key값 섹션명을 의미한다.
	 * @param Value	: Value Key안에 ~= 으로 된다.
	 * @return : ~= 뒤에 있는 값을 String으로 return하게 된다.           
	 */
	public String getStringValue( String Key, String Value) {
		String szReturn = null;
		if(prePhaser(mBuff) == false) return null;	// 버퍼의 유효성을 검증한다.
		if( ahnInfoFileAnalysis.ReadByte(mBuff) == 0 ) return null;
		szReturn = ahnInfoFileAnalysis.getKeyValue(Key, Value);
		return szReturn;
	}
	
	public String getUrlValue( String Key, String Value) {
		return ahnInfoFileAnalysis.getKeyValue(Key, Value);
			
	}
	

	public boolean prePhaser(byte[] readBuff) {
		if( readBuff!=null && readBuff.length >= 0) {

			String szOriginalFileLines = new String (readBuff, 0, readBuff.length);
			StringTokenizer the_lines = new StringTokenizer( szOriginalFileLines, "\n");         
			String g = the_lines.nextToken();
			String t = g.substring(1,4);
			t = t.trim();
			if(t.equals("Ahn") || t.equals("UPD") || t.equals("AMS"))	return true;
			else return false;
		}else return false;
	}
	
	public Vector getAhnUiFileList(String szSectionName) {
		Vector szReturn = null;
		if( prePhaser(mBuff) == false) return szReturn;
		if( ahnInfoFileAnalysis.ReadByte(mBuff) == 0 ) return szReturn;
		szReturn = ahnInfoFileAnalysis.getSectionFileList( szSectionName );
		return szReturn;
	}
	/**
	 * 함수			: String DownFileFullPath(String szDstServer, Vector fileList,int ListIndex )
	 * 함수 설명 	: 다운 받을 파일의 전체 경로를 만들고 다운받을 파일명을 설정한다.
	 * @param szDstServer	: 다운 받을 서버 주소
	 * @param fileList	: 다운 받을 파일에 설정된 사용자 화면 정의서 값을 넘겨준다.
	 * @param ListIndex	: 다운 받을 파일 리스트 
	 * @return 			: full path로 넘기게 된다.
	 */
	public String DownFileFullPath(String szDstServer, Vector fileList,int ListIndex ) {
		String szDstFullPath = null;
		if( true == fileList.isEmpty()) return szDstFullPath;
		else if(true != fileList.isEmpty() && fileList.size()-1 < ListIndex) return szDstFullPath;

		AhnInfoFileAnalysis.FileInfo fInfo = (AhnInfoFileAnalysis.FileInfo)fileList.elementAt(ListIndex);

		szDstFullPath= szDstServer + fInfo.szSrcSubPath+"/"+fInfo.szFileName;
		
		mDownLoadFileName = fInfo.szFileName;
		return szDstFullPath;
	}
	/**
	 * 함수 		: long DownFileCrcValue(Vector fileList,int ListIndex)
	 * 함수설명 	: 다운 받은 파일의 CRC값을 반환한다.
	 * @param fileList : 다운 받을 파일의 사용자 화면 정의서 넘겨준다.
	 * @param ListIndex : 다운 받을 리스트 
	 * @return : dwOrgCRC 의 값을 넘겨준다.
	 */
	public long DownFileCrcValue(Vector fileList,int ListIndex) {
		if( true == fileList.isEmpty() ) return 0;
		else if(true != fileList.isEmpty() && fileList.size()-1 < ListIndex) return 0;

		AhnInfoFileAnalysis.FileInfo fInfo = (AhnInfoFileAnalysis.FileInfo)fileList.elementAt(ListIndex);
		return fInfo.dwOrgCRC;
	}
}
