// Stand-in for the Android system's part that Robolectric leaves out: see the class comment and the README.
package com.oppo.ha1control.stub;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.oppo.ha1control.HaApplication;
import com.oppo.ha1control.HaDefaultStartActivity;
import com.oppo.ha1control.HaHomeActivity;
import com.oppo.ha1control.bluetooth.HaBluetoothService;
import com.oppo.ha1control.util.HaAlertDialog;
import com.oppo.ha1control.util.HaRepeatListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android system's part under Robolectric, which starts nothing that an app asks
 * for: it starts each activity and service that the app asks for, destroys each that it finishes or
 * stops, binds the app to the running service, keeps the front task on the app's top activity and
 * runs the main looper forward in time, real time passing alongside for the app's own threads.
 */
public class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	/** The app's back stack, the top last. */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents for other apps (Bluetooth settings, the enable request), which the host only keeps. */
	public final List<Intent> external = new ArrayList<>();
	public ServiceController<HaBluetoothService> service;
	/** Called with each activity as it comes to the front, and each dialog as it shows. */
	public Consumer<Object> onScreen = screen -> { };
	private boolean inBackground;
	private final List<Intent> serviceStarts = new ArrayList<>();
	private Activity lastTop;
	private Dialog lastDialog;

	/** A new process: the app's static state as a fresh start leaves it; permissions granted; Bluetooth on. */
	public AndroidHost() throws Exception {
		HaApplication.isStatusBarShown = true;
		HaApplication.isSDKVersionOver17 = false;
		HaApplication.isConnectionLostDialogShown = false;
		HaAlertDialog.isAlertErrorShown = false;
		HaHomeActivity.isPowerClicked = false;
		HaHomeActivity.isHomeActivityRunning = false;
		HaBluetoothService.isDisconnectWhenStop = false;
		HaBluetoothService.isLostConncetionWhenStop = false;
		HaBluetoothService.mBufLength = 0;
		HaBluetoothService.fgHeart = true;
		HaRepeatListener.isFirstTimeClicked = true;
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Every requested permission is granted at once, unlike Android from API 23 on, where
		// dangerous permissions wait for the user to grant them.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** The user taps the launcher icon. */
	public void launch() {
		start(new Intent(app, HaDefaultStartActivity.class));
		settle();
	}

	/** Runs the main looper forward by ms, in steps of 10 ms of fake and real time. */
	public void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			settle();
		}
	}

	/** Carries out what the app asked of the system, until it asks nothing more. */
	public void settle() {
		boolean busy = true;
		while (busy) {
			updateTasks();
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			// Robolectric hands the started activities back newest first.
			List<Intent> started = new ArrayList<>();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				started.add(0, intent);
			}
			for (Intent i : started) {
				start(i);
				busy = true;
			}
			takeServiceStarts(false);
			for (Intent i : serviceStarts) {
				if (service == null) {
					createService(i);
				}
				// The start id is always 1 here, unlike Android, which gives each new start of a
				// running service the next id.
				service.withIntent(i).startCommand(0, 1);
				busy = true;
			}
			serviceStarts.clear();
			boolean stopped = false;
			while (shadowOf(app).getNextStoppedService() != null) {
				stopped = true;
			}
			// The service is destroyed once stopped even while an activity is still bound to it,
			// unlike Android, which keeps it until the last auto-create binding goes.
			if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
				service.destroy();
				service = null;
				busy = true;
			}
			for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
				if (c.get().isFinishing()) {
					finish(c);
					busy = true;
				}
			}
		}
		updateTasks();
		if (top() != lastTop) {
			lastTop = top();
			if (lastTop != null) {
				onScreen.accept(lastTop);
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != lastDialog && dialog != null && dialog.isShowing()) {
			lastDialog = dialog;
			onScreen.accept(dialog);
		}
	}

	/** The front task's top activity: the app's top screen, or the launcher's while the app is away. */
	private void updateTasks() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = inBackground || stack.isEmpty() ? new ComponentName("android", "Launcher")
				: top().getComponentName();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/**
	 * Robolectric records a bind as a start: what an activity's own lifecycle records is a bind,
	 * which creates the service if it is not running, and starts nothing.
	 */
	private void takeServiceStarts(boolean binds) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (!binds) {
				serviceStarts.add(intent);
			} else if (service == null) {
				createService(intent);
			}
		}
	}

	private void createService(Intent intent) {
		service = Robolectric.buildService(HaBluetoothService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, HaBluetoothService.class), service.get().onBind(intent));
	}

	private ActivityController<? extends Activity> topController() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	public Activity top() {
		return stack.isEmpty() ? null : topController().get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T find(Class<T> type) {
		for (ActivityController<? extends Activity> c : stack) {
			if (type.isInstance(c.get())) {
				return (T) c.get();
			}
		}
		return null;
	}

	/** The user leaves the app for the launcher. */
	public void leaveApp() {
		inBackground = true;
		stop(topController());
		settle();
	}

	/** The user brings the app back. */
	public void returnToApp() {
		inBackground = false;
		show(topController());
		settle();
	}

	/** Switches Bluetooth on or off and broadcasts the change, as the system does. */
	public void switchBluetooth(boolean on) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
		settle();
	}

	/** The system answers a request that an activity made for a result, such as the enable request. */
	public void answer(String action, int resultCode) {
		for (Intent intent : external) {
			if (action.equals(intent.getAction())) {
				// The result goes to whatever activity is on top, always with null data, whereas
				// Android returns it to the activity that asked.
				shadowOf(top()).receiveResult(intent, resultCode, null);
				external.remove(intent);
				settle();
				return;
			}
		}
		throw new IllegalStateException("nothing asked for " + action);
	}

	/** Ends every activity and the service, as the end of the process does. */
	public void shutdown() {
		while (!stack.isEmpty()) {
			for (ActivityController<? extends Activity> c : stack) {
				// Each activity runs through pause, stop and destroy here, whereas Android, when
				// it kills a process, calls none of them.
				c.get().finish();
			}
			settle();
		}
		if (service != null) {
			service.destroy();
			service = null;
		}
		HaHomeActivity.isHomeActivityRunning = false;
	}

	private void start(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null || !app.getPackageName().equals(component.getPackageName())) {
			external.add(intent);
			return;
		}
		ActivityController<? extends Activity> below = topController();
		ActivityController<? extends Activity> c = null;
		// Of the launch rules only these two flags are read: Android also honours flags such as
		// FLAG_ACTIVITY_CLEAR_TOP and the manifest's launchMode.
		boolean reorder = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		for (ActivityController<? extends Activity> x : stack) {
			if ((reorder || singleTop && x == below) && !x.get().isFinishing()
					&& x.get().getClass().getName().equals(component.getClassName())) {
				c = x;
			}
		}
		if (below != null) {
			pause(below);
		}
		if (c == null) {
			try {
				c = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			stack.add(c);
			takeServiceStarts(false);
			c.setup();
			// A startService made during onCreate, onStart or onResume is taken as a bind: it can
			// create the service but never reaches onStartCommand, unlike Android.
			takeServiceStarts(true);
		} else {
			stack.remove(c);
			stack.add(c);
			c.newIntent(intent);
			show(c);
		}
		// A screen shown as a dialog leaves the one below it visible.
		if (below != null && below != c && !c.get().getWindow().isFloating()) {
			stop(below);
		}
	}

	private static boolean is(ActivityController<? extends Activity> c, String state) {
		return ReflectionHelpers.getField(c.get(), state);
	}

	private static void pause(ActivityController<? extends Activity> c) {
		if (is(c, "mResumed")) {
			c.pause();
		}
	}

	private static void stop(ActivityController<? extends Activity> c) {
		pause(c);
		if (!is(c, "mStopped")) {
			c.stop();
		}
	}

	private void show(ActivityController<? extends Activity> c) {
		takeServiceStarts(false);
		if (is(c, "mStopped")) {
			c.restart();
		}
		c.resume();
		takeServiceStarts(true);
	}

	private void finish(ActivityController<? extends Activity> c) {
		boolean wasTop = c == topController();
		stack.remove(c);
		pause(c);
		if (wasTop && !stack.isEmpty() && !inBackground) {
			show(topController());
		}
		stop(c);
		c.destroy();
	}
}
