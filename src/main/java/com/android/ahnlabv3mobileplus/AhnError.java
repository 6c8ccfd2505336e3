/*
 * Turns numeric result codes into user-facing messages from the app's string resources, through a
 * Context kept from construction. The constants fall mostly into bands: license -1 and -2, engine
 * -1 to -90, registration -1xx with success 100, update -2xx with success 200, HTTP -3xx and
 * database -4xx. errLicenseDialog and errEngineDialog return null for codes they do not list,
 * while errHttpDialog returns an empty string; some messages embed the code through String.format.
 */
package com.android.ahnlabv3mobileplus;

import android.content.Context;

public class AhnError
{

	/**
	 * The only state; each listed case reads resources through it, so it must be non-null before
	 * such a code is passed, while unlisted codes never touch it.
	 */
	private Context mCtx;
	

	/**
	 * Values overlap across groups: -1 is also AV_ENGINE_SCAN_ERR and COMMON_CODE_CHECKING_ERROR,
	 * so the method a code is passed to decides its meaning.
	 */
	static final int LICENSE_ENGINE_LOAD_FAIL	= -1;
	static final int LICENSE_PREFER_INIT_FAIL	= -2;
		
	
	/**
	 * Engine codes: -90 for a general error and 1 for none, with specific errors in bands of ten:
	 * scan -1 and -2, delete -10 and -11, engine data -20 to -24.
	 */
	static final int AV_ENGINE_ERROR =(-90);
	static final int AV_ENGINE_NOERR =(1);
	
	static final int AV_ENGINE_SCAN_ERR = (-1);
	static final int AV_ENGINE_SCAN_FILEOPEN_ERR = (-2);
	
	static final int AV_ENGINE_DEL_ERR = (-10);
	static final int AV_ENGINE_DEL_FILEOPEN_ERR = (-11);
	
	static final int AV_ENGINE_V3ENG_ERROR = (-20);
	static final int AV_ENGINE_V3ENG_FILEOPEN_ERR = (-21);
	static final int AV_ENGINE_V3ENG_HEADER_ERR = (-22);
	static final int AV_ENGINE_V3ENG_NAME_ERR = (-23);
	static final int AV_ENGINE_V3ENG_SIG_ERR = (-24);
	
	

	static final String PREPHASER_CODE_1 = "Ahn";
	static final String PREPHASER_CODE_2 = "UPD";
	static final String PREPHASER_CODE_3 = "AMS";

	/**
	 * Server result codes are Strings, so they match text rather than ints; WM_AUTH_RESULT_0 and
	 * WM_DST_RESULT_REG_OK share the value "0".
	 */
	static final String	WM_AUTH_RESULT_0 = "0";
	static final String	WM_AUTH_RESULT_41 = "41";
	static final String	WM_AUTH_RESULT_52 = "52";
	static final String	WM_AUTH_RESULT_55 = "55";

	static final String	WM_DST_RESULT_ERROR = "255";
	static final String	WM_DST_RESULT_ALREADY_DONE = "10";
	static final String	WM_DST_RESULT_REG_OK = "0";

	/**
	 * Not in numeric order: expired is -219, between -218 and -220; COMMON_ERROR_SET_PREFERENCE at
	 * -217 also falls in this range.
	 */
	static final int UPDATE_AUTH_ERROR_NATION_FORMAT = (-218);
	static final int UPDATE_AUTH_ERROR_UNKNOWN_CODE = (-220);
	static final int UPDATE_AUTH_ERROR_EXPIRED = (-219);
	
	static final int COMMON_CODE_CHECKING_ERROR = (-1);
	static final int COMMON_CODE_CHECKING_OK = (1);
	static final int COMMON_CODE_HTTP_CONN_OK = (300);
	
