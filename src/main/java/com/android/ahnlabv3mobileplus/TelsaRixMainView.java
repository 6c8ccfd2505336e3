package com.android.ahnlabv3mobileplus;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * TelsaRixMainView
 * 
 * This file provides main view
 * 
 */

public class TelsaRixMainView extends Activity {

	private String mSignKey = null;

	private AhnPreferManager mPreMgr;

	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;
	private Context friendContext;

	/**
	 * onCreate
	 * 
	 * 최초 Activity가 생성되면 발생 하는 함수
	 * 
	 * @param Bundle
	 *            savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent mainIntent = getIntent();
		mSignKey = mainIntent.getStringExtra("AHN_SKEY");

		if (true == compareSignKey(mSignKey)) {
			
			initV3MobilePlus();			// V3Mobile엔진과 데이터 베이스를 복사한다.
			StartActivityAction(mainIntent); // 인자로받은 Action을 처리하는 함수

		} else {
			finish(); // 서명키가 다를경우 종료.
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * compareSignKey
	 * 
	 * 서명키를 비교하는 함수
	 * 
	 * @param String
	 *            sKey 외부에서 받은 서명키.
	 * @return boolean
	 */
	private boolean compareSignKey(String sKey) {
		boolean bRet = false;

		for (int i = 0; i < TelsaRixAuthKey.AHN_SIGN_KEY_VALUE.length; i++) {
			if (sKey != null && sKey.equals(TelsaRixAuthKey.AHN_SIGN_KEY_VALUE[i])) {
				bRet = true;
				break;
			}
		}

		return bRet;
	}
	
