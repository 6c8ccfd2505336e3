/*
 * Holds the signature file's header: symbol, version text and record count.
 */
package com.android.ahnlabv3mobileplus;

final class AhnAVEngineHeader{
	int mFileSymbol;
	String mEngineVersion;
	int mTotalNumber;

}
