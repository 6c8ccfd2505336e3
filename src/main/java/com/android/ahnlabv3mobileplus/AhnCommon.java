/*
 * Collects constants shared across the app in an interface with no methods: private file paths and
 * names, preference keys with their defaults, intent action and extra names, HTTP request and
 * query pieces, scan and cure result codes, and the byte layout of engine data files. Interface
 * fields are implicitly public, static and final, so the explicit modifiers change nothing and
 * each value is a compile-time constant that callers may inline. Several values repeat across
 * groups and must be changed together, as noted below.
 */
package com.android.ahnlabv3mobileplus;

public interface AhnCommon
{	

	static final String AHN_PRODUCT_NAME				= "V3 Mobile+";
	static final String FILE_PRI_PATH					= "/data/data/com.android.ahnlabv3mobileplus/files/";
	/**
	 * Spelled out in full rather than built from FILE_PRI_PATH, so editing FILE_PRI_PATH leaves
	 * this path and INTERNAL_APK_SAVED_PATH unchanged; each equals FILE_PRI_PATH followed by its
	 * file name.
	 */
	static final String AHN_UI_SAVE_PATH				= "/data/data/com.android.ahnlabv3mobileplus/files/" + "ahn.ui";
	static final String AHN_UI							= "ahn.ui";
	static final String AHN_LOCALE_KOR					= "한국어";
	static final String AHN_LOCALE_KOR_LG				= "Korean";
	static final String AHN_LOCALE_ENG					= "English";
	static final String AHN_PRE_BEHAVIOR_MON			= "BehaviorMon";
	static final String AHN_PRE_SCAN_MON				= "ScanMon";
	static final String PACKAGE_NAME_V3MOBILE			= "com.android.ahnmobilesecurity";
	static final String PACKAGE_NAME_V3MOBILEPLUS		= "com.android.ahnlabv3mobileplus";
	static final String INTERNAL_APK_SAVED_PATH			= "/data/data/com.android.ahnlabv3mobileplus/files/" + "MobileSecurity.apk";
	/**
	 * Status codes 17 and 18, with 0 for an authentication error; 17 is also the value of
	 * AHN_PRE_VALUE_REG_NO and of the 0x11 on-flags below, so a bare int cannot tell these groups
	 * apart.
	 */
	static final int	AHN_V3MOBILE_PLUS_START_OK		= 17;
	static final int	AHN_V3MOBILE_PLUS_FINISH_OK		= 18;
	static final int	AHN_V3MOBILE_PLUS_AUTH_ERROR	= 0;
	static final String	AHN_V3MOBILE_PLUS_AUTH			= "AUTHKEY=";
	static final String	AHN_V3MOBILE_PLUS_TIMEVALUE		= "TIMEVALE=";
	static final String	AHN_V3MOBILE_PLUS_SKEY			= "AHN_SKEY";
	static final String AHN_V3MOBILE_PLUS_CHECK			= "CHECK=";
	static final String AHN_V3MOBILE_PLUS_FINISH		= "FINISH";
	static final String AHN_V3MOBILE_PLUS_SET_ACTION	= "com.android.ahnlabv3mobileplus.start";
	static final String AHN_V3MOBILE_PLUS_SERVICE		= "com.android.ahnlabv3mobileplus.AhnRTSService";
	static final String AHN_V3MOBILE_PLUS_RUN_CHECK		= "ISRUN";
	static final String AHN_V3MOBILE_PLUS_INSTALL_CHECK	= "ISINSTALL";
	static final int	AHN_V3MOBILEPLUS_WEB			= 1;
	static final int	AHN_V3MOBILEPLUS_DSR			= 2;
	
	/**
	 * Same literal as AHN_PRE_VALUE_S_ENG_TIME and AHN_PRE_VALUE_B_ENG_TIME; keep all three equal.
	 */
	static final String AHN_DEFAULT_TIME				= "0000-00-00 00:00";
	/**
	 * SimpleDateFormat patterns with a 12-hour 'h' and the 'aaa' am/pm marker; the English form
	 * puts the marker after the time and the Korean form before it, so 14:05 renders as 2:05
	 * followed or preceded by the locale's pm text.
	 */
	static final String AHN_DATE_FORMAT_ENG				= "yyyy-MM-dd h:mm aaa";
	static final String AHN_DATE_FORMAT_KOR				= "yyyy-MM-dd aaa h:mm";
	
	/**
	 * The standard MIME type for Android package archives.
	 */
	static final String APK_URI							= "application/vnd.android.package-archive";
	static final int AHN_PRE_VALUE_REG_NO						= 17;
	static final int AHN_PRE_VALUE_REG_OK						= 0;
	
