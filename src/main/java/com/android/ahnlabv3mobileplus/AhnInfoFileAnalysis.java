package com.android.ahnlabv3mobileplus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class AhnInfoFileAnalysis {
	class KeyValue {
		String Key;
		String Value;
		KeyValue(String key, String value) {
			Key = key;
			Value = value;
		}
	}

	class Section {
		String Name;
		Vector Key; /*KeyValue*/
		Section(String Sectionname) {
			Name = Sectionname;
			Key = new Vector();
		}
	}
	class FileInfo {
      	 int dwSize;       // 파일사이즈 (파일 전체크기)
      	 int dwFlag;        // 플래그
      	 long dwCRC;        // CRC 값
      	 
      	 
      	 int dwUserData;  // 사용자 정보 범용(User Data)
      	 String szFileName;  // 파일명
      	 String ftFileTime;  // 파일시간
      	 String szDestPath;  // 설치폴더
      	 int dwFileSize; // 파일사이즈
      	 int dwEnginFlag; // 엔진 플래그
      	 long dwOrgCRC;  // 원본파일의 CRC값
      	 
      	 int wCRCFlag;
      	 int wOrgCRCFlag;
      	 int dwOrgFileSize; 
      	 
      	 String szSrcSubPath;
      	 String szOrgFileName;
      	 String szFileVersion; 
    };

    private Vector SectionData ;
    byte[] byteData = null;
    String fileName = "";
    
    AhnInfoFileAnalysis() {
    	/* 변수 초기화 구간 */
    	SectionData = new Vector();
    }
    /**
     * 함수 			: getCRC(byte[] byFile)
     * 함수 설명 	: 사용자 화면 정의서 마지막 부분의 AHNEND의 크로섬값을 가져온다.
     * @param byFile : AHNEND : 체크값 및 파일의 마지막값을 의미한다.
     * @return 		: crc값, 없는 경우 0
     */
    public long getCRC( byte[] byFile) {
    	long crcValue = 0;
    	if(true == new String(byFile,byFile.length-AhnCommon.CRC_FRM_LEN+1,AhnCommon.CRC_END_LEN).equals(AhnCommon.CRC_END)) {
    		crcValue = unsignedLongByteToLong(new String(byFile,byFile.length-AhnCommon.CRC_FRM_LEN+1+AhnCommon.CRC_END_LEN+1,AhnCommon.CRC_FRM_CMP_LEN));
    	}
    	return crcValue;
    }
    /**
     * 함수 		: checkFileCRC(byte[] byFile)
     * 함수설명 	: 사용자 화면 정의서의 최종 CRC값을 비교하여 얻어온다.
     * @param byFile : 전체 파일의 값을 넘겨주어야 한다.
     * @return 1 : 파일이 정상적인 경우
     * 				0 : 파일에 변조가 있거나 crc가 없는 경우
     */
    public int checkFileCRC(byte[] byFile) {
    	AhnSecurityCRC sc = new AhnSecurityCRC();
    	long crc[] = new long[1]; // UINT const
    	int nRetValue=1;
    	long crcValue;
    	crc[0] = AhnCommon.CRC_INIT_VALUE;

        if(sc.GetFileCRC(byFile, byFile.length-AhnCommon.CRC_FRM_LEN, crc) == 0)
        {
            return 0;
        }
        else
        {
            crcValue = getCRC(byFile);
            if(crcValue == 0)
            {
                nRetValue = 0;
            }
            else if(crc[0] != crcValue)
            {
                nRetValue = 0;
            }
        }
        return nRetValue;
    }
    // 4byte(32bit) 표현범위 unsigned 형 ==> signed의 long형으로 변환
    // java에서는 unsigned 형이 표현이 되지 않음으로 Unsigned 타입을 지원해주는 함수를 구현해야 한다.
    // Java에 부호 없는 4바이트 숫자를 표현하는 것은 cpp에 표현되는 것을 Java로 변환하면 signed형으로 바로 대입이 안되어서
    // long 타입 & 0xffffffffL에 and를 해 줘야 signed 타입의 long변수에 대입이 된다.
    public static final long unsignedLongByteToLong(String szValue) {
    	long value = Long.parseLong(szValue,16);
        return value & 0x00000000FFFFFFFFL;
    }
    
    /**
	 * 함수 		: ReadFile(String szFileName)
	 * 함수설명 	: 사용자 화면 저장한 파일을 읽는다.
	 * @param szFileName : 읽을 리소스 파일명
	 * @return	0 : 파일 읽기 실패
	 * 			>0 : 읽은 항목 수
	 */
    public int ReadFile(String szFileName)	{
    	fileName = szFileName;
    	byte[] inbuffer = null;
    	InputStream fin=null;
		try {
			fin = getClass().getResourceAsStream(fileName);
			int size = fin.available();
	 		if( -1 == size) return 0;
	 		/* available()는 압축된 리소스의 전체 크기를 알려주지 않으므로 끝까지 읽는다 */
	 		ByteArrayOutputStream whole = new ByteArrayOutputStream();
	 		inbuffer = new byte[AhnCommon.FILE_READ_BYTE_COUNT];
	 		for (int read; (read = fin.read(inbuffer)) != -1; ) whole.write(inbuffer, 0, read);
	 		inbuffer = whole.toByteArray();
			fin.close();
		} catch (Exception e) {}

		return ReadByte(inbuffer);
    }

    /**
	 * 함수 			: ReadByte( byte[] fileBuff)
	 * 함수 설명 	: 사용자 화면 저장한 파일을 읽어 textlist단위로 저장한다.
	 * @param fileBuff : textlist로 저장하여 읽기 작업을 진행한다.
	 */
    public int ReadByte( byte[] fileBuff)
    {
    	if( fileBuff != null && fileBuff.length >=0) {
    		String szOriginalFileLines = new String (fileBuff, 0, fileBuff.length);

           	int iLineGo  = 0;
           	int iEntryCount = 0;

	    	/*텍스트를 이용해서 해당 구역을 만드는 경우 처음 생성시 바이트버퍼를 헤제한다.*/
	    	if( SectionData.size() != 0) SectionData.removeAllElements();
	    	if( byteData != null )  byteData = null;
	    	byteData = new byte[fileBuff.length];
	    	for (int i = 0; i < fileBuff.length; i++) {
	    		byteData[i] = fileBuff[i];
	    	}

		    do
		    {
		    	String szPreLine=null;
		    	if (szOriginalFileLines.indexOf('\n', iLineGo + 1) > 0) {
		    		if( szOriginalFileLines.indexOf('\n', iLineGo + 1) == -1) break;
		    		szPreLine = szOriginalFileLines.substring(iLineGo,szOriginalFileLines.indexOf('\n', iLineGo + 1));
		    		szPreLine = szPreLine.trim();
		    		iLineGo = szOriginalFileLines.indexOf('\n', iLineGo + 1);
		        }
		        else {
		        	szPreLine = szOriginalFileLines.substring(iLineGo,szOriginalFileLines.length());
		        	szPreLine = szPreLine.trim();
		        	iLineGo = szOriginalFileLines.length();
		        }

		        // Section 구분, '['를 기준으로 해서 Section 판단
		        if (szPreLine.startsWith("[")) {
		        	String szBSL = szPreLine.trim();
		        	szPreLine = szBSL.substring(1, szBSL.length()-1);
		        	Section sc = new Section(szPreLine);
		        	SectionData.addElement(sc);
		        }
		        if (szPreLine.indexOf('=') > 0) {
		        	String szPreLine_Key   = szPreLine.trim();
		        	String szPreLine_Value = szPreLine.trim();

		        	szPreLine_Key   = szPreLine_Key.substring(0, szPreLine_Key.indexOf('='));
		        	szPreLine_Value = szPreLine_Value.substring(szPreLine_Value.indexOf('=')+1, szPreLine_Value.length());
		        	
		        	// 경로 구분자를 '/'로 변환
		        	szPreLine_Value = szPreLine_Value.replace('\\', '/');

		        	KeyValue kv = new KeyValue( szPreLine_Key, szPreLine_Value);
		        	((Section)SectionData.lastElement()).Key.addElement(kv);
		        	iEntryCount++;
		        }
		    } while(iLineGo != szOriginalFileLines.length());

		    return iEntryCount;
    	}

    	return 0;
    }
    /**
	 * 함수 		: FindSection( String sName)
	 * 함수설명 	: 찾고자 하는 Section에 대한 포인트 설정 값
	 * @param sName : section명을 설정하여 포인터를 return한다.
	 * @return : Section 포인터를 return한다.
	 */
    Section FindSection( String sName )
    {
  	   for(int i=0; i<SectionData.size(); i++)  {
  		   if (((Section)SectionData.elementAt(i)).Name.equals(sName))
  			   return (Section)SectionData.elementAt(i);
  	   }
  	   return null;
    }
    
    /**
	 * 함수 			: getSectionFileList(String szSectionName)
	 * 함수 설명 		: 해당 섹션에 정의된 파일 목록을 분석한다.
	 * @param szSectionName : 파일 목록이 정의된 섹션명
	 * @return 		: FileInfo정보를 Vector형으로 보내준다.
	 */
    public Vector getSectionFileList(String szSectionName)
    {
    	Vector vInfo = null;
	    String szTarget = "";
	    String szBase   = "";
	    Section sc = FindSection( szSectionName );
	    if (sc != null) {
	    	vInfo = new Vector();
	    	if (sc.Key == null) return vInfo;  // 리스트 아무것도 없으므로 바로 리턴해야함

	    	for(int i =0; i< sc.Key.size(); i++){
		    	KeyValue kv = ((KeyValue)sc.Key.elementAt(i));
		    	if (!kv.Key.startsWith(".")) {
			    	FileInfo fi = new FileInfo();
			    	fi.szFileName = kv.Key;
			    	fi.szSrcSubPath = szBase;
			    	fi.szOrgFileName = kv.Key;
			    	if (szTarget != "") {
			        fi.szDestPath = szTarget;
			    	} else {
			    		fi.szDestPath = ".\\";
			    	}
			
			    	String [] szValues = new String[8];
			    	for (int k = 0, m = 0, l = 0; l < 6; l++, k=m+1) {
			    		m = kv.Value.indexOf(',', k);
			    		if (m<0) m = kv.Value.length() ;
			    		szValues[l] = kv.Value.substring(k,m);
			    		if (m == kv.Value.length()) break;
			    	}
			
			    	fi.dwFileSize =Integer.parseInt(szValues[0]);
			    	fi.ftFileTime = szValues[1];
			
			    	if (fi.szDestPath != "") {
			    		fi.szDestPath = szValues[2];
			    	}
			    	// 비어 있거나 없는(null) 항목은 건너뛴다
			    	if (szValues[3] != null && szValues[3].length() > 0) {
			    		fi.szOrgFileName = szValues[3];
			    	}
			    	if (szValues[4] != null && szValues[4].length() > 0) {
			    		fi.szFileVersion = szValues[4];
			    	}
			    	if (szValues[5] != null && szValues[5].length() > 0) {
			    		fi.dwOrgCRC = unsignedLongByteToLong(szValues[5]);
			    	}
			    	vInfo.addElement(fi);
		    	}
		    	else if(kv.Key.equals(".INCLUDE")) {
		    		Vector vTemp = getSectionFileList(kv.Value);
		    		for( int k=0; vTemp != null && k<vTemp.size(); k++ ) {
		    			  vInfo.addElement(vTemp.elementAt(k));
		    		}
		    	}
		    	else if(kv.Key.equals(".SUBSET_WARP")) {
		    		Vector vTemp = getSectionFileList(kv.Value);
		    		for( int k=0; vTemp != null && k<vTemp.size(); k++ ) {
		    			  vInfo.addElement(vTemp.elementAt(k));
		    		}
		    	}
		    	else if( kv.Key.equals(".BASE")) {
		    		szBase = kv.Value;
		    	}
		    	else if(kv.Key.equals(".TARGET")) {
		    		szTarget = kv.Value;
		    	}
	    	}
    	}
    	return vInfo;
    }
    /**
	 * 함수 		: getKeyValue( String sSection, String szKey)
	 * 함수설명 	: ftt 파일 내용을 분석후 내용 값을 원하는 값을 가져온다
	 * @param sSection : 해당 section명을 보낸다.
	 * @param szKey : 해당 key값을 보낸다.
	 * @return value : key에 대한 value를 받는다.
	 */
    public String getKeyValue( String sSection, String szKey)
    {
    	String vInfo = null;
	    Section sc = FindSection( sSection );
	    if (sc != null){
		    for(int i =0; i< sc.Key.size(); i++){
		    	if(((KeyValue)sc.Key.elementAt(i)).Key.equals(szKey)) {
		    		vInfo=((KeyValue)sc.Key.elementAt(i)).Value;
		    		return vInfo;
		    	}
		    }
	    }
    	return vInfo;
    }
    
    
}
