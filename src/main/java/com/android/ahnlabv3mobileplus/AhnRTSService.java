/*
 * Runs a background Service that checks non-system apps for malware with two engines: one scans
 * each app's APK file by path, and the other judges an app by package name when the BehaviorMon
 * option is on. onStart dispatches on the "V3MOBILEPLUS" extra. START and RESTART validate a sign
 * key, copy engine data out of the assets when the app version changed, load the engines, arm a
 * repeating broadcast alarm to AhnRTSReceiver and scan installed apps on a thread. PROCESS_SCAN
 * scans running processes, and a PACKAGE_ADDED receiver checks each newly added package. Hits
 * collect in two shared lists that are sent to AhnRTSView.
 */
package com.android.ahnlabv3mobileplus;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AhnRTSService extends Service{

	/**
	 * Holds the keys this class reads and writes, such as manifeVer, prodVer, the engine time,
	 * size and version entries, and BehaviorMon.
	 */
	private AhnPreferManager mPreMgr;
	
	/**
	 * Each engine stays null until LoadAVEngine finds its data file, so callers test for null
	 * before using it.
	 */
	private AhnAVEngine mAVEngine = null;
	private AhnAVHeuEngine mAVHeuEngine = null;
	
	/**
	 * Parallel to mItemPath: entry i names the malware found in the package or process at index i
	 * there. Both lists are cleared before a new scan and passed together as extras to the result
	 * screen.
	 */
	private ArrayList<String> mMalName;
	private ArrayList<String> mItemPath;
	/**
	 * Counts the processes handed to the file engine in the last running-process scan, or is set
	 * to 1 after a single-package check, and is sent as SCANCOUNT.
	 */
	private int mScanCount = 0;
	
	
	/**
	 * Holds the key from the latest START, RESTART or STOP intent, and is the key
	 * finishV3MobilePlus removes from mRunSignKey.
	 */
	private String mSignKey = null;
	/**
	 * Holds each distinct valid key registered by START or RESTART, and the service runs while
	 * this is non-empty. Example: keys A and B are registered, STOP with A leaves [B] and the
	 * service keeps running, then STOP with B empties the list and the service stops.
	 */
	private ArrayList<String> mRunSignKey;
	
	/**
	 * Written by the scan threads and read on the main thread by onStart and
	 * MalwareCheckPackageName, so volatile makes each change visible across threads at once; true
	 * while a scan thread is working.
	 */
	private volatile boolean mThreadRunState = false;
	
	/**
	 * Set when behaviorDetection has launched its view; a scan thread that then has results waits
	 * 500 ms before showing them and clears this flag.
	 */
	private boolean mBehaviorState = false;
	
	private NotificationManager mNotificationManager = null;
	
	/**
	 * Registered in onCreate and unregistered by finishV3MobilePlus or onDestroy; onDestroy
	 * catches the IllegalArgumentException that follows when finishV3MobilePlus has already
	 * unregistered it.
	 */
	private BroadcastReceiver mReceiver = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
	
		mPreMgr = new AhnPreferManager(this);
		
		mMalName = new ArrayList<String>();
		mItemPath = new ArrayList<String>();
		
		mRunSignKey = new ArrayList<String>();
		
		// The lists are built before the receiver is registered, so a package broadcast never
		// reaches MalwareCheckPackageName while they are still null.
		setIntentFilter();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// A restart by the system may bring no intent, or one without a command.
		String command = null == intent ? null : intent.getStringExtra("V3MOBILEPLUS");
		if(null == command) return;
		
		// Commands other than those below are ignored.
		if(command.equals("V3MOBILEPLUS_START")){
			
			mSignKey = intent.getStringExtra("AHN_SKEY");
			
			// With _set true a valid key is also recorded in mRunSignKey. An invalid key leads to
			// finishV3MobilePlus, which stops the service at once when no valid key was registered
			// before, because the list is then empty.
			if(true == compareSignKey(mSignKey, true))
				initV3MobilePlus(true);
			else
				finishV3MobilePlus();
			
		}else if(command.equals("V3MOBILEPLUS_RESTART")){
			
			mSignKey = intent.getStringExtra("AHN_SKEY");
			
			// Same as START except that the update activity is not launched.
			if(true == compareSignKey(mSignKey, true))
				initV3MobilePlus(false);
			else
				finishV3MobilePlus();
			
		}else if(command.equals("V3MOBILEPLUS_PROCESS_SCAN")){
			
			// Ignored while any scan thread is running. The engines are loaded only if one of them
			// is missing.
			if(false == mThreadRunState){
				
				if(mAVEngine == null || mAVHeuEngine == null)
					LoadAVEngine();
				mainProcessScanProcessing();
			}
			
		}else if(command.equals("V3MOBILEPLUS_ALARM_START"))
			alarmProcessScanStart();
		else if(command.equals("V3MOBILEPLUS_STOP")){
			
			mSignKey = intent.getStringExtra("AHN_SKEY");
			
			// Passing false only validates the key without adding it, and finishV3MobilePlus then
			// removes it.
			if(true == compareSignKey(mSignKey, false))
				finishV3MobilePlus();
			
		}else if(command.equals("ENGINE_RELOAD")){
			// Closing first releases the current engine contexts before LoadAVEngine builds new
			// engine objects from the data files.
			closeAVEngine();
			LoadAVEngine();
			
		}else if(command.equals("V3MOBILEPLUS_BEHAVIOR_ON"))
			mPreMgr.setOptionValue("BehaviorMon",AhnCommon.AHN_PRE_BEHAVIOR_ON);
		else if(command.equals("V3MOBILEPLUS_BEHAVIOR_OFF"))
			mPreMgr.setOptionValue("BehaviorMon",AhnCommon.AHN_PRE_BEHAVIOR_OFF);
		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Releases both engine contexts before the lists are cleared and the receiver is
		// unregistered.
		closeAVEngine();
		
		if(mPreMgr != null) mPreMgr = null;
		if(mRunSignKey != null){
			mRunSignKey.removeAll(mRunSignKey);
			mRunSignKey = null;
		}
		if(mMalName != null){
			mMalName.removeAll(mMalName);
			mMalName = null;
		}
		if(mItemPath != null){
			mItemPath.removeAll(mItemPath);
			mItemPath = null;
		}
		if(mReceiver != null){
			try{
				unregisterReceiver(mReceiver);
			}catch(java.lang.IllegalArgumentException e){
			}
			mReceiver = null;
		}
	}
	
	/**
	 * Removes the current key; once no key remains it unregisters the receiver, cancels the alarm
	 * and stops the service. The exceptions are swallowed, so a receiver that is already
	 * unregistered does not crash the call.
	 */
	private void finishV3MobilePlus(){
		
		if(mRunSignKey != null){
			try{
				if(mRunSignKey.size() > 0)
					mRunSignKey.remove(mSignKey);
				
				if(mRunSignKey.size() == 0){
					unregisterReceiver(mReceiver);
					cancelProcessScanStart();
					stopSelf();	
				}
				
			}catch(java.lang.IllegalArgumentException e){
			}catch(java.lang.NullPointerException e){
			}
		}
	}
	
	/**
	 * Returns true only when _sign equals an entry of TelsaRixAuthKey.AHN_SIGN_KEY_VALUE. A null
	 * or empty key returns false with no toast, while an unmatched key shows a toast. With _set
	 * true a valid key is added to mRunSignKey only if it is not already there, so repeated starts
	 * with one key leave one entry.
	 */
	private boolean compareSignKey(String _sign, boolean _set){
		
		boolean signKeyState = false;
		boolean runingKeyState = false;
		
		if(null == _sign || _sign.length() == 0) return false;

		for(int i=0; i<TelsaRixAuthKey.AHN_SIGN_KEY_VALUE.length; i++){
			if(_sign.equals(TelsaRixAuthKey.AHN_SIGN_KEY_VALUE[i])){
				signKeyState = true;
				break;
			}
		}
		
		if(signKeyState == false){
			Toast.makeText(this,
					getResources().getString(R.string.WEB_BROWSER_TXT03),
					Toast.LENGTH_LONG).show();
		}else{
			if(true == _set){
				
				for(int j=0; j<mRunSignKey.size(); j++){
					if(_sign.equals(mRunSignKey.get(j))){
						runingKeyState = true;
						break;
					}
				}
				
				if(runingKeyState == false){
					mRunSignKey.add(_sign);
				}
			}
		}

		return signKeyState;
	}
	
	/**
	 * Example: the stored manifeVer defaults to 0, so on the first start with versionCode 5 all
	 * three asset copies run; a later start with version 5 skips them and only loads the engines,
	 * arms the alarm and starts the installed-app scan.
	 */
	private void initV3MobilePlus(boolean _startUpdate){
		int manifeVer = getManifestVersion();
		
		if(manifeVer != mPreMgr.getIntValue("manifeVer", 0)){
			mPreMgr.setStringValue("prodVer", getProductVersion());
			boolean copied = getV3EngineData();
			copied &= getV3HeuEngData();
			copied &= getDsrFile();
			
			// The version is saved only once every copy has succeeded, so a failed one is retried.
			if(true == copied)
				mPreMgr.setIntValue("manifeVer", manifeVer);
		}
		
		LoadAVEngine();
		
		if(true == _startUpdate) startUpdate();
		
		alarmProcessScanStart();
		installAppListScanStart();
	}
	
	/**
	 * Reads this package's own versionCode, which initV3MobilePlus compares with the stored
	 * manifeVer.
	 */
	private int getManifestVersion(){
		
		PackageInfo packageInfo = null;
    	try {
    		packageInfo = getPackageManager().getPackageInfo(
    				"com.android.ahnlabv3mobileplus", PackageManager.GET_META_DATA);
    	} catch(PackageManager.NameNotFoundException e){ }
    	
    	return packageInfo.versionCode;
    }
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service context, not
	 * from an activity. The sign key is passed on to the update screen.
	 */
	private void startUpdate(){
		Intent startUpdate = new Intent();
		startUpdate.setClass(this, AhnStartUpdate.class);
		startUpdate.putExtra("AHN_SKEY", mSignKey);
		startUpdate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startUpdate.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(startUpdate);
	}
	
	/**
	 * The flag is set before the thread starts, so a PROCESS_SCAN arriving before run() begins is
	 * already rejected.
	 */
	private void mainProcessScanProcessing(){
		mMalName.removeAll(mMalName);
		mItemPath.removeAll(mItemPath);
		
		mThreadRunState = true;
		Thread t = new Thread(null, doBackgroundThread, "Background");
		t.start();
	}
	
	/**
	 * ELAPSED_REALTIME fires without waking the device. Example: at an elapsed time of 100000 ms
	 * the alarm fires at 102000, then every 10 s at 112000, 122000 and so on.
	 */
	private void alarmProcessScanStart(){
		long firstTime = SystemClock.elapsedRealtime();
 	      
 	    firstTime += 2000L;//2초후 
 	     
 	    Intent intent = new Intent(this, AhnRTSReceiver.class);
 	    PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
 	    AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
 	    am.setRepeating(AlarmManager.ELAPSED_REALTIME,firstTime,10*1000L, sender);
 	}
	
	/**
	 * Builds a PendingIntent equal to the one in alarmProcessScanStart (same receiver class,
	 * request code 0), so AlarmManager.cancel matches and removes that alarm.
	 */
	private void cancelProcessScanStart(){
	    long firstTime = SystemClock.elapsedRealtime();
	     
	    firstTime += 2000L;//2초후 설정함 
	     
	    Intent intent = new Intent(this, AhnRTSReceiver.class);
	    PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
	    AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    am.cancel(sender);
	}
	
	/**
	 * Checks the files that getV3EngineData and getV3HeuEngData write with openFileOutput into the
	 * app's private files directory; an engine whose file is absent is not created.
	 */
	private void LoadAVEngine(){
		
		if(new File("/data/data/com.android.ahnlabv3mobileplus/files/v3engine.dat").exists()){
			mAVEngine = new AhnAVEngine();
			mAVEngine.initializeContext();
		}
		
		if(new File("/data/data/com.android.ahnlabv3mobileplus/files/v3hengine.dat").exists()){
			mAVHeuEngine = new AhnAVHeuEngine();
			mAVHeuEngine.initializeContext();
		}
	}
	
