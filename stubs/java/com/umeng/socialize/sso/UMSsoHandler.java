// Stand-in for umeng share's UMSsoHandler: single sign-on result handler (no SSO here).
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
