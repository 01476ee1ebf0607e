// Stand-in for umeng share's UMSocialService: keeps the share content, sends nothing out; no SSO handler is registered.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMSocialService {
	private final Config config = new Config();
	private String shareContent;

	public Config getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public String getShareContent() {
		return shareContent;
	}

	/** Opens the share board: there is no platform to share to here, so nothing leaves the device. */
	public void openShare(Activity activity, boolean forceLogin) {
	}

	public static class Config {
		public UMSsoHandler getSsoHandler(int requestCode) {
			return null;
		}
	}
}