	/**
	 * StartActivityAction
	 * 
	 * 외부에서 받은 액션 타입을 처리하는 함수
	 * 
	 * @param Intent
	 *            intent - 외부에서 받은 intent
	 * @return void
	 */
	private void StartActivityAction(Intent intent) {
		String command = intent.getStringExtra("V3MOBILEPLUS");

		if (command != null) {
			if (command.equals("V3MOBILEPLUS_START")) {
				checkV3Mobile(false);
			} else if (command.equals("V3MOBILEPLUS_STOP")) {
				checkV3Mobile(true);
			}

			Intent service = new Intent(this, AhnRTSService.class);
			service.putExtra("V3MOBILEPLUS", command);
			service.putExtra("AHN_SKEY", mSignKey);
			startService(service);
		}

		finish();
	}	

	
	/**
	 * initV3MobilePlus
	 * 
	 * V3Mobile엔진과 데이터 베이스를 초기화 하는 함수
	 * 
	 * @param void
	 * @return void
	 */
	private void initV3MobilePlus() { 

		int intManiVer = getManifestVersion();		
		mPreMgr = new AhnPreferManager(this);

		// 메니패스트 버전 정보를 구하여 현재 복사하려는 버전이랑 같다면, 복사하지 않는다.
		if (intManiVer != mPreMgr.getIntValue("manifeVer", 0)) {

			mPreMgr.setStringValue("prodVer", getProductVersion());	
			
			boolean copied = getV3EngineData();	// V3모바일 엔진 복사 함수
			copied &= getV3HeuEngData();	// V3 휴리스틱엔진 복사 함수
			copied &= getDsrFile();		// dsr 파일 복사 함수
			
			// 모두 복사된 뒤에만 버전을 저장하여, 실패하면 다음 실행에서 다시 복사한다.
			if (copied) {
				mPreMgr.setIntValue("manifeVer", intManiVer);
			}
		}		
	}

	
	/**
	 * getManifestVersion
	 * 
	 * 메니패스트 버전을 구하는 함수
	 * 
	 * @param void
	 * @return Integer
	 */
	private int getManifestVersion() {
		PackageInfo pi = null;
				
		try {
			pi = getPackageManager().getPackageInfo(
					"com.android.ahnlabv3mobileplus", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
		}
		
		return pi.versionCode;
	}
	
	
	/**
	 * startUpdate
	 * 
	 * 업데이트 프로세스 시작 함수
	 * 
	 * @param void
	 * @return void
	 */
	private void startUpdate() {

		Intent upIntent = new Intent(this, AhnStartUpdate.class);
		upIntent.putExtra("AHN_SKEY", mSignKey);
				
		upIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		
		startActivity(upIntent);
	}
	

	/**
	 * finishV3MobilePlus
	 * 
	 * V3모바일 종료 함수
	 * 
	 * @param void
	 * @return void
	 */
	private void finishV3MobilePlus() {
				
		ActivityManager aManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
		aManager.restartPackage("com.android.ahnlabv3mobileplus");
				
	}
	

	/**
	 * getV3EngineData
	 * 
	 * V3 엔진을 복사 하는 함수
	 * 
	 * @param void
	 * @return boolean
	 */
	private boolean getV3EngineData() { // assets > v3engine.dat 파일내용을 복사하는 함수

		AhnPreferManager pref = new AhnPreferManager(this);

		boolean retValue = false;

		try {

			InputStream stream = getAssets().open("v3engine.dat"); // 파일을 연다
			BufferedInputStream bStream = new BufferedInputStream(stream);
			DataInputStream dStream = new DataInputStream(bStream);

			int size = dStream.available(); // 총 사이즈

			dStream.mark(size); // 다시 읽을 수 있도록 마크를 해놓는다

			byte[] readByte = new byte[size];

			dStream.read(readByte, 0, size); // dStream에 있는 파일 사이즈만큼을 버퍼로 읽는다.

			// 시간을 얻어오는 부분.
			int year = byteArrayToInt(readByte, 16, 2);
			int month = byteArrayToInt(readByte, 18, 2);
			int day = byteArrayToInt(readByte, 20, 2);
			int hour = byteArrayToInt(readByte, 22, 2);
			int minute = byteArrayToInt(readByte, 24, 2);

			// 엔진파일 시간
			String curTime = String.valueOf(year) + "-"
					+ String.format("%02d", month) + "-"
					+ String.format("%02d", day) + " "
					+ String.format("%02d", hour) + ":"
					+ String.format("%02d", minute);

			long assetTime = getTimeToLong(curTime);

			long savedTime = getTimeToLong(pref.getStringValue("sEngTime",
					"0000-00-00 00:00")); // 기존에 저장된 엔진파일 시간을 가져온다.

			if (assetTime > savedTime) { // 새로 배포된 파일이면 새로운 엔진으로 덮어쓴다.

				dStream.reset();

				readByte = new byte[size];

				dStream.read(readByte, 0, size);

				FileOutputStream fon = openFileOutput("v3engine.dat",
						Context.MODE_PRIVATE); // v3engine.dat 파일과 버퍼를 연결해

				fon.write(readByte); // 버퍼내용을 내장 메모리 디렉토리에 쓴다. 복사하는 거얌

				fon.close();

				// 파일을 다 쓴 뒤에 시간을 저장하여, 쓰기에 실패하면 다음에 다시 복사한다.
				pref.setIntValue("sEngSize", size);
				pref.setStringValue("sEngTime", curTime);

				dStream.reset();

				readByte = new byte[size];

				dStream.read(readByte, 0, size);

				pref.setStringValue("sEngVer",
						new String(readByte, 2, AhnCommon.DATA_VERSION_SIZE));
			}

			dStream.close();
			bStream.close();
			stream.close();

			retValue = true;

		} catch (Exception e) {
		}

		return retValue;
	}

	
	/**
	 * getV3HeuEngData
	 * 
	 * V3 휴리스틱 엔진을 복사 하는 함수
	 * 
	 * @param void
	 * @return boolean
	 */
	private boolean getV3HeuEngData() { // assets > v3hengine.dat 파일내용을 복사하는 함수



		AhnPreferManager pref = new AhnPreferManager(this);

		boolean retValue = false;

		try {


			InputStream stream = getAssets().open("v3hengine.dat"); // 파일을 연다
			BufferedInputStream bStream = new BufferedInputStream(stream);
			DataInputStream dStream = new DataInputStream(bStream);


			int size = dStream.available(); // 총 사이즈

			dStream.mark(size); // 다시 읽을 수 있도록 마크를 해놓는다

			byte[] readByte = new byte[size];


			dStream.read(readByte, 0, size); // dStream에 있는 파일 사이즈만큼을 버퍼로 읽는다.


			int year = byteArrayToInt(readByte, 16, 2);
			int month = byteArrayToInt(readByte, 18, 2);
			int day = byteArrayToInt(readByte, 20, 2);
			int hour = byteArrayToInt(readByte, 22, 2);
			int minute = byteArrayToInt(readByte, 24, 2);




			String curTime = String.valueOf(year) + "-"
					+ String.format("%02d", month) + "-"
					+ String.format("%02d", day) + " "
					+ String.format("%02d", hour) + ":"
					+ String.format("%02d", minute);

			long assetTime = getTimeToLong(curTime);

			long savedTime = getTimeToLong(pref.getStringValue("bEngTime",
					"0000-00-00 00:00")); // 기존에 저장된 엔진파일 시간을 가져온다.

			if (assetTime > savedTime) { // 새로 배포된 파일이면 새로운 엔진으로 덮어쓴다.

				dStream.reset();

				readByte = new byte[size];

				dStream.read(readByte, 0, size);


				FileOutputStream fon = openFileOutput("v3hengine.dat",
						Context.MODE_PRIVATE); // v3hengine.dat 파일과 버퍼를 연결해

				fon.write(readByte); // 버퍼내용을 내장 메모리 디렉토리에 쓴다. 복사하는 거얌

				fon.close();

				// 파일을 다 쓴 뒤에 시간을 저장하여, 쓰기에 실패하면 다음에 다시 복사한다.
				pref.setIntValue("bEngSize", size);
				pref.setStringValue("bEngTime", curTime);

				dStream.reset();

				readByte = new byte[size];

				dStream.read(readByte, 0, size);

				pref.setStringValue("bEngVer",
						new String(readByte, 2, AhnCommon.DATA_VERSION_SIZE));

			}

			dStream.close();
			bStream.close();
			stream.close();



			retValue = true;

		} catch (Exception e) {
			

		}

		return retValue;
	}

	
	/**
	 * getDsrFile
	 * 
	 * dsr파일을 복사 하는 함수
	 * 
	 * @param void
	 * @return boolean
	 */
	private boolean getDsrFile() { // assets > ams.dsr 파일내용을 복사하는 함수

		boolean retValue = false;

		try {

			InputStream inStream = getAssets().open("ams.dsr"); // 파일을 연다
			BufferedInputStream bStream = new BufferedInputStream(inStream);
			DataInputStream dStream = new DataInputStream(bStream);

			int size = dStream.available(); // 총 사이즈

			dStream.mark(size); // 다시 읽을 수 있도록 마크를 해놓는다

			byte[] readByte = new byte[size];

			dStream.read(readByte, 0, size); // dStream에 있는 파일 사이즈만큼을 버퍼로 읽는다.
			
			FileOutputStream outStream = openFileOutput("ams.dsr",
							Context.MODE_PRIVATE); // ams.dsr 파일과 버퍼를 연결해

			outStream.write(readByte); 		// 버퍼내용을 내장 메모리 디렉토리에 쓴다.
											// 복사하는 거얌

			dStream.close();
			bStream.close();
			inStream.close();
			outStream.close();

			retValue = true;

		} catch (IOException e) {

			
		}

		return retValue;
	}


	/**
	 * getTimeToLong
	 * 
	 * 문자열로 된 시간을 long형태로 바꾸는 함수
	 * 
	 * @param String
	 *            timeVal
	 * @return long
	 */
	private long getTimeToLong(String timeVal) {
		long retTime = 0;

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			if (timeVal.equals("0000-00-00 00:00")) {

				retTime = 0;

			} else {

				retTime = format.parse(timeVal).getTime();

			}

		} catch (ParseException e) {
		}

		return retTime;
	}

	
	/**
	 * byteArrayToInt
	 * 
	 * 바이트배열을 int형으로 바꾸는 함수
	 * 
	 * @param byte[]
	 *            byteSrc - 변환할 바이트배열
	 * @param int
	 *            start - 시작 위치
	 * @param int
	 *            count - 읽을 만큼의 카운트
	 * @return int
	 */
	private int byteArrayToInt(byte[] byteSrc, int start, int count) {
		int retValue = 0;

		if (2 == count) {
			retValue = (byteSrc[start] & 0xff)
					+ ((byteSrc[start + 1] & 0xff) << 8);
		} else if (4 == count) {
			retValue = (byteSrc[start] & 0xff)
					+ ((byteSrc[start + 1] & 0xff) << 8)
					+ ((byteSrc[start + 2] & 0xff) << 16)
					+ (byteSrc[start + 3] << 24);
		}

		return retValue;
	}

	
	/**
	 * getProductVersion
	 * 
	 * Assets폴더안에 있는 BldInfo.ini에서 제품정보를 읽어오는 함수
	 * 
	 * @param void
	 * @return String
	 */
	private String getProductVersion() {
		byte[] buf = null;

		try {
			InputStream is = getAssets().open("BldInfo.ini");

			int size = is.available();
			buf = new byte[size];
			is.read(buf, 0, size);
			is.close();
		} catch (Exception e) {
		}
		
		
		//읽어온 내용을 바이트배열에서 분석을 하는 작업.
		AhnInfoFileAnalysis info = new AhnInfoFileAnalysis();
		info.ReadByte(buf);		

		String version = info.getKeyValue("Build", "Version");
		String state = info.getKeyValue("Build", "State");
		
		String build = "(Build " + version.substring(version.lastIndexOf('.') + 1) + ")";
		
		return version.substring(0, version.lastIndexOf('.') + 1) + state + build;
	}
	
	
	/**
	 * isInstalledApp
	 * 
	 * 어플리케이션 리스트내의 패키지를 체크하는 함수
	 * 
	 * @param String
	 *            packName - 패키지 명
	 * @return boolean
	 */
	private boolean isInstalledApp(String packName) {
		boolean bRet = false;	
		
		List<ApplicationInfo> listPack = getPackageManager()
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

		for (ApplicationInfo packInfo : listPack) {
			if ((packInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				if (packInfo.packageName.equals(packName)) {
					bRet = true;
					break;
				}
			}
		}
		
		return bRet;
	}


	/**
	 * checkV3Mobile
	 * 
	 * V3Mobile 앱인지 체크하는 함수
	 * 
	 * @param boolean
	 *            bSet - True : On, False : Off
	 * @return void
	 */
	private void checkV3Mobile(boolean bSet) {

		if(true == isInstalledApp("com.android.ahnmobilesecurity"))
		{

			try {
				friendContext = createPackageContext("com.android.ahnmobilesecurity",
						Context.CONTEXT_IGNORE_SECURITY);		
				
			} catch (PackageManager.NameNotFoundException e) {

				e.printStackTrace();
			}
			
			mPreferences = PreferenceManager.getDefaultSharedPreferences(friendContext);
			mEditor = mPreferences.edit();

			mEditor.putBoolean("ScanMon", bSet);

			mEditor.commit();	
		}
	}		
		
}
