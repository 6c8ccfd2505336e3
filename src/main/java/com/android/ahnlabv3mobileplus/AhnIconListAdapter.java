/*
 * Backs a ListView of detected apps held as MalwareInfo entries and drives their removal. getView
 * builds or reuses a row, records which entry the row shows, and wires the row's image button to
 * save that entry's package path and index before opening a yes/no dialog. A "yes" goes through
 * deleteMalwareApp, which asks the system to uninstall the package only if it is installed and not
 * a system app. refreshListItem drops entries whose package can no longer be found, so the list
 * can be brought back in line after uninstalls. The fields mItemPath and mListIndex carry the
 * selection from the button click to the dialog's handler.
 */
package com.android.ahnlabv3mobileplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AhnIconListAdapter extends BaseAdapter {
	
	// 리스트를 구성할 각각의 아이템들을 저장할 List 객체
	private ArrayList<MalwareInfo> mMalInfo ;
	
	// ListView에 보여질  Layout을 동적으로 생성하기 위해 사용할 것이다.
	private Context mCtx;
	private LayoutInflater  mInflater;
	private int mListIndex;
	private String mItemPath;
	private AlertDialog mAlert = null;
	
	public AhnIconListAdapter(Context context,TextView txtMsg ) {
		super();
		// context 초기화
		mInflater = LayoutInflater.from(context);
		mMalInfo = new ArrayList<MalwareInfo>();
		
		mCtx = context;
	}
	
	/**
	 * 함수 		: void addListItem(MalwareInfo)
	 * 함수설명 	: 리스트에 악성코드 정보를 추가한다.
	 * @param malInfo : 추가할 악성코드 정보
	 * @return 	: void
	 */
	public void addListItem(MalwareInfo malInfo) {
		mMalInfo.add(malInfo);
	}
	
	/**
	 * 함수 		: void removeAllItems()
	 * 함수설명 	: 리스트의 모든 항목을 삭제한다.
	 * @param    : void
	 * @return 	 : void
	 */
	public void removeAllItems( ) {
		// Passing the list to its own removeAll removes every element, leaving it empty.
		mMalInfo.removeAll(mMalInfo);
	}
	
	/**
	 * 함수 		: boolean hasMalwareInfo(String name)
	 * 함수설명 	: 기 등록된 아이템인지 체크한다.
	 * @param name : 등록된 리스트와 중복을 체크하고자 하는 항목을 넘긴다.
	 * @return 	: true - 같은 이름이 있는경우, false 같은 이름이 없는 경우
	 */
	public boolean hasMalwareInfo(String name) {
		// Scans every entry without stopping early; true if any entry's malInfo equals name.
		boolean bRet = false;
		for (int i = 0; i < mMalInfo.size(); i++) {
			if ( true == mMalInfo.get(i).malInfo.equals(name)){ 
				bRet = true;
			}
		}
		return bRet;		
	}
	
	public boolean refreshListItem() {
		for (int i = 0; i < mMalInfo.size(); i++) {
			if(false == isInstalledApp(mMalInfo.get(i).itemPath) ) {
				// Removing at i shifts later entries left, so i is stepped back to re-check the
				// same slot; with [A,B,C] and B gone, B is removed at i=1 and C, now at index 1,
				// is checked next.
				mMalInfo.remove(i);
				i--;
			}
		}
		// True only when no entries remain after the refresh.
		if( 0 == mMalInfo.size() ) { // refresh를 수행한 결과 악성앱이 남아 있지 않으므로 list가 clear되었다면
			return true;
		}
		return false;
	}
	
	public void deleteAllMalwareApp() {		
		int iMalwareApp = mMalInfo.size();
		// The size is read once and uninstallApp does not touch the list, so each entry gets one
		// uninstall request, with no installed check first.
		for (int i = 0; i < iMalwareApp; i++) {
			uninstallApp( mMalInfo.get(i).itemPath );
		}
	}
	
	public void deleteMalwareApp( String szPackageName ) {		

		// System apps and packages that cannot be found are never sent to uninstall.
		if( true == isInstalledApp(szPackageName) ) {
			uninstallApp( szPackageName );
		}
	}
	
	// ListView에 뿌려질 View인 Layout을 동적으로 생성하는 부분이다.
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {

		// 리스트구상을 위해 innerclass listViewItem layout을 inflation시킨다. View를 반환해준다.
		// innerclass listViewItem에 정의된 변수를 정의한다.
		ListViewItem listViewItem;

        if (convertView == null) {
            // A new row's holder is stored as the view's tag so recycled views can fetch it at the
            // else branch instead of looking up children again.
            convertView = mInflater.inflate(R.layout.ahnlistitem, null);
            final ListViewItem newItem = new ListViewItem();
            newItem.text = (TextView)convertView.findViewById(R.id.text);
            newItem.icon = (ImageView)convertView.findViewById(R.id.icon);
            newItem.mImgButton = (ImageButton)convertView.findViewById(R.id.ImgButtion);
            newItem.mImgButton.setOnClickListener(new View.OnClickListener(){
            		@Override
            		public void onClick(View v) {
            			// newItem.index is read at click time, and getView rewrites it each time
            			// the row is reused, so the button acts on the entry the row currently
            			// shows.
            			mItemPath = mMalInfo.get(newItem.index).itemPath;
            			mListIndex = newItem.index;
            			AhnIconListAdapter.this.deleteQueryDialog();
            	}
            });
            convertView.setTag(newItem);
            listViewItem = newItem;
        } else {
            listViewItem = (ListViewItem)convertView.getTag();
        }            

		// 리스트 아이템에 표시할 서버(항목)이 있다면 처리한다.
		if (mMalInfo.get(position) != null) {
			listViewItem.index = position;
			listViewItem.text.setText(mMalInfo.get(position).malInfo);
			listViewItem.icon.setImageDrawable(mMalInfo.get(position).appIcon.getDrawable());
		}
		
		return convertView;
	}
	
	// ListView이 가지고 있는 Data Set의 개수를 리턴하는 부분
	@Override
	public int getCount() {
		return mMalInfo.size();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are reported as not enabled, so list item clicks are not delivered; the image
		// button's own listener still handles taps.
		return false;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the MalwareInfo entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public boolean isInstalledApp( String szPkgName ) {
		PackageManager pm = mCtx.getPackageManager();
		ApplicationInfo applicationInfo;
		
		try {
			applicationInfo = pm.getApplicationInfo(szPkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
			// Only found packages with FLAG_SYSTEM clear count as installed; NameNotFoundException
			// falls through to false.
			if((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {				
			e.printStackTrace();
		}
		return false;
	}
	
	private void uninstallApp(String szPkgName){
        Intent _Intent = new Intent(Intent.ACTION_DELETE);
        // The system uninstall screen decides the outcome, which is not reported back to this
        // adapter.
        _Intent.setData(Uri.fromParts("package", szPkgName, null));
        mCtx.startActivity(_Intent);
 }
	
	private void deleteQueryDialog() {	
		final String szQry00 = mCtx.getResources().getString(R.string.SCAN_RSLT_MESG01_DES01);
		final String szTxt00 = mCtx.getResources().getString(R.string.COMMON_BTN_YES);
		final String szTxt01 = mCtx.getResources().getString(R.string.COMMON_BTN_NO);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

		builder.setCancelable(false)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(szQry00)
		.setPositiveButton(szTxt00, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				// The list can shrink between the click and the answer, so the saved index is
				// re-checked; the package name used is the one saved at click time.
				if( mListIndex < mMalInfo.size() ) {
					AhnIconListAdapter.this.deleteMalwareApp( mItemPath );
				}
				dialog.cancel();
			}
		})
		.setNegativeButton(szTxt01, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		// Any earlier dialog still held is dismissed first, so only one confirmation shows at a
		// time.
		if (mAlert != null){
			mAlert.dismiss();
			mAlert = null;
		}
		mAlert = builder.create();
		mAlert.show();
	}
	
	public String displayMalInfo(String malInfo, int malStat, String malType) {
		//SCAN_RSLT_TXT01
		String szTxt00 = mCtx.getResources().getString(R.string.SCAN_RSLT_TXT01);
		String szTxt01 = mCtx.getResources().getString(R.string.SCAN_RSLT_TXT02);
		String szTxt02 = mCtx.getResources().getString(R.string.SCAN_RSLT_TXT03);
		String szTxt03 = "";
		
		
		// Inspected and deleted states get their own label; any other status value falls to the
		// third string.
		if (malStat == AhnCommon.AHN_MALCODE_INSPECTED) {
			szTxt03 = mCtx.getResources().getString(R.string.LOG_SCAN_TXT021);
		} else if (AhnCommon.AHN_MALCODE_DELETED == malStat) {
			szTxt03 = mCtx.getResources().getString(R.string.LOG_SCAN_TXT023);
		} else {
			szTxt03 = mCtx.getResources().getString(R.string.LOG_SCAN_TXT022);
		}
		
		// Names over 25 characters keep their first 23, trimmed, plus "...", so a 30-character
		// name becomes at most 26.
		if (malInfo.length() > 25) {
			malInfo = malInfo.substring(0, 23).trim() + "...";
		}
		
		return ( szTxt00 + " " + malInfo + "\n" +
				szTxt01 + " " + szTxt03 + "\n" +
				szTxt02 + " " + malType);
	}

	// 목록 한 줄의 뷰와 그 위치
	class ListViewItem {
		TextView text;
		ImageView icon;
		ImageButton mImgButton;
		/**
		 * Position of the entry this row shows, set in getView and read by the button listener.
		 */
		int index;
	}
}