	static final int AHN_PREFERENCE_ERROR						= -1;
	
	static final String AHN_PREFERENCE							= "AHN_PREFERENCE";
	
	static final boolean IS_REGISTERED							= true;
	static final boolean IS_UNREGISTERED						= false;

	/**
	 * Scan verdicts use -1 and 1; 0 has no meaning here.
	 */
	static final int AV_NOVIRUS									= -1;
	static final int AV_VIRUSFOUND								= 1;

	static final int AHN_MALCODE_INSPECTED						= 0;
	static final int AHN_MALCODE_CURED							= 1;
	static final int AHN_MALCODE_DELETED						= 2;
	static final int AHN_MALCODE_DELETED_ERROR					= -1;
	
	static final String COOKIE									= "ANDROID=DQAAA...BLAHBLAHBLAHYOURTOKENHERE";
	static final String REQ_METHOD								= "GET";
	static final String REQ_PROPERTY_COOKIE						= "Cookie";
	static final String REQ_PROPERTY_FIELD						= "User-agent";
	static final String REQ_PROPERTY_VALUE						= "AndroidDownloadManager";
	
	static final int	GET_TEXT_HTTP_CONN						= 1;
	static final int	GET_DOWNLOAD_AHN_UI						= 2;
	static final int	GET_DOWNLOAD_FILE						= 3;
	
	static final String	LOG_DB_SLASH							= "/";
	/**
	 * A slash, any one character, one or more characters that are neither '/' nor ',', then a
	 * slash. With String.replaceAll and LOG_DB_PATH_REPLACE, "/data/app/x.apk" becomes
	 * "/,,,/app/x.apk": the match consumes the slash after "data", so "app" has no leading slash
	 * left and stays. At least two characters are needed between slashes, so a one-letter segment
	 * is never masked.
	 */
	static final String	LOG_DB_PATH_SEARCH						= "/.[^/,]{1,}/";
	static final String	LOG_DB_PATH_REPLACE						= "/,,,/";
	/**
	 * Commas come first because [^/,] excludes them, so a masked "/,,,/" cannot match
	 * LOG_DB_PATH_SEARCH again, whereas "/.../" would. As a regex "/,,," is literal, and in a
	 * replacement the backslashes escape the dots, yielding "/...".
	 */
	static final String	LOG_DB_PATH_SEARCH_TEMP					= "/,,,";
	static final String	LOG_DB_PATH_REPLACE_TEMP				= "/\\.\\.\\.";
	static final String	LOG_DB_NAME_ENDING						= "...";
	
	/**
	 * Engine data file names; the rollback copies carry the same names prefixed with "rb_".
	 */
	static final String FILE_ENGDATA							= "v3engine.dat";
	static final String BEHAVIOR_ENGDATA						= "v3hengine.dat";
	static final String ROLLBACK_FILE_ENGDATA					= "rb_v3engine.dat";
	static final String ROLLBACK_BEHAVIOR_ENGDATA				= "rb_v3hengine.dat";
	static final String ENGDATA_KEY								= "V3EngineData";
	static final int	FILETYPE_EXCUTABLE_FILE					= 2;
	static final int	FILETYPE_GENERAL_FILE					= 1;
	
	static final String PRODUCT_ID								= "0x6e";

	static final String TEMP_IMEI 								= "123432123432343";
	static final String TEMP_DATA 								= "temp.dat";
	static final String	AUTH_TELSARIX_TEXT						= "Telsarix";
	static final String AUTH_TOKEN								= "DQAAA...BLAHBLAHBLAHYOURTOKENHERE";
	static final String DST_TELSARIX_TEXT							= "Telsarix";
	/**
	 * The same national code is held as a String here, as an int on the next line, and as
	 * AHN_PRE_VALUE_CTRY_CODE; keep the three equal.
	 */
	static final String NATIONAL_CODE							= "82";
	static final int	NATIONAL_CODE_INT						= 82;

