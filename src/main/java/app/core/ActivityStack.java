/*
 * Keeps one shared set of open activities so they can all be finished together. Callers add and
 * remove activities, and finishAll calls finish on each non-null entry. The set is static and
 * untyped, so the order of finishing is not defined.
 */
package app.core;

import android.app.Activity;

import java.util.HashSet;
import java.util.Iterator;

/*
* **************************************************
* 功能：活动栈
* **************************************************
* */
public class ActivityStack {
	private static ActivityStack instance = new ActivityStack();
	/* 存储活动栈中的活动 */
	private static HashSet activities = new HashSet();
	private ActivityStack() {
	}
	public static ActivityStack getInstance() {
		return instance;
	}
	public void add(Activity activity) {
		try {
			activities.add(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * finishAll does not empty the set; entries stay until remove is called for each one.
	 */
	public void finishAll() {
		try {
			Activity activity;
			for (Iterator it = activities.iterator(); it.hasNext();) {
				activity = (Activity) it.next();
				if (activity != null)
					activity.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	public void remove(Activity activity)
	{
		activities.remove(activity);
	}
	
}
