/*
 * On every broadcast, starts AhnRTSService with the "V3MOBILEPLUS" extra set to
 * "V3MOBILEPLUS_PROCESS_SCAN", ignoring the incoming intent's action and extras.
 */
package com.android.ahnlabv3mobileplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * AhnRTSReceiver
 * 
 * This file provides AhnRTSReceiver implementation
 *
 */

public class AhnRTSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent inScan = new Intent(context, AhnRTSService.class);
		inScan.putExtra("V3MOBILEPLUS", "V3MOBILEPLUS_PROCESS_SCAN");

 
		context.startService(inScan);
		
	}
}
