/*
 * Shows the malware entries passed in the launching Intent as the parallel string lists "MALNAME"
 * and "ITEMPATH", one row per unique entry, through an AhnIconListAdapter bound to a ListView.
 * onCreate wires the delete-all button, then builds the adapter and fills it from the Intent.
 * onNewIntent swaps in the new Intent and merges its entries into the same adapter. onResume asks
 * the adapter to refresh and shows its row count again. Back and delete-all both go through a
 * yes/no dialog while rows exist, and deletion itself is handed to the adapter.
 */
package com.android.ahnlabv3mobileplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AhnRTSView extends Activity {

	private AhnIconListAdapter mCustomList;
	private ListView mRtsScanList;
	private TextView mDetectCount = null;
	private int mDetectTotalCount = 0;

	/**
	 * Holds the delete-all dialog so that a later tap can dismiss it before a new one is shown.
	 */
	private AlertDialog mAlert = null;

	// 악성코드 이름 변수
	private ArrayList<String> mMalName;
	// 악성코드 패키지명 변수
	private ArrayList<String> mItemPath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ahnrts);
		
		//전체 삭제 버튼 리스너 구현
		deleteAllButtonControl();
		//데이터 초기화
		rtsViewInitData();
	}
	
    // 실행 중인 Activity에 새 Intent가 전달되면 목록 갱신
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// refreshMalwareListItem reads getIntent(), so without this the lists from the first
		// intent would be read again.
		setIntent(intent);
		refreshMalwareListItem();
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

		// The count label is set from the adapter after its refresh, so the number matches the
		// rows on screen.
		mCustomList.refreshListItem();
		mCustomList.notifyDataSetChanged();
		mDetectCount.setText(String.valueOf(mCustomList.getCount()));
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


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

	    // A repeat count of 0 means only the first press is handled while the back key is held
	    // down.
	    if (keyCode == KeyEvent.KEYCODE_BACK
			    && event.getRepeatCount() == 0) {
	    	
	    	if (mCustomList.getCount() > 0) {
	    		// Finish application with popup dialog. 
	    		rtsResultExit(); 
	    	} else {
	    		//목록뷰가 없을시 Activity 종료
	    		finish();
	    	}

	        // Returning true consumes the key, so the default back handling does not also run.
	        result = true;
	    } else {
	    	result =  super.onKeyDown(keyCode, event);
	    }	    
	    return result;

	}

	
	//전체삭제 버튼이 클릭되었을 때 리스너 구현
	private void deleteAllButtonControl() {
		// All Delete button click 이벤트 처리
		Button selAllBtn = (Button) findViewById(R.id.selAllBtn);
		selAllBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The confirmation dialog appears only when there are rows to delete.
				if (mCustomList.getCount() > 0) {
					rtsDeleteAllDialog();
				}
			}
		});
	}

	
	//악성코드 출력을 위해 데이터 초기화
	private void rtsViewInitData() {
		mDetectTotalCount = 0;
		mDetectCount = (TextView) findViewById(R.id.malCount);
		// The adapter also receives the count label, so it can update the number itself.
		mCustomList = new AhnIconListAdapter(this, mDetectCount);
		mRtsScanList = (ListView) findViewById(R.id.rtsList);
		mRtsScanList.setAdapter(mCustomList);
		// Runs after setAdapter because it adds rows to mCustomList and then notifies the list
		// view.
		refreshMalwareListItem();		
	}

	
	//검출된 악성코드 정보(악성코드명, 파일경로, 아이콘)를 위젯에 뿌려주는 작업
	private void refreshMalwareListItem() {
		Intent data = this.getIntent();
		mMalName = data.getStringArrayListExtra("MALNAME");
		mItemPath = data.getStringArrayListExtra("ITEMPATH");
		
		// finish() does not return from this method, but with an empty list the loop below runs
		// zero times.
		if (mMalName.size() == 0) {
			//악성코드가 없을 경우 그냥 종료
			finish();   
		}
		
		// The two lists are read by the same index, so mItemPath needs an entry for every index of
		// mMalName.
		for (int i = 0; i < mMalName.size(); i++) { 
			String malInfo = displayMalInfo(mMalName.get(i), getInstalledAppFullPath(mItemPath.get(i)));
	    	// Rows are de-duplicated by their formatted text. An entry that arrives again through
	    	// onNewIntent with the same name and path is skipped.
	    	if (!mCustomList.hasMalwareInfo(malInfo)) {
	    		MalwareInfo malwareInfo = new MalwareInfo();
	    		malwareInfo.status = 0; // not select
	    		malwareInfo.itemPath = mItemPath.get(i);
	    		malwareInfo.malInfo = malInfo;
	    		// The icon is null when the package manager cannot find the package.
	    		malwareInfo.appIcon = getApplicationIcon(mItemPath.get(i));			
	    		mCustomList.addListItem(malwareInfo);
	    		mDetectTotalCount += 1;
	    	}
		}
		
		mCustomList.notifyDataSetChanged();
		mDetectCount.setText(String.valueOf(mCustomList.getCount()));
	}
	
	
	//발견된 악성코드 이름, 파일경로에 대한 정보 생성
	private String displayMalInfo(String malName, String path) {
		
		String secThreat = this.getResources().getString(R.string.RTS_ALER_TXT01);
		String filePath = this.getResources().getString(R.string.RTS_ALER_TXT03);
		String s = malName;
		// Names longer than 25 characters keep their first 23 characters, trimmed, plus "...". A
		// 30-character name therefore shows at most 26 characters, while 24- and 25-character
		// names are kept whole.
		if (malName.length() > 25) {
			s = malName.substring(0, 23).trim();
			s += "...";
		}
		// Produces two lines: the threat label with the name, then the path label with the path. A
		// null path is joined in as the text "null".
		String malInfo = secThreat+" "+s+ "\n" +  filePath + " " + path;
		
		return malInfo; 
	}

	
	//패키지 이름을 통해 application 아이콘 추출
	private ImageView getApplicationIcon(String packageName) {
		ImageView appIcon = new ImageView(this);
		PackageManager packMgr = getPackageManager();
        try {
        	appIcon.setImageDrawable(packMgr.getApplicationIcon(packageName));
        } catch (NameNotFoundException e) {
			e.printStackTrace();
        	appIcon = null;
		}

		return appIcon;
	}
	
	
	//프로세스명을 통해 설치된 어플리케이션의 전체경로를 추출
	private String getInstalledAppFullPath(String processName) {
		String fullPath = null;
		PackageManager packageManager = this.getPackageManager();
		try {
			// GET_UNINSTALLED_PACKAGES widens the lookup to packages that were uninstalled but
			// still have their data kept.
			ApplicationInfo appInfo = packageManager.getApplicationInfo(processName, PackageManager.GET_UNINSTALLED_PACKAGES);
			// Only non-system apps report sourceDir, the installed APK path. System apps and
			// unknown packages give null.
			if (0 == (appInfo.flags & ApplicationInfo.FLAG_SYSTEM)) {
				fullPath = appInfo.sourceDir;
			}
		} catch (NameNotFoundException e) {
			fullPath = null;
			e.printStackTrace();
		}
		
		return fullPath;
	}
	
	//전체 삭제 다이얼로그 구현
	private void rtsDeleteAllDialog() {
		
		String msg = this.getResources().getString(R.string.SCAN_RSLT_MESG01_DES03);
		String yesBtn = this.getResources().getString(R.string.COMMON_BTN_YES);
		String noBtn = this.getResources().getString(R.string.COMMON_BTN_NO);
		String title = this.getResources().getString(R.string.COMMON_TTL_ALERT);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
		.setCancelable(false)
		.setTitle(title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(yesBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//모든 악성코드파일 삭제 메소드 호출
		    	mCustomList.deleteAllMalwareApp();
		   	    dialog.cancel();
			}
		})
		.setNegativeButton(noBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		// Closes any earlier delete-all dialog, so at most one is held in mAlert.
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
		
		mAlert = builder.create();
		mAlert.show();		
	}
	//목록화면 Activity 종료를 위한 대화상자 생성
	private void rtsResultExit() {
		String msg = this.getResources().getString(R.string.SCAN_RSLT_MESG03_DES01);
		String yesBtn = this.getResources().getString(R.string.COMMON_BTN_YES);
		String noBtn = this.getResources().getString(R.string.COMMON_BTN_NO);
		String title = this.getResources().getString(R.string.COMMON_TTL_WARNING);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
		.setCancelable(false)
		.setTitle(title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(yesBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Yes closes this screen, and No only closes the dialog.
				finish();
			}
		})
		.setNegativeButton(noBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
}
