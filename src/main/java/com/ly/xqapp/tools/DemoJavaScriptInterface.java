package com.ly.xqapp.tools;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class DemoJavaScriptInterface {
    private String TAG = "DemoJavaScriptInterface";
    Handler mHandler;
    XQ_js_Callback my_callback;
    Activity activity;

    public DemoJavaScriptInterface(Activity activity,Handler mhandler) {
        this.mHandler = mhandler;
        this.activity = activity;
    }

    /**
     * This is not called on the UI thread. Post a runnable to invoke
     * the callback on the handler's thread.
     *
     * @param type 类型
     * @param parameter1 参数1
     * @param parameter2 参数2
     */
    @JavascriptInterface
    public void clickOnAndroid(final String type, final String parameter1, final String parameter2) {
        // JavaScript calls arrive on a WebView background thread, so the work is posted to
        // mHandler and runs on that handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, type);
                Log.e(TAG, parameter1);
                Log.e(TAG, parameter2);
                Log.e(TAG, "1111111111111111111");
                // my_callback must have been set through JS_postInfo before the page calls in, or
                // this throws on the handler thread.
                my_callback.get_Js_info(activity,type,parameter1,parameter2);

            }
        });
    }
    /**
     * 设置JS回调
     */
    public DemoJavaScriptInterface JS_postInfo(Activity activity, XQ_js_Callback my_callback) {

        // Returns this so the setter can be chained.
        this.my_callback = my_callback;
        return this;
    }
}
