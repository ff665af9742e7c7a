/*
 * Plain stand-in for the ad and promotion SDK (com.qcervol.mypubli.jdk), which is not served.
 * It shows no ads: the settings are kept, and exit() ends the app at once by handing
 * "INTERTITIAL_COMPLITED" back to the activity, as the SDK does after its exit interstitial.
 */
package com.qcervol.mypubli.jdk;

import android.app.Activity;
import android.view.ViewGroup;

public class AppParams {
	private final Activity activity;
	private String rewardedId;

	public AppParams(Activity activity, String packageName) {
		this.activity = activity;
	}

	public void setAdmobId(String appId, String bannerId, String popupId, String rewardedId) {
		this.rewardedId = rewardedId;
	}

	public void setStartAppId(String id) {
	}

	public void setDefaultBanner(int value) {
	}

	public void setDefaultInterstitial(int value) {
	}

	public void setDefaultPopup(int value, int count, int delay) {
	}

	public void setDefaultRewarded(int value) {
	}

	public void setDefaultPosition(int value) {
	}

	public void setSurface(ViewGroup top, ViewGroup bottom) {
	}

	public void setAppLanguage(String language) {
	}

	public void setDeveloper(String name) {
	}

	public void setSelfPromotion(String selfPromotion) {
	}

	public void setCookiesMessage(int mode) {
	}

	public void init() {
	}

	public void initPublicitat() {
	}

	public void exit() {
		((PubliInterface) activity).onHandle(this, "INTERTITIAL_COMPLITED", null);
	}

	public void destroy() {
	}

	public boolean isDebug() {
		return false;
	}

	public String getRewardedId() {
		return rewardedId;
	}
}
