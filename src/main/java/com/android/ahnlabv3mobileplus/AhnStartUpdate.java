/*
 * Runs a one-shot engine update screen: after a network check, a worker thread authenticates with
 * the update server, downloads an index file, then downloads, CRC-checks and installs each listed
 * engine file that is newer than the values stored in preferences. The worker and the UI thread
 * share fields. The volatile mIsRunning and mIsCanceled let the cancel dialog pause, resume or
 * stop the worker at each checking() call. mErrorCode and mErrorStr carry the outcome to the
 * notice dialog, which is posted through mHandler. Before the first download, the current engine
 * files and their preference values are snapshotted so that a later failure can restore them.
 */
package com.android.ahnlabv3mobileplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class AhnStartUpdate extends Activity
{
	/**
	 * Base URL read from the authentication response; the index and engine file names are appended
	 * to it.
	 */
	private  String mUpdateURL				=	null;
	private  int mProgressStatus			=	0;
	/**
	 * Count of files left after filtering out ones that are not newer; it is also the progress
	 * maximum and the percent divisor.
	 */
	private  int mFileCount					=	0;
	/**
	 * Zero-based index of the file just installed, written by the worker and read on the UI thread
	 * by doUpdateFileName.
	 */
	private  int mFileNumber				=	0;
	
/*-----------------------------------------------------*/
	private TextView engineVersion=null;
	private TextView mFileName				=	null;
	private TextView mPercent		    	=	null;
	private TextView mNameTag		    	=	null;
	private Button   mCancelBtn				=	null;
    private ProgressBar mProgress;
	
	/**
	 * Name of the engine file being installed; temp.dat is copied to it and it selects which
	 * preference keys get updated.
	 */
	private String mDownFName	=	null;
	/**
	 * Files that passed the CRC check; zero selects the not-needed result and skips the engine
	 * reload request.
	 */
	private int mDownCount		=	0;
/*-----------------------------------------------------*/	
	protected Handler mHandler 				= 	new Handler();
	/**
	 * Cleared by pause() on the UI thread; the worker then blocks in checking() until resume()
	 * sets it and notifies.
	 */
	public volatile boolean mIsRunning		=	false;
	/**
	 * Set only when the user confirms cancel; it makes checking() return -1 and suppresses
	 * progress posts and the notice dialog.
	 */
	public boolean mIsCanceled				=	false;
	/**
	 * Set when a download or install step fails after the snapshot may have been taken;
	 * startUpdate then restores the old files.
	 */
	public boolean mIsRollback				=	false;
	/**
	 * Each failing step overwrites both mErrorStr and mErrorCode before returning false;
	 * doErrorDialog shows whatever was set last.
	 */
	public String mErrorStr					=	"";
	public int    mErrorCode				=	0;
	public AhnError mError					=	null;
	
	/**
	 * Read from the launching intent and passed into the authentication query.
	 */
	private String mSignKey					=	null;
	/**
	 * Kept so onResume can show the notice dialog again.
	 */
	private AlertDialog mAlert				=	null;
	
	/**
	 * Version, time and size preference values for both engine files, filled by saveRollback and
	 * written back by loadRollback.
	 */
	private String mSEngVer					=	null;
	private String mHEngVer					=	null;
	private String mSEngTime				=	null;
	private String mHEngTime				=	null;
	private int	   mSEngSize				=	0;
	private int	   mHEngSize				=	0;	
/*-----------------------------------------------------*/
/*  Override Procedure                                 */
/*-----------------------------------------------------*/
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.ahnstartupdate);
		
		Intent mIntent	=	getIntent();
		mSignKey		=	mIntent.getStringExtra("AHN_SKEY");
		
		// Must run before the listener and the network check, because it assigns mCancelBtn and
		// mError, which both use.
		initialize();

		mCancelBtn.setOnClickListener(new Button.OnClickListener() 
		{
			public void onClick(View v)
			{	
				// Pausing first means no further network or file step starts while the dialog asks
				// whether to cancel.
				pause();
				messageDialog();
			}
	    });
		
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo 	= 	connMgr.getActiveNetworkInfo();
		
		// With no usable network the worker never starts; String.format puts the code into the
		// message template.
		if(networkInfo == null || !networkInfo.isConnected() ) 
		{	
			setProgressBarIndeterminateVisibility(false);
			
			mErrorCode = AhnError.COMMON_ERROR_NETWORK_CONN_FAIL;
			mErrorStr = String.format(mError.errHttpDialog(mErrorCode), mErrorCode);
			mHandler.post(doErrorDialog);
		}
		else
		{
			updateProcessing();
		}	
	}
	
	public void onStart()
	{
		super.onStart();
		
	}
	
	public void onRestart()
	{
		super.onRestart();
		
	}
	
	public void onResume()
	{
		super.onResume();
		
		// If the stored notice dialog already reports showing, it is cancelled and shown again;
		// otherwise it is just shown.
		if(null != mAlert)
		{
			if(false == mAlert.isShowing())
				mAlert.show();
			else
			{
				mAlert.cancel();
				mAlert.show();
			}
		}	
	}
	
	public void onPause()
	{
		super.onPause();
		
	}
	
	public void onStop()
	{
		super.onStop();
		
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		
	}
	
	private void initialize()
	{
	     	
	     AhnPreferManager mPref	=	new AhnPreferManager(this);
		 			 
		//Text View 
		 engineVersion				=	(TextView)  findViewById(R.id.engineVersion);		
		 TextView productVersion	=	(TextView)  findViewById(R.id.productVersionUpdate);
		 
		 // The defaults appear when no engine or product version has been stored yet.
		 engineVersion.setText(mPref.getStringValue("sEngVer","0.0.0"));
		 productVersion.setText(mPref.getStringValue("prodVer","1.0.0"));
		 
	     mError						=	new AhnError(this);
	     mFileName					=	(TextView) findViewById(R.id.fileName);
	     mPercent					=	(TextView) findViewById(R.id.percent);
		 mNameTag					=	(TextView) findViewById(R.id.nameTag);
		 
		 mCancelBtn					=	(Button)   findViewById(R.id.updateCancelBtn); 
		 
		 mProgress					=	(ProgressBar) findViewById(R.id.ProgressBar);
		 mProgress.setProgress(0);
		 mProgress.setIndeterminate(false);
		 setProgressBarIndeterminateVisibility(true);
		 // checking() blocks only while this is false, so the worker starts in the running state.
		 mIsRunning					=	true;	
		 mIsCanceled				=	false;
	}
	
	private void startService()
    {
		Intent intent	=	null;
		if(0 != mDownCount)
    	{
			intent	=	new Intent(this, AhnRTSService.class);
			intent.putExtra("V3MOBILEPLUS", "ENGINE_RELOAD");
			startService(intent);	
    	}
		intent	=	new Intent(this, AhnRTSService.class);
		intent.putExtra("V3MOBILEPLUS", "V3MOBILEPLUS_ALARM_START");
		startService(intent);
    }
	
	public void updateProcessing()
	{
		// Network and file work runs off the UI thread; dialogs and text updates are posted back
		// through mHandler.
		Thread updateProcess = new Thread(new Runnable() 
		{
			public void run() 
			{	
				startUpdate();
			}
		});
		updateProcess.start();
	}
	
    /**
     * Runs authentication, index download and file download in order. Each stage depends on the
     * connection state left by the one before it, and any failure posts the error dialog with the
     * last mErrorStr.
     */
    private void startUpdate()
    {
    	AhnHttpConnection httpConn = new AhnHttpConnection();
    	
    	//Authenticate
    	if(false == authSequence("",httpConn))
    		mHandler.post(doErrorDialog);
    	else
    	{
    		//Ui file Download; ahn.ui
    		if(false == ahnuiSequence(httpConn))
    			mHandler.post(doErrorDialog);
    		else
    		{
    			//Download File
    			if(false == fileDownSequence(null,httpConn))
    			{
    				// Restore happens only when the user did not cancel and a step after the
    				// snapshot failed. Only the final failed attempt sets the error, and that
    				// replaces the download error message.
    				if(false== mIsCanceled&&true == mIsRollback)
    				{
    					for(int i = 0;i<AhnCommon.CONN_MAX_RETRY;i++)
    					{
    						if(true == loadRollback())
    							break;
    						else
    						{
    							if(AhnCommon.CONN_MAX_RETRY - 1 == i)
    							{
    								mErrorCode	= AhnError.UPDATE_SYSTEM_ERROR_LOADROLLBACK;
        							mErrorStr	= mError.errHttpDialog(mErrorCode);
    							}
    						}
    					}
    					// The rollback copies are deleted whether or not the restore succeeded.
    					if(false == removeRollback())
    					{
    						mErrorCode	= AhnError.UPDATE_SYSTEM_ERROR_REMOVEROLLBACK;
							mErrorStr	= mError.errHttpDialog(mErrorCode);
    					}
    				}
    				mHandler.post(doErrorDialog);
    			}
    			else
    			{
    				// On success no dialog is posted and the activity finishes; the result code is
    				// set, but only the reload request depends on mDownCount.
    				mIsRunning		=	false;
    				if(0 == mDownCount)
    				{
    					mErrorCode = AhnError.UPDATE_RESULT_NOT_NEED;
    				}
    				else
    				{
    					Intent intent	=	new Intent(this, AhnRTSService.class);
    					intent.putExtra("V3MOBILEPLUS", "ENGINE_RELOAD");
    					startService(intent);
    					mErrorCode = AhnError.UPDATE_RESULT_COMPLETE;
    				}
					finish();
    			}
    		}
    	}
    }
	/**
	 * Opens the local credential file into the connection and builds a query from mSignKey. It
	 * sends up to three requests and accepts only a return of 300, then requires the response
	 * ResultCode to equal "52". "41", "55" and any other value map to -218, -219 and -220.
	 */
	private boolean authSequence(String sKey,  AhnHttpConnection httpConn)
	{			
		int encodData	=	0;
		// Load ams.dsr data
		if(false == getAmsDsrFileData(httpConn))
		{
			mErrorCode	= -203;
			mErrorStr	= (String) mError.errHttpDialog(mErrorCode);	
			return false;
		}
		// A negative result from the query builder becomes the error code itself, shown with the
		// -223 message.
		encodData = httpConn.makeQueryStr("AMS_AUTH_SERVER", mSignKey);
		
		if(0<=encodData)
		{
			for(int i = 0;i<3;i++)
			{							
				// Each attempt rechecks the network and the pause or cancel state; failing either
				// aborts without a further retry.
				if(false == connCheck())
					return false;
				if(1 == checking())
				{
					int returnCode = httpConn.GetTexthttpConn();
					if(300 == returnCode)
						break;
					else
					{
						// Only the third failed attempt records an error; for example, returns of
						// 404, 404 and 500 leave mErrorCode at 500.
						if(2 == i)
						{
							mErrorCode = returnCode;
							mErrorStr = String.format(mError.errHttpDialog(-204), mErrorCode);
							return false;
						}
					}
				}
				else
					return false;
			}
			// Read from the parsed response after the loop; null means the field was absent.
			String resultCode = (String) httpConn.getStringValue("Telsarix", "ResultCode");
			
			if(null == resultCode)
			{
				mErrorCode = -205;
				mErrorStr = String.format(mError.errHttpDialog(mErrorCode), mErrorCode);
				return false;
			}
			if(false == resultCode.equals("52"))
			{
				if(true == resultCode.equals("41"))
				{
					mErrorCode = -218;
					mErrorStr = (String) mError.errHttpDialog(mErrorCode);
				}
				else if(true == resultCode.equals("55"))
				{
					mErrorCode = -219;
					mErrorStr = (String) mError.errHttpDialog(mErrorCode);
				}
				else
				{
					mErrorCode = -220;
					mErrorStr = (String) mError.errHttpDialog(mErrorCode);
				}
				
				return false;
			}
		}
		else
		{
			mErrorCode = encodData;
			mErrorStr = String.format(mError.errHttpDialog(-223), mErrorCode);
			return false;
		}
		
		return true;
	}
	
	/**
	 * The update URL comes from the authentication response, so this must run after authSequence
	 * on the same connection object.
	 */
	private boolean ahnuiSequence(AhnHttpConnection httpConn)
	{
		mUpdateURL = httpConn.getUrlValue("Telsarix", "UpdateURL");
		if(null != mUpdateURL)
		{
			for(int i=0;i<AhnCommon.CONN_MAX_RETRY;i++)
			{
				if(false == connCheck())
					return false;
				if(1 == checking())
				{
					int returnCode 	=	httpConn.getDownloadAhnUi(mUpdateURL+"ahn.ui");
					if(AhnError.COMMON_CODE_HTTP_CONN_OK == returnCode)
						break;
					else
					{
						if(AhnCommon.CONN_MAX_RETRY - 1 == i)
						{
							mErrorCode	= returnCode;
							mErrorStr	= String.format(mError.errHttpDialog(AhnError.UPDATE_NETWORK_ERROR_AHNUI_DOWN_STREAM), mErrorCode);
							return false; 
						}
					}
				}
				else
					return false;
			}
		}
		else
		{
			mErrorCode	= AhnError.UPDATE_NETWORK_ERROR_NULL_URL;
			mErrorStr	= String.format(mError.errHttpDialog(mErrorCode), mErrorCode);
			return false;
		}
		return true;
	}
	
	/**
	 * Filters the index list to newer files. For each file it then downloads with retries, writes
	 * temp.dat, compares CRCs, copies the data to the engine file, stores its time and size, and
	 * reports progress.
	 */
	private  boolean fileDownSequence(String sKey, AhnHttpConnection httpConn)
	{
		// Parse the file list from ahn.ui
		Vector list = httpConn.getAhnUiFileList("AMS_ANDROID");
		if(list == null)
		{
			mErrorCode	= AhnError.UPDATE_SYSTEM_ERROR_NULL_FILELIST;
			mErrorStr	= mError.errHttpDialog(mErrorCode);
			return false;
		}
		
		int         returnCode	= -50;
		String downloadURL		= null;
		mFileCount 				= list.size();
		
		// After a removal, i is decremented so the i++ revisits the same index, which now holds
		// the next element. For example, in [a,b,c] with b not new, b is removed at i=1, i goes
		// back to 0 and then to 1, c is checked at index 1, and mFileCount drops from 3 to 2.
		for(int i=0; i<mFileCount;)
		{
			if( false == isNewFile(list,i))
			{
				mFileCount -- ;
		   		list.remove(i);
		   		i--;
			}
			i++;
		}
		
		// When nothing is newer, the sequence succeeds with a download count of zero, and no
		// snapshot is taken.
		if(0 == mFileCount)
		{
			mDownCount			= 0;
			return true;
		}
		
		mProgress.setMax(mFileCount);
		
		for(int i =0;i< mFileCount;i++)
		{
			//Full path
			downloadURL	=httpConn.DownFileFullPath(mUpdateURL, list, i);
			
			if( null == downloadURL)
			{
				mErrorCode	=	AhnError.UPDATE_SYSTEM_ERROR_NULL_FULLPATH;
				mErrorStr	=	mError.errHttpDialog(mErrorCode);
				return false;
			}
			
			for(int j=0; j<AhnCommon.CONN_MAX_RETRY;j++)
			{
				if(false == connCheck())
					return false;
				if(1 == checking())
				{
					// The snapshot is taken only for the first file and before its download; it
					// runs again on each retry of that file.
					if(0 == i)
					{
						if(false == saveRollback())
						{
							mErrorCode	=	AhnError.UPDATE_SYSTEM_ERROR_SAVEROLLBACK;
							mErrorStr	=	mError.errHttpDialog(mErrorCode);
							return false;
						}
					}
					returnCode = httpConn.getDownloadFile(downloadURL);
					if(AhnError.COMMON_CODE_HTTP_CONN_OK == returnCode)
						break;
					else
					{
						// The snapshot exists by now, so exhausting the retries marks the failure
						// for rollback.
						if((j+1)==AhnCommon.CONN_MAX_RETRY)
						{
							mIsRollback	= true;
							mErrorCode	= returnCode;
							mErrorStr	=  String.format(mError.errHttpDialog(AhnError.UPDATE_NETWORK_ERROR_FILE_DOWN_STREAM), mErrorCode);
							return false;
						}
					}
				}
				else
					return false;
			}
			
			// Checking again after the download lets a pause or cancel during the transfer stop
			// the worker before any file is written.
			if(1 != checking())
				return false;
			
			// The response is written to temp.dat first, and the engine file is not touched until
			// the CRC matches.
			if(false == CreateDownLoadFile(httpConn.inStream,AhnCommon.CREATE_TEMP))
			{
				mIsRollback = true;
				mErrorCode	= AhnError.UPDATE_SYSTEM_ERROR_TEMP_FILE_CREATE;
				mErrorStr	= mError.errHttpDialog(mErrorCode);
				return false;
			}
			
			AhnSecurityCRC crc		= new AhnSecurityCRC();
			long[] clientCRC		= new long[1];
			// A return of 0 is treated as failure to read the file, and the computed value lands
			// in clientCRC[0]. The path must match the files directory that openFileOutput wrote
			// temp.dat into.
			if(0 == crc.UIM_GetFileCRC("/data/data/com.android.ahnlabv3mobileplus/files/temp.dat", clientCRC))
			{
				mIsRollback	= true;
				mErrorCode	= AhnError.UPDATE_SYSTEM_ERROR_FILE_CRC_OPEN_IO;
				mErrorStr	= mError.errHttpDialog(mErrorCode);
				return false;
			}
		
			// The expected CRC comes from index entry i.
			long crcValue = httpConn.DownFileCrcValue(list, i);
			if(crcValue != clientCRC[0])
			{
				mIsRollback = true;
				mErrorCode	= AhnError.UPDATE_SYSTEM_ERROR_FILE_CRC;
				
				mErrorStr	= mError.errHttpDialog(mErrorCode);
				return false;
			}			
			mDownCount++;
			// The installed file name is taken from the connection's last download, not from the
			// index entry.
			mDownFName	= httpConn.mDownLoadFileName;
			
			
			// The CREATE_ENGINE step ignores the stream argument and copies temp.dat instead.
			if(false == CreateDownLoadFile(httpConn.inStream,AhnCommon.CREATE_ENGINE))
			{
				mIsRollback = true;
				mErrorCode	= AhnError.UPDATE_SYSTEM_ERROR_ENGINE_FILE_CREATE;
				mErrorStr	= mError.errHttpDialog(mErrorCode);
				return false;
			}
			// Storing the index time and size makes isNewFile skip this file on the next run.
			if(false == setPreference(mDownFName,list,i))
			{
				mIsRollback = true;
				mErrorCode	= AhnError.COMMON_ERROR_SET_PREFERENCE;
				mErrorStr	= mError.errHttpDialog(mErrorCode);
				return false;
			}
			
			if(false == mIsCanceled)
			{
				mFileNumber			=	i;
				mHandler.post(doUpdateControl);
				increaseProgress();
			}
		}
		
		// Rollback copies are removed only after every file has installed; the return value is
		// ignored here.
		removeRollback();
		
		return true;
	}
	
	/**
	 * Returns 1 to continue or -1 to stop. While paused, it waits on the activity's monitor until
	 * resume() notifies. Cancel is checked after the wait, so confirming cancel, which calls
	 * resume(), wakes the worker and stops it. An interrupted wait sets an error code.
	 */
	private int checking()
	{			
		if(false == mIsRunning)
		{
			try
			{
				synchronized (this) 
				{
					 while(false == mIsRunning) wait(); 	
				}
			}
			catch (Exception ex) 
			{
				mErrorCode	=	AhnError.UPDATE_SYSTEM_ERROR_THREAD_WAITING;
				mErrorStr	= mError.errHttpDialog(mErrorCode);
				return -1;
			}
		}
		if(true== mIsCanceled)
			return -1;
		
		return 1;
	}
	
	
	public void pause()
	{
		// This plain volatile write is seen by the worker at its next checking() call.
		mIsRunning = false;	
	}
	
	/**
	 * Must be synchronized, because notifyAll needs the same monitor that checking() waits on.
	 */
	public synchronized  void resume()
	{
		mIsRunning = true;
		notifyAll();
		
	}

	private Runnable doErrorDialog = new Runnable()
	{
		public void run()
		{
			showNoticeDialog(mErrorStr);
		}
	};

	/**
	 * Runs on the UI thread once per installed file.
	 */
	private Runnable doUpdateControl = new Runnable()
	{
		public void run()
		{
			doUpdateFileName();
			setProgressBarIndeterminateVisibility(false);
		}
	};
	
	/**
	 * Nothing is shown after a cancel or while another notice is still showing. The two completion
	 * codes use an info icon with the message as title; all other codes show an error title with
	 * the message as body. OK finishes the activity in both cases.
	 */
	private void showNoticeDialog(String message)
	{
		setProgressBarIndeterminateVisibility(false);
		
		if(false == mIsCanceled 
			&&(null == mAlert 
			|| false == mAlert.isShowing()))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			if((AhnError.UPDATE_RESULT_COMPLETE == mErrorCode)|| (AhnError.UPDATE_RESULT_NOT_NEED == mErrorCode))
			{
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle(message);
			
				builder.setCancelable(false);
				builder.setPositiveButton(getResources().getString(R.string.COMMON_BTN_OK),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						finish();
						
					}
				});
			}
			else
			{
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getResources().getString(R.string.COMMON_TTL_ERROR));
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setPositiveButton(getResources().getString(R.string.COMMON_BTN_OK),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						finish();
						
					}
				});
			}
			mAlert = builder.create();	
			mAlert.show();	 
		}
	}
	
	private void increaseProgress()
	{
	    // Advances the bar by one installed file, against the maximum set to mFileCount.
	    mProgress.incrementProgressBy(1);
	    mProgressStatus = mProgress.getProgress();
	    mProgress.setProgress(mProgressStatus);
	}
	
	private void doUpdateFileName()
	{
		AhnPreferManager mPref	=	new AhnPreferManager(this);
		
		String text;
		
		int percent;
		
		// Integer division: with 3 files, after the second one (mFileNumber 1) this gives 100*2/3
		// = 66, and the last file always gives 100.
		percent		= 100*(mFileNumber+1)/mFileCount;
		text		=  Integer.toString(percent)+"% | ";
		
		mPercent.setText(text);
		
		text		= getResources().getString(R.string.UPDT_TXT03) + " ";
		
		 mNameTag.setText(text);
		 mFileName.setText(mDownFName);
		 // Refreshed because setEngineVersion stored a new version while the file was installed.
		 engineVersion.setText(mPref.getStringValue("sEngVer","0.0.0"));
		 
		 
		 
	}
	
	/**
	 * Performs one of two steps selected by step and returns true only if that step's I/O
	 * completes. Exceptions are caught and yield false, and any other step value also yields
	 * false.
	 */
	private boolean CreateDownLoadFile(InputStream ips, int step)
	{
		boolean returnValue 	= false;
		long sizeCrc = 0;
		// stage 1 ; try to create temporary file.
		if(AhnCommon.CREATE_TEMP == step)
		{
			returnValue 	= false;
			byte[] readByte;
			try 
			{
				FileOutputStream fs = openFileOutput("temp.dat", Context.MODE_WORLD_READABLE);

				//input stream into buffer stream.
			    BufferedOutputStream buffered_os 	= new BufferedOutputStream(fs);
			    readByte = new byte [AhnCommon.FILE_READ_BYTE_COUNT];
		        int size;
		        // Reads until the stream reports -1, then closes both streams; temp.dat is
		        // overwritten on each call.
		        while ((size = ips.read(readByte)) != -1) 
		        {  
		           buffered_os.write(readByte, 0, size);  
		           sizeCrc += size;
		        }
		        buffered_os.close();	
				ips.close();
				returnValue 	= true;
			} 
		    catch (FileNotFoundException e) 
		    {

			} 
			catch (IOException e) 
		    {

		    } 
		}
		// stage 2 : 강제로 파일을 rename 한다.
		if(AhnCommon.CREATE_ENGINE == step)
		{
			returnValue 	= false;
			try 
		    {
				FileInputStream fis		= openFileInput("temp.dat");	
				FileOutputStream fos	= openFileOutput( mDownFName, Context.MODE_WORLD_READABLE);
				FileChannel fci = fis.getChannel();
		        FileChannel fco = fos.getChannel();
		        
		        // Copies all of temp.dat into the engine file through channels, then deletes
		        // temp.dat.
		        fci.transferTo(0, fci.size(), fco);
		        fco.close();
		        fci.close();
		        fos.close();
		        fis.close();
				
				new File("/data/data/com.android.ahnlabv3mobileplus/files/temp.dat").delete();
				returnValue 	= true;
			} 
		    catch (FileNotFoundException e) 
		    {

		    }
		    catch (IOException e)
		    {

		    }
		    // A failed version read makes this step fail even though the copy itself succeeded.
		    if(false == setEngineVersion(mDownFName))
		    	returnValue 	= false;
		}
		return returnValue;
	}

	/**
	 * Builds the path to ams.dsr under the package data directory and hands an open stream to the
	 * connection; returns false when the file cannot be opened.
	 */
	private boolean getAmsDsrFileData(AhnHttpConnection httpConn)
	{	
		String dsrPath			= null;
		PackageManager pm		= getPackageManager();
		try 
		{
			dsrPath = pm.getPackageInfo("com.android.ahnlabv3mobileplus", 16384).applicationInfo.dataDir
					+ "/files/ams.dsr";
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
		}
		File dsrFile			= new File(dsrPath);
		boolean ret				= false;
		try
		{
			httpConn.amsStream	= new FileInputStream(dsrFile);
			ret					= true;
		}
		catch (IOException e)
		{
		}
		return ret;	
	}
	

	private String getDateTime()
	{
        long now = System.currentTimeMillis();
        String language = getResources().getConfiguration().locale.getDisplayLanguage();
        String dateFormat = null;
        if (language.equals("한국어") || language.equals("Korean"))
        	dateFormat = "yyyy-MM-dd aaa h:mm";
        else
        	dateFormat = "yyyy-MM-dd h:mm aaa";
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Date currentTime = new Date(now);
        String dTime = formatter.format(currentTime); 
        return dTime;
	}
	
	/**
	 * Compares an index entry's time and size with the stored values for the matching engine file.
	 * A newer time means new; an equal time with a different size means new. An equal time with an
	 * equal size, or an older time, means not new.
	 */
	private boolean isNewFile(Vector vt, int number)
	{
		int size=0;
		String time = "";
		boolean status = true;
		AhnInfoFileAnalysis.FileInfo valueInstance = (AhnInfoFileAnalysis.FileInfo)vt.elementAt(number);
		
		int fileSize = valueInstance.dwFileSize;
		String fileTime =valueInstance.ftFileTime;
		String fileName = valueInstance.szFileName;
		
		AhnPreferManager mPref				=	new AhnPreferManager(this);
		
		if( true == fileName.equals("v3engine.dat"))
		{
			size = mPref.getIntValue("sEngSize",0);
			time = mPref.getStringValue("sEngTime", "0000-00-00 00:00");
		}
		
		if( true == fileName.equals("v3hengine.dat"))
		{
			size = mPref.getIntValue("bEngSize",0);
			time = mPref.getStringValue("bEngTime", "0000-00-00 00:00");
			
		}

		// For example, equal times with a stored size of 1000 and an index size of 1200 give true.
		// Names other than the two engine files compare against size 0 and an empty time, which
		// getTimeToLong turns into 0.
		if(getTimeToLong(fileTime) == getTimeToLong(time))
		{
			if(size == fileSize)
				status = false;
		}
		else if(getTimeToLong(fileTime) < getTimeToLong(time))
			status = false;

		return status;
	}
	
	/**
	 * Returns true only when both the time write and the size write succeed for one of the two
	 * engine names; any other file name returns false, which fileDownSequence treats as a failure.
	 */
	private boolean setPreference(String fileName, Vector vt, int number)
	{
		boolean timeSaved, sizeSaved;
		
		timeSaved	=	false;
		sizeSaved	=	false;
		
		
		AhnInfoFileAnalysis.FileInfo valueInstance = (AhnInfoFileAnalysis.FileInfo)vt.elementAt(number);
		
		
		int fileSize = valueInstance.dwFileSize;
		String fileTime =valueInstance.ftFileTime;
		
		AhnPreferManager mPref				=	new AhnPreferManager(this);
		
		if( true == fileName.equals("v3engine.dat"))
		{
			timeSaved	= mPref.setStringValue("sEngTime", fileTime);
			sizeSaved	= mPref.setIntValue("sEngSize", fileSize);
		}
		
		if( true == fileName.equals("v3hengine.dat"))
		{
			timeSaved	= mPref.setStringValue("bEngTime", fileTime);
			sizeSaved	= mPref.setIntValue("bEngSize", fileSize);			
		}
		
		
		if( true == timeSaved && true == sizeSaved)
			return true;		
		else
			return false;
	}
	
	// Back key pauses the update and asks whether to cancel it.
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			pause();
			messageDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void messageDialog()
	{
		// Yes sets the cancel flag before resume(), so the woken worker sees the cancel in
		// checking(). No only resumes the worker.
		new AlertDialog.Builder(this).setCancelable(false)
							  		 .setIcon(android.R.drawable.ic_dialog_alert)
							  		 .setTitle(getResources().getString(R.string.UPDT_MESG01_DES01))
									 .setPositiveButton(getResources().getString(R.string.COMMON_BTN_YES),new DialogInterface.OnClickListener()
									 {
										 public void onClick(DialogInterface dialoginterface, int i)
										 {
										 	 mIsCanceled	= true;
											 resume();
										 	 setProgressBarIndeterminateVisibility(false);
										 	 finish();									 		
									 	}
									 }).setNegativeButton(getResources().getString(R.string.COMMON_BTN_NO),new android.content.DialogInterface.OnClickListener()
									 {
										 public void onClick(DialogInterface dialoginterface, int i)
									 	 {
											 resume();
									 	 }
									 }).create().show();
	}
	
	/**
	 * A null network and a disconnected network produce the same error code and message.
	 */
	public boolean connCheck ()
	{
		// Check the connection status
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo 	= 	connMgr.getActiveNetworkInfo();
			
		if(networkInfo == null ) 
		{	
			mErrorCode	=	AhnError.COMMON_ERROR_NETWORK_CONN_FAIL;
			mErrorStr	=   String.format(mError.errHttpDialog(mErrorCode), mErrorCode);
			return false; 
		}
		else
		{
			if(!networkInfo.isConnected())
			{	
				mErrorCode	=	AhnError.COMMON_ERROR_NETWORK_CONN_FAIL;
				mErrorStr	=   String.format(mError.errHttpDialog(mErrorCode), mErrorCode);
				return false;
			}
		}
		return true;
	}
	/**
	 * Reads the whole file, using available() as its length, and takes DATA_VERSION_SIZE bytes
	 * starting at byte offset 2 as the version, decoded with the default charset. The version is
	 * stored under the first engine's key for that name and under the other key for any other
	 * name; any exception returns false.
	 */
	private boolean setEngineVersion(String fileName)
	{
		String version				= null;
		int length					=0;
		boolean result				= false;
		FileInputStream fis			= null;
		
		AhnPreferManager mPref		= new AhnPreferManager(this);
	
		try
		{
	    	fis 						= openFileInput(fileName);
	    	
	    	length						= fis.available();
	        byte[] buffer 				= new byte[length];
	        fis.read( buffer , 0 , length );
			
	        version						= new String( buffer, 2, AhnCommon.DATA_VERSION_SIZE );
	        fis.close();
		}catch(Exception e) { return result;}
		
		if( true == fileName.equals("v3engine.dat"))
			mPref.setStringValue("sEngVer", version);
		
		else
			mPref.setStringValue("bEngVer", version);
	
		result	= true;
		return result;
	}
	
	/**
	 * Parses a 24-hour format; unparseable text, such as an empty string, yields 0.
	 */
	private long getTimeToLong(String time)
	{
		long date	=	0;
		
		try
		{
			date	=	new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime();
		}catch(ParseException e){}
		
		return date;
	}
	
	/**
	 * Copies the current preference values into fields, then copies both engine files to rb_
	 * copies. It returns false if either file is missing or a copy fails, but the fields are set
	 * even then.
	 */
	private boolean saveRollback()
	{
		AhnPreferManager mPref	=	new AhnPreferManager(this);
		mSEngVer	= mPref.getStringValue("sEngVer","0.0.0");
		mHEngVer	= mPref.getStringValue("bEngVer","0.0.0");
		mSEngTime	= mPref.getStringValue("sEngTime", "0000-00-00 00:00");
		mHEngTime	= mPref.getStringValue("bEngTime", "0000-00-00 00:00");
		mSEngSize	= mPref.getIntValue("sEngSize", 0);
		mHEngSize	= mPref.getIntValue("bEngSize", 0);
		
		boolean ret			= false;
		FileInputStream fis 	= null;
		FileChannel fci 		= null;
		FileOutputStream fos 	= null;
		FileChannel fco 		= null;
		try
		{
			fis	= openFileInput("v3engine.dat");
			fos	= openFileOutput("rb_v3engine.dat", Context.MODE_WORLD_READABLE);
			fci = fis.getChannel();
			fco = fos.getChannel();
			
			fci.transferTo(0, fci.size(), fco);
			fco.close();
			fci.close();
			fos.close();
			fis.close();
			
			fis	= openFileInput("v3hengine.dat");
			fos	= openFileOutput("rb_v3hengine.dat",Context.MODE_WORLD_READABLE);
			fci = fis.getChannel();
			fco = fos.getChannel();
			
			fci.transferTo(0, fci.size(), fco);
			
			fco.close();
			fci.close();
			fos.close();
		    fis.close();
		    ret	= true;
		}
		catch (FileNotFoundException e){}
		catch (IOException e){}
		return ret;
	}
	
	/**
	 * Writes the snapshot fields back to preferences first, then copies both rb_ copies over the
	 * engine files; returns true only if both copies finish.
	 */
	private boolean loadRollback()
	{
		boolean ret			= false;
		FileInputStream fis 	= null;
		FileChannel fci 		= null;
		FileOutputStream fos 	= null;
		FileChannel fco 		= null;
		
		
		AhnPreferManager mPref	=	new AhnPreferManager(this);
		mPref.setStringValue("sEngVer", mSEngVer);
		mPref.setStringValue("bEngVer", mHEngVer);
		mPref.setStringValue("sEngTime", mSEngTime);
		mPref.setStringValue("bEngTime", mHEngTime);
		mPref.setIntValue("sEngSize", mSEngSize);
		mPref.setIntValue("bEngSize", mHEngSize);
		
		
		try
		{
			fis	= openFileInput("rb_v3engine.dat");
			fos	= openFileOutput("v3engine.dat", Context.MODE_WORLD_READABLE);
			fci = fis.getChannel();
			fco = fos.getChannel();
			
			fci.transferTo(0, fci.size(), fco);
			fco.close();
			fci.close();
			fos.close();
			fis.close();
			
			fis	= openFileInput("rb_v3hengine.dat");
			fos	= openFileOutput("v3hengine.dat",Context.MODE_WORLD_READABLE);
			fci = fis.getChannel();
			fco = fos.getChannel();
			
			fci.transferTo(0, fci.size(), fco);
			
			fco.close();
			fci.close();
			fos.close();
		    fis.close();
		    ret	= true;
		}
		catch (FileNotFoundException e){}
		catch (IOException e){}
		return ret;
	}
	
	/**
	 * Deletes both rollback copies. The result is true unless an exception is thrown, because the
	 * boolean that delete returns is not read.
	 */
	private boolean removeRollback()
	{
		boolean ret	= false;
		try
		{
			new File("/data/data/com.android.ahnlabv3mobileplus/files/rb_v3engine.dat").delete();
			new File("/data/data/com.android.ahnlabv3mobileplus/files/rb_v3hengine.dat").delete();
			ret	= true;
		}catch(Exception e){}
		
		return ret;
	}
}