	/**
	 * Preference keys; where one exists, each AHN_PRE_KEY_X pairs by name with a default
	 * AHN_PRE_VALUE_X in the next group, e.g. AHN_PRE_KEY_TIMEOUT with AHN_PRE_VALUE_TIMEOUT.
	 */
	static final String	AHN_PRE_KEY_CTRY_CODE					= "CountryCode";
	static final String	AHN_PRE_KEY_PRO_VER						= "prodVer";
	static final String	AHN_PRE_KEY_MANIFE_VER					= "manifeVer";
	static final String	AHN_PRE_KEY_B_ENG_VER					= "bEngVer";
	static final String	AHN_PRE_KEY_S_ENG_VER					= "sEngVer";
	static final String	AHN_PRE_KEY_B_ENG_SIZE					= "bEngSize";
	static final String	AHN_PRE_KEY_S_ENG_SIZE					= "sEngSize";
	static final String	AHN_PRE_KEY_S_ENG_TIME					= "sEngTime";
	static final String	AHN_PRE_KEY_B_ENG_TIME					= "bEngTime";
	static final String	AHN_PRE_KEY_LAST_UPDATE_DATE			= "LastUpdateDate";
	static final String	AHN_PRE_KEY_LAST_SCAN_DATE				= "LastScanDate";
	static final String	AHN_PRE_KEY_PROD_ID						= "ProductID";
	static final String	AHN_PRE_KEY_REG_INFO					= "IsRegistered";
	static final String AHN_PRE_KEY_ALARM						= "DispConnAlarm";
	static final String AHN_PRE_KEY_FIRST_CONN					= "FirstConnection";
	static final String AHN_PRE_KEY_TIMEOUT						= "Timeout";
	static final String AHN_PRE_KEY_TRY							= "try";
	static final String AHN_PRE_KEY_ERROR						= "initError";

	static final int	AHN_PRE_VALUE_CTRY_CODE					= 82;
	static final String	AHN_PRE_VALUE_PRO_VER					= "1.0.0";
	static final int	AHN_PRE_VALUE_MANIFE_VER				= 1;
	static final String	AHN_PRE_VALUE_B_ENG_VER					= "0.0.0";
	static final String	AHN_PRE_VALUE_S_ENG_VER					= "0.0.0";
	static final int	AHN_PRE_VALUE_B_ENG_SIZE				= 0;
	static final int	AHN_PRE_VALUE_S_ENG_SIZE				= 0;
	static final String	AHN_PRE_VALUE_S_ENG_TIME				= "0000-00-00 00:00";
	static final String	AHN_PRE_VALUE_B_ENG_TIME				= "0000-00-00 00:00";
	/**
	 * Date defaults use the shorter "00-00-00" form, unlike the "0000-00-00 00:00" engine time
	 * defaults above.
	 */
	static final String	AHN_PRE_VALUE_LAST_UPDATE_DATE			= "00-00-00";
	static final String	AHN_PRE_VALUE_LAST_SCAN_DATE			= "00-00-00";
	static final int	AHN_PRE_VALUE_PROD_ID					= 109;
	static final int	AHN_PRE_VALUE_CONN_3G					= 1;
	static final int	AHN_PRE_VALUE_CONN_WIFI					= 2;
	static final int	AHN_PRE_VALUE_CONN_WIBRO				= 3;
	static final int	AHN_PRE_VALUE_FIRST_CONN_DO_NOT			= 0;
	/**
	 * Equal to CONN_TIMEOUT_MSEC and CONN_MAX_RETRY below; change the pairs together.
	 */
	static final int	AHN_PRE_VALUE_TIMEOUT					= 10000;
	static final int	AHN_PRE_VALUE_TRY						= 3;
	static final int	AHN_PRE_VALUE_ERROR_NO					= 0;
	static final int	AHN_PRE_VALUE_ERROR_YES					= 1;

	/**
	 * Engine data header layout: a 32-byte header with a 13-byte version field from offset 0 and
	 * the total count at offset 28; a count of INT32_SIZE bytes there ends at 28 + 4 = 32, exactly
	 * the header's end.
	 */
	static final int	DATA_INIT_OFFSET						= 0;
	static final int	DATA_HEADER_SIZE						= 32;
	static final int	DATA_VERSION_SIZE						= 13;
	static final int	DATA_TOTALNUMBER_OFFSET					= 28;
	
	static final int	FILE_READ_BYTE_COUNT					= 10000;
	static final int	INT32_SIZE								= 4;
	static final int	INT16_SIZE								= 2;
	
	static final int	FILE_SYMBOL								= 0x1111;

	static final String	AHN_V3_START							= "V3MOBILEPLUS_START";
	static final String	AHN_V3_ALARM_START						= "V3MOBILEPLUS_ALARM_START";
	static final String	AHN_V3_BEHAVIOR_ON						= "V3MOBILEPLUS_BEHAVIOR_ON";
	static final String	AHN_V3_BEHAVIOR_OFF						= "V3MOBILEPLUS_BEHAVIOR_OFF";
	static final String	AHN_V3_ENGINE_RELOAD					= "ENGINE_RELOAD";
	static final String AHN_V3_PROCESSSCAN						= "V3MOBILEPLUS_PROCESS_SCAN";

