package com.ly.xqapp.tools;

import android.app.Activity;

public interface XQ_js_Callback {
    /**
     * One callback carrying the activity, the type of a page call and its two string values.
     */
    public void get_Js_info(Activity activity, String type, String Js_info_str, String Js_info_Name);
}
