/*
 * Base for the app's fragments: subclasses supply view lookup, listener setup, business start and
 * a name, and receive clicks through a no-op onClick they may override. Attaching any subclass
 * refreshes the shared static handle to the "qxapp" preferences.
 */
package com.ly.xqapp.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 所有fragment的基类
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

	protected static SharedPreferences sp;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sp = activity.getSharedPreferences("qxapp", Activity.MODE_PRIVATE);
	}

	protected abstract void findViewById(View view);
	protected abstract void setListener();
	protected abstract void processBiz();
	public abstract String getFragmentName();

	@Override
	public void onClick(View v) {
	}
}
