/*
 * Keeps settings in two stores: a private store named "AHN_PREFERENCE" holds plain string and int
 * values, and the context's default shared preferences hold options. Only the option "BehaviorMon"
 * is supported, stored as a boolean and mapped to AhnCommon's behavior constants. Every setter
 * commits at once and returns the commit result.
 */
package com.android.ahnlabv3mobileplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * AhnPreferManager
 * 
 * This file provides AhnPreference manager implementation
 *
 */

public class AhnPreferManager {

	private SharedPreferences mPreferences;
	private SharedPreferences mOptionPreference;
	private SharedPreferences.Editor mEditor;
	private SharedPreferences.Editor mOptionEditor;

	private Context mCtx;

	AhnPreferManager(Context ctx) {
		mCtx = ctx;

		mPreferences = mCtx.getSharedPreferences("AHN_PREFERENCE",
				Context.MODE_PRIVATE);
		// Both editors are created once here and reused by every later setter call.
		mEditor = mPreferences.edit();

		mOptionPreference = PreferenceManager.getDefaultSharedPreferences(mCtx);
		mOptionEditor = mOptionPreference.edit();

	}

	public String getStringValue(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public int getIntValue(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public int getOptionValue(String key) {
		// Any key other than "BehaviorMon" returns -1; an unset flag reads as true, so it reports
		// ON.
		int bRet = -1;

		if (key.equals("BehaviorMon")) {

			boolean behaviorOn = mOptionPreference.getBoolean(key, true);

			if (true == behaviorOn) {

				bRet = AhnCommon.AHN_PRE_BEHAVIOR_ON;

			} else {

				bRet = AhnCommon.AHN_PRE_BEHAVIOR_OFF;

			}
		}

		return bRet;
	}

	public boolean setStringValue(String key, String value) {
		mEditor.putString(key, value);
		return mEditor.commit();
	}

	public boolean setIntValue(String key, int value) {
		mEditor.putInt(key, value);
		return mEditor.commit();
	}

	public boolean setOptionValue(String key, int value) {
		boolean bRet = false;

		// Other keys write nothing and return false; any value other than AHN_PRE_BEHAVIOR_ON is
		// stored as false.
		if (key.equals("BehaviorMon")) {

			if (AhnCommon.AHN_PRE_BEHAVIOR_ON == value) { // 모니터링을 사용한다.

				mOptionEditor.putBoolean(key, true);
				bRet = mOptionEditor.commit();

			} else { // 모니터링 사용안함.

				mOptionEditor.putBoolean(key, false);
				bRet = mOptionEditor.commit();

			}
		}

		return bRet;
	}
}
