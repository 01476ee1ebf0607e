/*
 * Process-wide registry of opened activities, held through weak references so that recording an
 * activity does not keep it alive.
 */
package com.ly.xqapp.tools;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 记录打开的activity
 */
public class ActivityPoolManager {

	private static final ActivityPoolManager instance = new ActivityPoolManager();
	private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

	private ActivityPoolManager() {
	}

	public static ActivityPoolManager getInstance() {
		return instance;
	}

	/**
	 * Each add first drops entries whose activity was collected or is finishing, then appends the
	 * new one. The method is synchronized so concurrent adds cannot corrupt the list. Adding the
	 * same activity twice stores it twice.
	 */
	public synchronized void addActivity(Activity activity) {
		for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext();) {
			Activity a = it.next().get();
			if (a == null || a.isFinishing()) {
				it.remove();
			}
		}
		activities.add(new WeakReference<Activity>(activity));
	}
}