	/**
	 * HTTP connection errors run from -301 to -314, with -303 and -304 listed out of order.
	 */
	static final int COMMON_ERROR_HTTP_CONN_DEFAULT = (-301);
	static final int COMMON_ERROR_HTTP_CONN_NULL_URL = (-302);
	static final int COMMON_ERROR_HTTP_CONN_SELECTOR = (-304);
	static final int COMMON_ERROR_HTTP_CONN_AHNUI_CRC = (-303);
	static final int COMMON_ERROR_HTTP_CONN_BAD_URL_ADDRESS = (-305);
	static final int COMMON_ERROR_HTTP_CONN_UNSUPPORTEDENCODING = (-306);
	static final int COMMON_ERROR_HTTP_CONN_ILLEGALARGUMENT = (-307);
	static final int COMMON_ERROR_HTTP_CONN_MALFORMEDURL = (-308);
	static final int COMMON_ERROR_HTTP_CONN_FORBIDDEN_RESPONSE = (-309);
	static final int COMMON_ERROR_HTTP_CONN_IO = (-310);
	static final int COMMON_ERROR_NETWORK_3G_FAIL = (-311);
	static final int COMMON_ERROR_NETWORK_WIFI_FAIL = (-312);
	static final int COMMON_ERROR_NETWORK_WIBRO_FAIL = (-313);
	static final int COMMON_ERROR_HTTP_CONN_NETWORK = (-314);
	
	static final int COMMON_ERROR_HTTP_MAKE_QUERY_STREAM = (-321);
	static final int COMMON_ERROR_HTTP_MAKE_QUERY_READ_IO = (-322);
	static final int COMMON_ERROR_HTTP_MAKE_QUERY_DSR_DECRYPT = (-323);
	static final int COMMON_ERROR_HTTP_MAKE_QUERY_DSR_ZERO = (-324);
	static final int COMMON_ERROR_HTTP_MAKE_QUERY_SELECTOR = (-325);
	
	static final int COMMON_ERROR_DB_DELETE = (-401);
	static final int COMMON_ERROR_DB_NONEXISTENT_FULLPATH = (-402);
	static final int COMMON_ERROR_DB_INSERT = (-403);
	static final int COMMON_ERROR_SET_PREFERENCE = (-217);
	
	static final int COMMON_ERROR_NETWORK_CONN_FAIL = (-101);
	

	/**
	 * Registration results: 100 for success and -102 to -109 for failures;
	 * COMMON_ERROR_NETWORK_CONN_FAIL at -101 sits in the same range.
	 */
	static final int REG_RESULT_SUCCESS = (100);
	static final int REG_DEVICE_ERROR_IMEI = (-102);
	static final int REG_SYSTEM_ERROR_DSR_FILE = (-103);
	static final int REG_SYSTEM_ERROR_THREAD_WAITING = (-108);
	static final int REG_SYSTEM_ERROR_HTTP_QUERY = (-109);
	static final int REG_NETWORK_ERROR_HTTP_CONN = (-104);
	static final int REG_NETWORK_ERROR_GET_STRING_VALUE = (-105);
	static final int REG_SYSTEM_ERROR_RESULT_FAILURE = (-106);
	

	/**
	 * Update results: 200 when complete and -2xx for failures, except
	 * UPDATE_SYSTEM_ERROR_THREAD_WAITING at -80.
	 */
	static final int UPDATE_RESULT_NOT_NEED = (-213);
	static final int UPDATE_RESULT_COMPLETE = (200);
	static final int UPDATE_DEVICE_ERROR_IMEI = (-202);
	static final int UPDATE_SYSTEM_ERROR_DSR_FILE = (-203);
	static final int UPDATE_SYSTEM_ERROR_THREAD_WAITING = (-80);
	static final int UPDATE_SYSTEM_ERROR_HTTP_QUERY= (-223);
	static final int UPDATE_NETWORK_ERROR_HTTP_CONN = (-204);
	static final int UPDATE_NETWORK_ERROR_GET_STRING_VALUE = (-205);
	static final int UPDATE_NETWORK_ERROR_AHNUI_DOWN_STREAM = (-208);
	static final int UPDATE_NETWORK_ERROR_FILE_DOWN_STREAM = (-211);
	static final int UPDATE_NETWORK_ERROR_NULL_URL = (-207);
	static final int UPDATE_SYSTEM_ERROR_NULL_FILELIST = (-209);
	static final int UPDATE_SYSTEM_ERROR_NULL_FULLPATH = (-210);
	static final int UPDATE_SYSTEM_ERROR_FILE_CRC_OPEN_IO = (-215);
	static final int UPDATE_SYSTEM_ERROR_FILE_CRC = (-216);
	static final int UPDATE_SYSTEM_ERROR_TEMP_FILE_CREATE = (-212);
	static final int UPDATE_SYSTEM_ERROR_ENGINE_FILE_CREATE = (-222);
	static final int UPDATE_SYSTEM_ERROR_SAVEROLLBACK = (-224);
	static final int UPDATE_SYSTEM_ERROR_LOADROLLBACK = (-225);
	static final int UPDATE_SYSTEM_ERROR_REMOVEROLLBACK = (-226);
	
