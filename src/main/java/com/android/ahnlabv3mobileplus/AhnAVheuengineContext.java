package com.android.ahnlabv3mobileplus;

/**
 * Holds one permission record: info, score points and permission name suffix.
 */
final class AhnAVheuengineContext {
	int permissionInfo;
	int point;
	String permissionName;
	
}