/**
 * Only the contexts are closed; the engine references stay set.
 */
private void closeAVEngine(){
		
		if(mAVEngine != null)
			mAVEngine.closeContext();
		if(mAVHeuEngine != null)
			mAVHeuEngine.closeContext();
	}

	/**
	 * Each runnable sets the flag again and runs a scan that clears it when done.
	 */
	private Runnable doBackgroundThread = new Runnable() {
		public void run() {
			mThreadRunState = true;
			ProcessScan();
		}		
	};
	
	private Runnable doInstallListBackgroundThread = new Runnable() {
		public void run() {
			mThreadRunState = true;
			installAppListScan();
		}		
	};
	
	  /**
	   * Looks up each running process by its process name as a package name; a process whose name
	   * is no installed package throws NameNotFoundException and is skipped. Only processes handed
	   * to the file engine are counted, and a hit is recorded only when the engine reports a virus
	   * and returns no error.
	   */
	  private void ProcessScan(){
	    	int resultFlag = 0;
	    	int[] nMalware = new int[1];
	    	
	    	mScanCount = 0;
	    	
	    	PackageManager manager = this.getPackageManager();
	        ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(
	        		Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningAppProcessInfo> appList = 
	        	activityManager.getRunningAppProcesses();
	        int cnt = appList.size();
	        
	        for(int i=0; i<cnt; i++){
	        	// Reset on each pass so one process's verdict never carries over to the next.
	        	nMalware[0] = AhnCommon.AV_NOVIRUS;
	        	
	        	ActivityManager.RunningAppProcessInfo process = appList.get( i );
	    		PackageInfo  packageInfo;
	    		
	    	    try {
	    	    	packageInfo = manager.getPackageInfo(process.processName, 
	    	    			PackageManager.GET_CONFIGURATIONS);
	    	    	if((((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) != 0))
	    	    			|| packageInfo  == null){
	    	    		// system apps are skipped
	    	    	}else {
	    	    		int nResult = 0;
	    	    		if(mAVEngine != null){
	    	    			nResult = mAVEngine.checkFile(
	    	    					packageInfo.applicationInfo.sourceDir, nMalware);
	    	    			if(AhnCommon.AV_VIRUSFOUND == nMalware[0]){
		    	    			if((AhnError.AV_ENGINE_NOERR == nResult)){
		    	    				mMalName.add(mAVEngine.getMalwareName());
		    	    				mItemPath.add(process.processName);
		    	    				resultFlag = 1;
		    	    			}
	    	    			}
	    	    			mScanCount++;
	    	    		}
	    	    	}
	    		} catch (java.lang.IllegalArgumentException e) {
	    		} catch (java.lang.NullPointerException e) {
	    		} catch (PackageManager.NameNotFoundException e) {
	    		}
	        }
	        
	        // The result screen opens only when at least one hit was recorded in this pass.
	        if(0 != resultFlag){
	        	
	        	// Waits 500 ms when a behavior view was launched, then clears the flag before
	        	// showing the scan results.
	        	if(true == mBehaviorState){
	        		try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
	        		mBehaviorState = false;
	        	}
	        	resultProcessScanDisplay();
	        }
	        mThreadRunState = false;
	    }
	  
	  /**
	   * Returns 0 without any check when BehaviorMon is not on; otherwise it returns the heuristic
	   * engine's result, which the callers shown ignore. The caller must ensure mAVHeuEngine is
	   * not null. A detection sets mBehaviorState and opens AhnBehaviorView for the package.
	   */
	  private int behaviorDetection(String _pkgName){
	  
		  	int nResult = 0;
		  	int[] nMalware = new int[1];
		  	
		  	if(AhnCommon.AHN_PRE_BEHAVIOR_ON != mPreMgr.getOptionValue("BehaviorMon"))
		  		return nResult;
		  	
		  	PackageManager manager = this.getPackageManager();
		  	nResult = mAVHeuEngine.checkApp(manager, _pkgName, nMalware);
		  	
		  	if(AhnCommon.AV_VIRUSFOUND == nMalware[0]){
		  		mBehaviorState = true;
		  		resultBehaviorDetection(_pkgName);
		  	}
		  	
		  	return nResult;
	  }
	  
	  /**
	   * The lists are passed as they stand, so hits added by a single-package check during a
	   * running scan appear in the same screen.
	   */
	  private void resultProcessScanDisplay(){
	    	Intent scanResultAct = new Intent();
	    	
    		scanResultAct.putStringArrayListExtra("MALNAME", mMalName);
    		scanResultAct.putStringArrayListExtra("ITEMPATH", mItemPath);
    		scanResultAct.putExtra("SCANCOUNT", mScanCount);
	    		
	    	scanResultAct.setClass(this, AhnRTSView.class);
	    	scanResultAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	scanResultAct.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    	startActivity(scanResultAct);
	  }
	  
	  private void resultBehaviorDetection(String _pkgName){
		  
		  	Intent behaviorResultAct = new Intent();
		  	behaviorResultAct.setClass(this, AhnBehaviorView.class);
		  	behaviorResultAct.putExtra("PACKAGE", _pkgName);
		  	behaviorResultAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  	behaviorResultAct.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		  	startActivity(behaviorResultAct);
	  }
	    
		/**
		 * Reads the whole asset into memory using available() as its size, and mark(size) lets
		 * reset() go back to the start to read it again. The five header fields from offset 16 are
		 * formatted as "yyyy-MM-dd HH:mm", and the file is copied only when that time is later
		 * than the stored sEngTime. Any exception returns false, which keeps manifeVer unsaved.
		 */
		private boolean getV3EngineData(){
			
			AhnPreferManager pref = new AhnPreferManager(this);
			
			try{		
				InputStream isEnginefileInAsset = getAssets().open("v3engine.dat");
				BufferedInputStream bufinputEngineStream = new BufferedInputStream(
						isEnginefileInAsset);
				DataInputStream dataInputEngineStream = new DataInputStream(bufinputEngineStream);
				
				int size = dataInputEngineStream.available();
				byte[] readEngineData = new byte[size];
				
				dataInputEngineStream.mark(size);
				dataInputEngineStream.read(readEngineData, 0, size);
				
				int eYear = byteArrayToInt(readEngineData, 16, 2);
				int eMonth = byteArrayToInt(readEngineData, 16+2, 2);
				int eDay = byteArrayToInt(readEngineData, 16+4, 2);
				int eHour = byteArrayToInt(readEngineData, 16+6, 2);
				int eMinute = byteArrayToInt(readEngineData, 16+8, 2);
				
				String engTime = String.valueOf(eYear) 
						+ "-" + String.format("%02d",eMonth)
						+ "-" + String.format("%02d",eDay)
						+ " " + String.format("%02d",eHour)
						+ ":" + String.format("%02d",eMinute);
				
				long tmpEngTime = getTimeToLong(engTime);
				
				// The default "0000-00-00 00:00" maps to 0, so the first run always copies the
				// file.
				if(tmpEngTime > getTimeToLong(pref.getStringValue("sEngTime","0000-00-00 00:00"))){
					
					dataInputEngineStream.reset();
					byte[] tmpEngineData = new byte[size];
					dataInputEngineStream.read(tmpEngineData, 0, size);
				    
				    FileOutputStream foStream = openFileOutput("v3engine.dat", Context.MODE_PRIVATE);
				    
				    foStream.write(tmpEngineData);
				    foStream.close();
				    foStream = null; 
				    
				    pref.setIntValue("sEngSize", size);
				    pref.setStringValue("sEngTime", engTime);
				    
				    // Reads the buffer once more to take DATA_VERSION_SIZE bytes from offset 2 as
				    // the version text.
				    dataInputEngineStream.reset();
					byte[] readVer = new byte[size];
					dataInputEngineStream.read(readVer, 0, size);
					
					String sEngVer = new String(readVer,2,AhnCommon.DATA_VERSION_SIZE);
					
					pref.setStringValue("sEngVer", sEngVer);
				}
				
				if(dataInputEngineStream != null){
					dataInputEngineStream.close();
					dataInputEngineStream = null;
				}
				if(bufinputEngineStream != null){
					bufinputEngineStream.close();
					bufinputEngineStream = null;
				}
				if(isEnginefileInAsset != null){
					isEnginefileInAsset.close();
					isEnginefileInAsset = null;
				}
			}catch(Exception e){
				return false;
			}
			
			return true;
		}
		
		/**
		 * Same steps as getV3EngineData for the heuristic engine's data, stored under the keys
		 * bEngSize, bEngTime and bEngVer.
		 */
		private boolean getV3HeuEngData(){
			
			AhnPreferManager pref = new AhnPreferManager(this);
			
			try{
				InputStream isEnginefileInAsset = getAssets().open("v3hengine.dat");
				
				BufferedInputStream bufinputEngineStream = new BufferedInputStream(
						isEnginefileInAsset);
				
				DataInputStream dataInputEngineStream = new DataInputStream(
						bufinputEngineStream);
				
				int size = dataInputEngineStream.available();
				byte[] readEngineData = new byte[size];
				
				dataInputEngineStream.mark(size);
				dataInputEngineStream.read(readEngineData, 0, size);
				
				int eYear = byteArrayToInt(readEngineData, 16, 2);
				int eMonth = byteArrayToInt(readEngineData, 16+2, 2);
				int eDay = byteArrayToInt(readEngineData, 16+4, 2);
				int eHour = byteArrayToInt(readEngineData, 16+6, 2);
				int eMinute = byteArrayToInt(readEngineData, 16+8, 2);
				
				String engTime = String.valueOf(eYear) 
						+ "-" + String.format("%02d",eMonth)
						+ "-" + String.format("%02d",eDay)
						+ " " + String.format("%02d",eHour)
						+ ":" + String.format("%02d",eMinute);
				
				long tmpEngTime = getTimeToLong(engTime);	
				
				if(tmpEngTime > getTimeToLong(pref.getStringValue("bEngTime","0000-00-00 00:00"))){
					
					dataInputEngineStream.reset();
					byte[] tmpEngineData = new byte[size];
					dataInputEngineStream.read(tmpEngineData, 0, size);
				    
				    FileOutputStream foStream = openFileOutput("v3hengine.dat", Context.MODE_PRIVATE);
				    foStream.write(tmpEngineData);
				    foStream.close();
				    foStream = null; 
				    
				    pref.setIntValue("bEngSize", size);
				    pref.setStringValue("bEngTime", engTime);
				    
				    dataInputEngineStream.reset();
					byte[] readVer = new byte[size];
					dataInputEngineStream.read(readVer, 0, size);
					
					String sEngVer = new String(readVer, 2, AhnCommon.DATA_VERSION_SIZE);
					
					pref.setStringValue("bEngVer", sEngVer);
				}
				
				if(dataInputEngineStream != null){
					dataInputEngineStream.close();
					dataInputEngineStream = null;
				}
				if(bufinputEngineStream != null){
					bufinputEngineStream.close();
					bufinputEngineStream = null;
				}
				if(isEnginefileInAsset != null){
					isEnginefileInAsset.close();
					isEnginefileInAsset = null;
				}
			}catch(Exception e){
				return false;
			}
			
			return true;
		}
		
		/**
		 * Copies the asset on every call, with no time check. Only an IOException makes it return
		 * false.
		 */
		private boolean getDsrFile(){
			boolean result = true;
			
			try{		
				InputStream isEnginefileInAsset = getAssets().open("ams.dsr");
				BufferedInputStream bufinputEngineStream = new BufferedInputStream(
						isEnginefileInAsset);
				DataInputStream dataInputEngineStream = new DataInputStream(bufinputEngineStream);
				
				int size = dataInputEngineStream.available();
				byte[] readEngineData = new byte[size];
				
				dataInputEngineStream.mark(size);
				dataInputEngineStream.read(readEngineData, 0, size);
				
				FileOutputStream foStream = openFileOutput("ams.dsr", Context.MODE_PRIVATE);
			    
			    foStream.write(readEngineData);
				
				if(dataInputEngineStream != null) dataInputEngineStream.close();
				if(bufinputEngineStream != null) bufinputEngineStream.close();
				if(isEnginefileInAsset != null) isEnginefileInAsset.close();
				if(foStream != null) foStream.close();
			}catch(IOException e){
				result = false;
			}
			
			return result;
		}
		
		/**
		 * Parses the text in the default time zone and returns epoch milliseconds. The sentinel
		 * "0000-00-00 00:00" or any unparsable text yields 0, so any real timestamp compares as
		 * newer.
		 */
		private long getTimeToLong(String strDate){
	    	long timeSec = 0;
			
	    	try{
	    		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    		if(strDate.equals("0000-00-00 00:00")) timeSec = 0;
	    		else {
	    			Date tmpDate = formatter.parse(strDate);
	    			timeSec = tmpDate.getTime();
	    		}
	    	}catch(ParseException e){}
	    	
	    	return timeSec;
	    }
		
		/**
		 * Reads little-endian values. Example: bytes[index]=0x34 and bytes[index+1]=0x12 give
		 * 0x1234 = 4660. Two-byte values stay in 0..65535; in the four-byte case the top byte is
		 * not masked, so it keeps its sign. Any other length returns 0.
		 */
		private int byteArrayToInt(byte bytes[], int index, int leng)
	    {
	        int n = 0;
	        if(2 == leng)
	            n = ((bytes[index + 1] & 0xff) << 8) + (bytes[index] & 0xff);
	        else
	        if(4 == leng)
	            n = (bytes[index + 3] << 24) + ((bytes[index + 2] & 0xff) << 16) + ((bytes[index + 1] & 0xff) << 8) + (bytes[index] & 0xff);
	        return n;
	    }
		
		private String getProductVersion(){
			
			String productVer = "";
			String achVersion = "";
			String achState = "";
			String strBuild = "";	
			
	    	byte[] tmpInfoBuffer = null;
	    	AhnInfoFileAnalysis info = null;
			
			InputStream in = null;
			
			try{
					in = getAssets().open("BldInfo.ini");
		    		int readLen = in.available();
		    		tmpInfoBuffer = new byte[readLen];
		    		in.read(tmpInfoBuffer, 0, readLen);
			    	
			        if(in != null)	in.close();
			}catch(Exception e){
					
			}
			
			info = new AhnInfoFileAnalysis();
			
			info.ReadByte(tmpInfoBuffer);
			achVersion = info.getKeyValue("Build", "Version");
				
			achState = info.getKeyValue("Build", "State");
			
			strBuild = achVersion.substring(achVersion.lastIndexOf('.')+1);		
			strBuild = "(" + "Build " + strBuild + ")";
			achVersion = achVersion.substring(0, achVersion.lastIndexOf('.')+1);
			achVersion = achVersion + achState + strBuild;
			productVer = achVersion;
			
			return productVer;
		}
		
		/**
		 * Posts a notification under id 1004; posting again under the same id replaces the earlier
		 * one.
		 */
		private void InsertStatusBarIcon(){
			
			mNotificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			long lWhen = System.currentTimeMillis();
			Context context = getApplicationContext();
			CharSequence contentTitle = "V3 Mobile+";
			CharSequence contentText = "";
			Intent notificationIntent = new Intent(this, AhnRTSService.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, 
					notificationIntent, 0);
			Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.app_icon)
					.setWhen(lWhen).setContentTitle(contentTitle).setContentText(contentText)
					.setContentIntent(contentIntent).build();
			mNotificationManager.notify(1004, notification);
		}
	    
	    /**
	     * The "package" scheme is needed because package broadcasts carry a package: data URI, and
	     * a filter with no scheme matches only intents that have no data.
	     */
	    private void setIntentFilter(){
			
			IntentFilter AppInstallFilter = new IntentFilter();
			AppInstallFilter.addAction( "android.intent.action.PACKAGE_ADDED" );
			AppInstallFilter.addDataScheme("package");
	    	
	    	mReceiver = new AppInstallerReceiver();
	    	
	    	registerReceiver(mReceiver, AppInstallFilter);	
		}
	    
	 /**
	  * Registered without a handler, so onReceive runs on the main thread and the package check
	  * runs there synchronously.
	  */
	 class AppInstallerReceiver extends BroadcastReceiver
	    {
	    	
	    	@Override
			public void onReceive(Context context, Intent intent) {
	    		// strip the "package:" prefix from the data URI
	    		String _pkgName = intent.getDataString().substring
	    		(8, intent.getDataString().length());
	    		
	    		// Example: data "package:com.example.app" becomes "com.example.app", since
	    		// "package:" is 8 characters long.
	    		String action = intent.getAction();
	    		
	    		if(action.equals("android.intent.action.PACKAGE_ADDED")){
	    			
	    			MalwareCheckPackageName(_pkgName);
	    		}
			}
	    	
	    }
	 
	 
	    
	    /**
	     * Runs the heuristic check first, which may open the behavior view, then the file check.
	     * It shows the result screen only when the file engine reports a hit with no error.
	     */
	    private void MalwareCheckPackageName(String _pkgName){
	    	int nResult = 0;
	    	int resultFlag = 0;
	    	int[] nMalware = new int[1];
	    	PackageInfo  packageInfo;
	    	
	    	PackageManager manager = this.getPackageManager();
	    	
	    	// A running scan keeps its own hits, and this one joins them.
	    	if(false == mThreadRunState){
	    		mMalName.removeAll(mMalName);
	    		mItemPath.removeAll(mItemPath);
	    	}
    	    try {
    	    	// A package removed before this lookup throws NameNotFoundException, and the check
    	    	// is skipped.
    	    	packageInfo = manager.getPackageInfo(_pkgName, 
    	    			PackageManager.GET_CONFIGURATIONS);
				if(mAVHeuEngine != null){
					behaviorDetection(_pkgName);
				}
				if(mAVEngine != null){
					nResult = mAVEngine.checkFile(
							packageInfo.applicationInfo.sourceDir, nMalware);
					if(AhnCommon.AV_VIRUSFOUND == nMalware[0]){
	        			if((AhnError.AV_ENGINE_NOERR == nResult)){
	        				mMalName.add(mAVEngine.getMalwareName());
	        				mItemPath.add(_pkgName);
	        				resultFlag = 1;
	        			}
        			}
    				mScanCount = 1;
				}
    		} catch (java.lang.IllegalArgumentException e) {
    		} catch (java.lang.NullPointerException e) {
    		} catch (PackageManager.NameNotFoundException e) {
    		}
    	    
    	    if(0 != resultFlag)
    	    	resultProcessScanDisplay();
	    }
	    
	    /**
	     * Same pattern as mainProcessScanProcessing, with the flag set before the thread starts.
	     */
	    private void installAppListScanStart(){
	    	mMalName.removeAll(mMalName);
			mItemPath.removeAll(mItemPath);
			
			mThreadRunState = true;
			Thread t = new Thread(null, doInstallListBackgroundThread, "Background");
			t.start();
	    }
	    
	    /**
	     * GET_UNINSTALLED_PACKAGES also lists apps that were uninstalled but kept their data. Each
	     * non-system app gets the heuristic check when that engine is loaded, then the file check.
	     * A caught exception ends the loop early, and any hits found so far are not shown.
	     */
	    private void installAppListScan(){
			
			int resultFlag = 0;
			int nResult = 0;
	    	int[] nMalware = new int[1];
	    	PackageManager manager = this.getPackageManager();
	    	
	    	try{
		    	List<ApplicationInfo> curAppList =
		    		manager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		    	int curAppCount = curAppList.size();
		    	
		    	for(int i=0; i<curAppCount; i++){
		    		int flags = ApplicationInfo.FLAG_SYSTEM;
		    		ApplicationInfo appInfo = curAppList.get(i);
		    		if((appInfo.flags&flags) == 0){
		    			
		    			if(mAVHeuEngine != null){
		    		    	behaviorDetection(appInfo.packageName);
		    			}
		    			
		    			// Reset on each pass so one app's verdict never carries over to the next.
		    			nMalware[0] = AhnCommon.AV_NOVIRUS;
		    			nResult = mAVEngine.checkFile(
		    					appInfo.sourceDir, nMalware);
		    			if(AhnCommon.AV_VIRUSFOUND == nMalware[0]){
		        			if((AhnError.AV_ENGINE_NOERR == nResult)){
		        				mMalName.add(mAVEngine.getMalwareName());
		        				mItemPath.add(appInfo.packageName);
		        				resultFlag = 1;
		        			}
		    			}
		    		}
		    	}
		    	
		    	if(0 != resultFlag){
		        	
		        	if(true == mBehaviorState){
		        		try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
		        		mBehaviorState = false;
		        	}
		        	resultProcessScanDisplay();
		        }
	    	}catch(java.lang.IllegalArgumentException e){
	    	}catch(java.lang.NullPointerException e){
	    	}
	    	// Placed after the try, so the flag is cleared even when an exception ends the scan.
	    	mThreadRunState = false;
		}
}
