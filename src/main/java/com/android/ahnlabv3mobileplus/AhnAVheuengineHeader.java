package com.android.ahnlabv3mobileplus;

/**
 * Holds the weight file's header plus the malware score threshold.
 */
final class AhnAVheuengineHeader {
	int mFileSymbol;
	String mEngineVersion;
	int mTotalNumber;
	int mMalcodePoint;
}
