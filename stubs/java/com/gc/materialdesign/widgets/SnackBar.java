// Stand-in for materialdesign's SnackBar: an android.app.Dialog at the bottom with a message and one button, closed after a timer.
package com.gc.materialdesign.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SnackBar extends Dialog {
	private final TextView messageView;
	private int dismissTimer = 3500;

	public SnackBar(Context context, String text, String buttonText, final View.OnClickListener onClick) {
		super(context);
		LinearLayout root = new LinearLayout(context);
		root.setPadding(24, 16, 24, 16);
		messageView = new TextView(context);
		messageView.setText(text);
		root.addView(messageView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button button = new Button(context);
		button.setText(buttonText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (onClick != null) {
					onClick.onClick(v);
				}
			}
		});
		root.addView(button);
		setContentView(root);
		getWindow().setGravity(Gravity.BOTTOM);
	}

	public void setDismissTimer(int millis) {
		dismissTimer = millis;
	}

	public void setMessageTextSize(float size) {
		messageView.setTextSize(size);
	}

	@Override
	public void show() {
		super.show();
		messageView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isShowing()) {
					dismiss();
				}
			}
		}, dismissTimer);
	}
}
