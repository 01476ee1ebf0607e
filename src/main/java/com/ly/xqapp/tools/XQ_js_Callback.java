package com.ly.xqapp.tools;

import android.app.Activity;

public interface XQ_js_Callback {
    /**
     * One callback carrying the activity, a page URL and a named string value.
     */
    public void get_Js_info(Activity activity, String web_url, String Js_info_str, String Js_info_Name);
}
