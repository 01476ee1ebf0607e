// Stand-in for materialdesign's ButtonFlat: a plain Android Button.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonFlat extends Button {
	public ButtonFlat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