	AhnError(Context mCtx)
	{
		this.mCtx = mCtx;
	}
	
	/**
	 * Both license codes format LICE_INST_MESG_DES01 with the code as its argument, so -2 is
	 * substituted into the resource text; any other code, including 0, returns null.
	 */
	public String errLicenseDialog(int errCode)
	{
		String fnDesc = null;
		switch (errCode)
		{

			case LICENSE_ENGINE_LOAD_FAIL:
			case LICENSE_PREFER_INIT_FAIL:
				fnDesc=String.format(mCtx.getResources().getString(R.string.LICE_INST_MESG_DES01),errCode);
			break;
			default:
			break;
		}
		return fnDesc;
	}
	
	/**
	 * Builds the product name, a space and the code for listed engine errors, e.g. the header
	 * error ends in "-22"; AV_ENGINE_NOERR and unknown codes return null.
	 */
	public String errEngineDialog(int errCode)
	{
		String fnDesc = null;
		switch (errCode)
		{

			case AV_ENGINE_SCAN_ERR:
			case AV_ENGINE_SCAN_FILEOPEN_ERR:
			case AV_ENGINE_DEL_ERR:			
			case AV_ENGINE_DEL_FILEOPEN_ERR:			
			case AV_ENGINE_V3ENG_ERROR:				
			case AV_ENGINE_V3ENG_FILEOPEN_ERR:				
			case AV_ENGINE_V3ENG_HEADER_ERR:					
			case AV_ENGINE_V3ENG_NAME_ERR:					
			case AV_ENGINE_V3ENG_SIG_ERR:					
			case AV_ENGINE_ERROR:					
				fnDesc=mCtx.getResources().getString(R.string.COMMON_PRODUCT_NAME)+" "+errCode;
			break;
			default:
			break;
		}
		return fnDesc;
	}
	
