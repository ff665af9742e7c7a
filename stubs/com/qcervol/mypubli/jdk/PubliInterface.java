/*
 * Plain stand-in for the ad and promotion SDK (com.qcervol.mypubli.jdk), which is not served:
 * the callbacks that the activity implements.
 */
package com.qcervol.mypubli.jdk;

public interface PubliInterface {
	String[] REWARDED_STATUS = {"NONE", "LOADING", "LOADED", "SHOWN", "REWARDED", "CLOSED", "ERROR"};

	boolean isInFront();

	void onHandle(AppParams sender, String action, String data);

	boolean upgradeAvailable();

	boolean needUpgrade();

	boolean newPackage(String packageName);

	boolean promoteApp(String packageName);

	void onPopupError(int error);

	void onRewardedVideo(int action);

	void onRewardedStatus(int status);
}