	/**
	 * On and off are 0x11 (17) and 0x00, not 1 and 0, so stored values must be compared with these
	 * constants rather than treated as a boolean.
	 */
	static final int AHN_PRE_BEHAVIOR_ON						= 0x11;
	static final int AHN_PRE_BEHAVIOR_OFF						= 0x00;

	static final int AHN_PRE_RTS_ON								= 0x11;
	static final int AHN_PRE_RTS_OFF							= 0x00;
	
	static final String AHN_V3_RESTART							= "V3MOBILEPLUS_RESTART";
	static final String AHN_V3_STOP								= "V3MOBILEPLUS_STOP";
	static final String AHN_V3_PUTSTR							= "V3MOBILEPLUS";
	static final String AHN_V3_INTENT_PUT_PACKAGE				= "PACKAGE";
	static final String RTS_MALNAME								= "MALNAME";
	static final String RTS_ITEMPATH							= "ITEMPATH";
	static final String RTS_SCANCOUNT							= "SCANCOUNT";

	static final int	MAKE_NONE_QUERY							= 0;
	static final int	MAKE_REGISTRATION_QUERY					= 1;
	static final int	MAKE_UPDATE_QUERY						= 2;

	static final int	CREATE_ENGINE							= 1;
	static final int	CREATE_TEMP								= 2;
	
	/**
	 * CRC trailer layout: "<AHNEND:XXXXXXXX>" is 1 + 6 + 1 + 8 + 1 = 17 characters (CRC_FRM_LEN),
	 * "AHNEND" is 6 (CRC_END_LEN), and the eight X positions give CRC_FRM_CMP_LEN, room for a
	 * 32-bit value as eight hex digits.
	 */
	static final int	CRC_FRM_LEN								= 17;
	static final int	CRC_END_LEN								= 6;
	static final int	CRC_FRM_CMP_LEN							= 8;
	static final long	CRC_INIT_VALUE							= 429196053L;
	static final String	CRC_FRM									= "<AHNEND:XXXXXXXX>";
	static final String	CRC_END									= "AHNEND";

	static final int	CRC_CHECK_ACCEPT						= 1;
	static final int	CRC_CHECK_DENY							= 0;

	/**
	 * Query pieces: QUERY_SEP opens the query and QUERY_AND joins pairs, e.g. "?" + "did=" + value
	 * + "&" + "ver=1"; QUERY_VER already carries its value, and QUERY_REG_FLAG is the value for
	 * QUERY_REG_FLAG_STR.
	 */
	static final String	QUERY_SEP								= "?";
	static final String	QUERY_AND								= "&";
	static final String	QUERY_IMEI								= "did=";
	static final String	QUERY_MODEL								= "model=";
	static final String	QUERY_NA								= "na=";
	static final String	QUERY_PRODUCT_ID						= "prod=";
	static final String	QUERY_REG_FLAG_STR						= "regflag=";
	static final String	QUERY_REG_FLAG							= "0x88";
	static final String	QUERY_VER								= "ver=1";
	static final String	QUERY_SKEY								= "skey=";

	static final String HTTP_REG_RESPONSE_RESULTCODE			= "ResultCode";
	
	static final String AMS_DSR									= "ams.dsr";
	static final int	CONN_TIMEOUT_MSEC						= 10000;
	static final int	CONN_MAX_RETRY							= 3;
	
	static final String AUTH_SERVER								= "AMS_AUTH_SERVER";
	static final String DST_SERVER								= "AMS_DST_SERVER";
	static final String SESSION_COMMON							= "COMMON";
	/**
	 * These start with '.', so they read as suffixes, e.g. SESSION_COMMON + SESSION_BASE gives
	 * "COMMON.BASE".
	 */
	static final String SESSION_BASE							= ".BASE";
	static final String SESSION_TARGET							= ".TARGET";
	static final String SESSION_INCLUDE							= ".INCLUDE";
	static final String SESSION_SUBSETWARP						= ".SUBSET_WARP";
	static final String SESSION_ANDROID							= "AMS_ANDROID";
	static final String SESSION_AUTOUP							= "AUTOUP";
	static final String SESSION_WDR								= "_WDR_V3ANDROID";
	static final String SESSION_UPDATE							= "UPDATE";
	static final String UPDATE_URL								= "UpdateURL";

	static final String AHN_BUILD_FILENAME						= "BldInfo.ini";
	static final String AHN_BUILD_SECTION						= "Build";
	static final String AHN_BUILD_KEY_VERSION					= "Version";
	static final String AHN_BUILD_BUIDLNUMBER					= "BuildNumber";
	static final String AHN_BUILD_STATE						= "State";

}
