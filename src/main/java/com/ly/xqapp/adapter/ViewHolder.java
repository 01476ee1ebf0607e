/*
 * Caches a single TextView so a row need not look it up again.
 */
package com.ly.xqapp.adapter;

import android.widget.TextView;

class ViewHolder{  
    public TextView textView;  
}
