/*
 * Holds one parsed signature record: info, type, file offset, bytes, name.
 */
package com.android.ahnlabv3mobileplus;

final class AhnAVEngineContext{	
	int virusInfo;
	int nType;
	int nOffset;
	byte[] bSigBytes;
	String virusName;
}
