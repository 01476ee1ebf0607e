package com.ly.xqapp.yxapi;

import com.umeng.socialize.yixin.controller.activity.YXCallbackActivity;

/**
 * 易信回调activity
 */

public class YXEntryActivity extends YXCallbackActivity {

}
