// Stand-in for materialdesign's MyDialog: an android.app.Dialog showing a title, a message, an accept and an optional cancel button.
package com.gc.materialdesign.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyDialog extends Dialog {
	private final LinearLayout buttons;
	private View.OnClickListener onAccept, onCancel;

	public MyDialog(Context context, String title, String message) {
		super(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(32, 32, 32, 16);
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextSize(18);
		TextView messageView = new TextView(context);
		messageView.setText(message);
		buttons = new LinearLayout(context);
		buttons.addView(button("确定", true));
		root.addView(titleView);
		root.addView(messageView);
		root.addView(buttons);
		setContentView(root);
	}

	private Button button(String text, final boolean accept) {
		Button b = new Button(getContext());
		b.setText(text);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				View.OnClickListener l = accept ? onAccept : onCancel;
				if (l != null) {
					l.onClick(v);
				}
			}
		});
		return b;
	}

	public void addCancelButton(String text) {
		buttons.addView(button(text, false), 0);
	}

	public void setOnAcceptButtonClickListener(View.OnClickListener listener) {
		onAccept = listener;
	}

	public void setOnCancelButtonClickListener(View.OnClickListener listener) {
		onCancel = listener;
	}
}
