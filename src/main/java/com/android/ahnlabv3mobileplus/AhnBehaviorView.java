/*
 * Shows a warning dialog that can't be cancelled, naming the package passed in the intent extra
 * "PACKAGE", and offers to uninstall it. onCreate builds and shows the dialog. Yes starts the
 * system uninstall screen for that package and finishes the activity; No just finishes it.
 * onRestart shows the same dialog again, so the question stays on screen until the user answers
 * it.
 */
package com.android.ahnlabv3mobileplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class AhnBehaviorView extends Activity{
	private String mPackageName; 
	/**
	 * Kept across the lifecycle so onRestart can show it again and showBehaviorResultDialog does
	 * not build a second one.
	 */
	private AlertDialog mAlert = null;		

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ahnbehavior);
                
        showBehaviorResultDialog();
    }

    public void onStart() {
    	super.onStart();
    }
    
    public void onRestart() {
    	super.onRestart();
    	
    	if( null != mAlert){
    		if(false == mAlert.isShowing()){
    			mAlert.show();
    		}else{
    			mAlert.cancel();
    			mAlert.show();
    		}
    	}

    }
    
    public void onResume() {
           super.onResume();
    }
    
    public void onPause() {
           super.onPause();    
    }
    
    public void onStop() {
           super.onStop();
    }
    
    public void onDestroy() {
           super.onDestroy();
    }
    
    private void uninstallApp(String packageName) {
        Intent uninstall;
        uninstall = new Intent(Intent.ACTION_DELETE);
        // The package URI tells ACTION_DELETE which app to remove; the removal itself happens on
        // the system screen after the user confirms there.
        uninstall.setData(Uri.fromParts("package", packageName, null));
        startActivity(uninstall);    	
    }
    
    private void showBehaviorResultDialog() {
    	// Rebuilds only when no dialog exists or it is hidden, and reads the package name from the
    	// intent again each time.
    	if(null == mAlert || false == mAlert.isShowing()){
    		mPackageName = this.getIntent().getStringExtra("PACKAGE");
    		
    		// String.format places the package name into the resource message text.
    		String contMessage = String.format(this.getResources().getString(R.string.BEHA_BLOC_MESG_DES01), mPackageName);
    		String contYesButton = this.getResources().getString(R.string.COMMON_BTN_YES);
    		String contNoButton = this.getResources().getString(R.string.COMMON_BTN_NO);
    		String contTitle = this.getResources().getString(R.string.COMMON_TTL_WARNING);
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(AhnBehaviorView.this);
    		// With setCancelable(false), Back does not dismiss the dialog, so only the two buttons
    		// close it.
    		builder.setMessage(contMessage)
    		.setCancelable(false)
    		.setTitle(contTitle)
    		.setIcon(android.R.drawable.ic_dialog_alert)
    		.setPositiveButton(contYesButton, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				uninstallApp(mPackageName);
    				dialog.cancel();
    				// Finishing right after starting the uninstall screen means this activity does
    				// not come back when that screen closes.
    				AhnBehaviorView.this.finish();
    			}
    		})
    		.setNegativeButton( contNoButton, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    				AhnBehaviorView.this.finish();
    			}
    		});

    		mAlert = builder.create();
    		mAlert.show();
    	}
    }	
}