	/**
	 * Starts from an empty string rather than null, so unlisted codes such as
	 * COMMON_CODE_HTTP_CONN_OK (300), the -321 to -325 query errors, COMMON_ERROR_DB_DELETE and
	 * COMMON_ERROR_DB_NONEXISTENT_FULLPATH return "".
	 */
	public String errHttpDialog(int errCode)
	{
		String fnDesc = "";
		
		switch (errCode)
		{
			// Network and connection failures from the common, registration and update groups all
			// fall through to one message with no code in it.
			case COMMON_ERROR_NETWORK_CONN_FAIL:

			case COMMON_ERROR_HTTP_CONN_DEFAULT:
			case COMMON_ERROR_HTTP_CONN_NULL_URL:
			case COMMON_ERROR_HTTP_CONN_SELECTOR:
			case COMMON_ERROR_HTTP_CONN_AHNUI_CRC:
			case COMMON_ERROR_HTTP_CONN_BAD_URL_ADDRESS:

			case COMMON_ERROR_HTTP_CONN_UNSUPPORTEDENCODING:
			case COMMON_ERROR_HTTP_CONN_ILLEGALARGUMENT:
			case COMMON_ERROR_HTTP_CONN_MALFORMEDURL:
			case COMMON_ERROR_HTTP_CONN_FORBIDDEN_RESPONSE:
			case COMMON_ERROR_HTTP_CONN_IO:
			case COMMON_ERROR_HTTP_CONN_NETWORK:
			
			case REG_NETWORK_ERROR_HTTP_CONN:
			case REG_NETWORK_ERROR_GET_STRING_VALUE:

			case UPDATE_NETWORK_ERROR_HTTP_CONN:
			case UPDATE_NETWORK_ERROR_GET_STRING_VALUE:
			case UPDATE_NETWORK_ERROR_NULL_URL:
			case UPDATE_NETWORK_ERROR_AHNUI_DOWN_STREAM:
			case UPDATE_NETWORK_ERROR_FILE_DOWN_STREAM:
				fnDesc= mCtx.getResources().getString(R.string.ERRO_MESG_DES05);
			break;
			
			case REG_SYSTEM_ERROR_DSR_FILE:
			case REG_SYSTEM_ERROR_THREAD_WAITING:
			case REG_SYSTEM_ERROR_HTTP_QUERY:
			
				fnDesc= mCtx.getResources().getString(R.string.REGI_MESG_DES01);
			break;
			// These two registration failures embed the code via String.format; the registration
			// system errors above do not.
			case REG_SYSTEM_ERROR_RESULT_FAILURE:
			case REG_DEVICE_ERROR_IMEI:
				fnDesc= String.format(mCtx.getResources().getString(R.string.REGI_MESG_DES02),errCode);
			break;
			case REG_RESULT_SUCCESS:
				fnDesc= mCtx.getResources().getString(R.string.REGI_MESG_DES03);
			break;
			
			// Update system failures, plus the database insert and preference errors, format
			// UPDT_MESG02_DES51 with the code.
			case UPDATE_DEVICE_ERROR_IMEI:
			case UPDATE_SYSTEM_ERROR_DSR_FILE:
			case UPDATE_SYSTEM_ERROR_THREAD_WAITING:
			case UPDATE_SYSTEM_ERROR_NULL_FILELIST:
			case UPDATE_SYSTEM_ERROR_NULL_FULLPATH:
			case UPDATE_SYSTEM_ERROR_FILE_CRC_OPEN_IO:
			case UPDATE_SYSTEM_ERROR_FILE_CRC:
			case UPDATE_SYSTEM_ERROR_TEMP_FILE_CREATE:
			case UPDATE_SYSTEM_ERROR_ENGINE_FILE_CREATE:
			case UPDATE_SYSTEM_ERROR_SAVEROLLBACK:
			case UPDATE_SYSTEM_ERROR_LOADROLLBACK:
			case UPDATE_SYSTEM_ERROR_REMOVEROLLBACK:
			case COMMON_ERROR_DB_INSERT:
			case COMMON_ERROR_SET_PREFERENCE:

				fnDesc= String.format(mCtx.getResources().getString(R.string.UPDT_MESG02_DES51),errCode);
			break;
			// Same resource as above but read without String.format, so no code is filled in.
			case UPDATE_SYSTEM_ERROR_HTTP_QUERY:
				fnDesc= mCtx.getResources().getString(R.string.UPDT_MESG02_DES51);
			break;
			case UPDATE_RESULT_COMPLETE:
				fnDesc= mCtx.getResources().getString(R.string.UPDT_MESG01_DES02);
			break;
			
			case UPDATE_RESULT_NOT_NEED:
				fnDesc= mCtx.getResources().getString(R.string.UPDT_MESG01_DES04);
			break;
			
			case UPDATE_AUTH_ERROR_EXPIRED:
				fnDesc= mCtx.getResources().getString(R.string.UPDT_MESG02_DES04);
			break;
			case UPDATE_AUTH_ERROR_NATION_FORMAT:
			case UPDATE_AUTH_ERROR_UNKNOWN_CODE:
				fnDesc= mCtx.getResources().getString(R.string.UPDT_MESG02_DES01);
			break;
			default:
			break;
		}
		return fnDesc;
	}
}
