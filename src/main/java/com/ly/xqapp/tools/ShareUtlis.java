/*
 * Opens the Umeng share panel as soon as it is constructed, with text built from the mood, the
 * mood index and, when one is given, the link. Null mood values are shared as empty strings, and
 * the from argument is not used. Example: mood "calm", index "80" and no link give
 * 我的心情：calm，心情指数：80.
 */
package com.ly.xqapp.tools;

import android.app.Activity;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

/**
 * 分享心情: 首页页面交给应用的心情数据
 */
public class ShareUtlis {

	private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	/**
	 * @param targetUrl 分享链接, 为空时只分享文字
	 * @param myMood 心情
	 * @param myMY 心情指数
	 * @param from 分享入口
	 */
	public ShareUtlis(Activity activity, String targetUrl, String myMood, String myMY, int from) {
		StringBuilder content = new StringBuilder("我的心情：");
		content.append(myMood == null ? "" : myMood).append("，心情指数：").append(myMY == null ? "" : myMY);
		if (targetUrl != null) {
			content.append(' ').append(targetUrl);
		}
		mController.setShareContent(content.toString());
		mController.openShare(activity, false);
	}
}
