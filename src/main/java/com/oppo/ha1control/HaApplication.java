/*
 * Keeps one process-wide reference to the application, stored in onCreate, plus lists of the
 * activities and services that registered themselves. exit() finishes and stops every entry, then
 * empties both lists. The static flags are shared state that other classes read and write.
 */
package com.oppo.ha1control;

import android.app.Activity;
import android.app.Application;
import android.app.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * The application named in the manifest. Every screen and the Bluetooth service register here, so
 * that exit() can end them all at once.
 */
public class HaApplication extends Application {
	/**
	 * Null until onCreate runs; getInstance returns whatever is stored here.
	 */
	private static HaApplication mInstance;

	// 列表中的机型不显示状态栏，由HaDefaultStartActivity清除
	public static boolean isStatusBarShown = true;
	// Android 4.2以上，由HaDefaultStartActivity设置
	public static boolean isSDKVersionOver17 = false;
	/**
	 * LaunchTest finds this true once the connection-lost dialog is shown.
	 */
	public static boolean isConnectionLostDialogShown = false;

	/**
	 * Entries are never removed one at a time; only exit() empties these lists, so a screen that
	 * has finished stays listed until then.
	 */
	private List<Activity> mActivities = new ArrayList<Activity>();
	private List<Service> mServices = new ArrayList<Service>();

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public static HaApplication getInstance() {
		return mInstance;
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	public void addService(Service service) {
		mServices.add(service);
	}

	/**
	 * Finishes every registered activity and stops every registered service.
	 */
	public void exit() {
		for (Activity activity : mActivities) {
			activity.finish();
		}
		for (Service service : mServices) {
			service.stopSelf();
		}
		mActivities.clear();
		mServices.clear();
	}
}
