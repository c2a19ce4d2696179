/*
 * Keeps the Bluetooth link to the device and turns its replies into app state. onCreate asks for
 * the A2DP profile proxy, builds HaBluetoothConnect around mHandler, starts the heartbeat timer
 * and registers the receiver. Each start scans bonded devices. When one matches, it connects A2DP
 * through reflection, broadcasts the name and opens the data link. mHandler then reacts to events
 * from the link. A connect opens the home screen. Reads are joined into 6-byte frames for
 * HaProtocol. A failed connect shows a dialog, and a lost link stops the service. A 2000 ms
 * heartbeat polls volume and source, and reads reset it. Static flags such as isHeartStoped,
 * fgHeart and heartTimer are shared with the activities.
 */
package com.oppo.ha1control.bluetooth;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.oppo.ha1control.HaApplication;
import com.oppo.ha1control.HaDeviceListActivity;
import com.oppo.ha1control.HaHomeActivity;
import com.oppo.ha1control.HaLoginActivity;
import com.oppo.ha1control.HaProtocol;
import com.oppo.ha1control.util.HaAlertDialog;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HaBluetoothService extends Service {
	/**
	 * Returned from onBind, so bound clients call getService and use this instance directly.
	 */
	public class HaBinder extends Binder {
		public HaBluetoothService getService() {
			return HaBluetoothService.this;
		}
	}

	/**
	 * Filled by directConnectA2dpDevice with the proxy's connected devices; null until that runs.
	 */
	public List<BluetoothDevice> list;

	private static final String TAG = "HaBluetoothService";
	private static final boolean D = false;
	public static boolean isDisconnectWhenStop = false;
	/**
	 * Set when a lost connection is handled while another app's task is on top, just before
	 * stopSelf.
	 */
	public static boolean isLostConncetionWhenStop = false;

	protected static final int DISCOVERY_REQUEST = 1;
	/**
	 * One receiver serves three actions, so it branches on the action string.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
				try {
					// Created inside onReceive, so it posts to the main thread. After 2000 ms it
					// rechecks the proxy's state for mA2DPDevice; a disconnect is only logged.
					Handler a2dpPause_handler = new Handler();
					a2dpPause_handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if ((mA2DPDevice != null)
									&& (mBluetoothProfile
											.getConnectionState(mA2DPDevice) == BluetoothA2dp.STATE_DISCONNECTED)) {
								Log.i(TAG, "BluetoothA2dp.STATE_DISCONNECTED");
							}
						}
					}, 2000);
				} catch (Exception e) {
				}
			} else if (intent.getAction().equals(
					BluetoothAdapter.ACTION_STATE_CHANGED)) {

				if ((mBluetooth.getState() == BluetoothAdapter.STATE_OFF)
						|| (mBluetooth.getState() == BluetoothAdapter.STATE_DISCONNECTED)) {
					Log.d(TAG, "BluetoothAdapter.STATE_DISCONNECTED");

					try {
						// Marks the drop as expected, which keeps the MESSAGE_TOAST handler from
						// treating the following "Device connection was lost" as a loss.
						HaHomeActivity.isPowerClicked = true;

						Log.i(TAG, "ACTION_STATE_CHANGED_459");

						mHaBtConnect.stop();
						// With the device forgotten, a later MESSAGE_A2DP_PROXY_CHANGED has
						// nothing to reconnect.
						mA2DPDevice = null;
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}
				}

			} else if (intent.getAction().equals(
					BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			}
		}
	};

	/**
	 * Set by startService from its caller and used for the dialogs and for finish on connect.
	 */
	private static HaLoginActivity mLoginActivity;


	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	/**
	 * startDiscoverBondedDevices needs a name equal to HA1; directConnectA2dpDevice accepts names
	 * containing HA1 or HA2.
	 */
	private static final String HA1 = "OPPO HA-1";
	private static final String HA2 = "BT";

	private String mConnectedDeviceName = null;

	Set<BluetoothDevice> bondedDevices = null;

	private BluetoothAdapter mBluetooth = null;

	/**
	 * Last device chosen for A2DP and the data link; set by a selection, a scan or connectDevice,
	 * and cleared when the adapter turns off.
	 */
	public BluetoothDevice mA2DPDevice = null;

	public static boolean isServiceRunning = false;
	public HaBluetoothConnect mHaBtConnect = null;

	/**
	 * Bytes of an unfinished frame carried between MESSAGE_READ messages; static, so they persist
	 * across service instances.
	 */
	public static int mBufLength = 0;
	public static byte[] mJointBuf = new byte[20];

	/**
	 * what codes for mHandler, which is handed to HaBluetoothConnect; MESSAGE_DEVICE_SELECTED is
	 * handled by HaBTServiceMsgHandler or LooperThread instead.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_DEVICE_SELECTED = 6;
	public static final int MESSAGE_A2DP_PROXY_CHANGED = 7;

	/**
	 * Public and static so code outside the service can post MESSAGE_DEVICE_SELECTED; replaced on
	 * each onCreate.
	 */
	public static HaBTServiceMsgHandler mHandlerDevice;

	private HaBinder mHaBinder = new HaBinder();
	private HaProtocol haProtocol = new HaProtocol();

	/**
	 * mTimer is cancelled in onDestroy. mTimerTask is cancelled once both the volume and the
	 * source replies have been seen.
	 */
	public Timer mTimer = new Timer();
	public Timer mHeartTimer = new Timer();
	public HaTimerTask mTimerTask = new HaTimerTask();
	public HeartTimerTask mHeartTimerTask = new HeartTimerTask();

	public ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
	public Thread myThread = new Thread();

	public boolean isDeviceListEmpty = true;
	public boolean bA2dpConnected = false;
	/**
	 * Set from MESSAGE_READ when a parsed frame returns 1 or 2. HaTimerTask clears each one it
	 * finds set, so each round needs fresh replies.
	 */
	public boolean isGetVol = false;
	public boolean isGetSRC = false;

	@Override
	public IBinder onBind(Intent intent) {
		return mHaBinder;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		mBluetooth = BluetoothAdapter.getDefaultAdapter();
		// The proxy arrives asynchronously in profileListener, which posts
		// MESSAGE_A2DP_PROXY_CHANGED; until then a2dpConnect does nothing.
		mBluetooth.getProfileProxy(this, new profileListener(),
				BluetoothProfile.A2DP);


		mHaBtConnect = new HaBluetoothConnect(this, mHandler);
		HaApplication.getInstance().addService(this);

		// A cancelled TimerTask can never run again; the heartbeat started here is heartTimer's
		// 2000 ms schedule.
		if (mHeartTimerTask != null) {
			mHeartTimerTask.cancel();
		}

		heartTimer();

		mHandlerDevice = new HaBTServiceMsgHandler();

		// The same receiver is registered once per action, and the single unregisterReceiver in
		// onDestroy removes all three.
		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		this.registerReceiver(mReceiver, filter);

		IntentFilter filter1 = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		this.registerReceiver(mReceiver, filter1);


		IntentFilter filter3 = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED);
		this.registerReceiver(mReceiver, filter3);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d(TAG, "isBlueToothHeadsetConnected() = " + bA2dpConnected);
		// Each start command rescans bonded devices. START_NOT_STICKY keeps the system from
		// recreating the service after it is killed.
		startDiscoverBondedDevices();
		return START_NOT_STICKY;
	}

	/**
	 * Created with the service, so it runs on the main thread. It takes HaBluetoothConnect's
	 * events and the proxy notice.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_A2DP_PROXY_CHANGED:
				// A proxy that arrives after the scan connects the device that the scan found.
				try {
					if (mA2DPDevice != null) {
						a2dpConnect(mA2DPDevice);
					}
				} catch (Exception e) {
					Log.e(TAG, "a2dpConnect error:" + e.toString());
				}
				break;
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				case HaBluetoothConnect.STATE_CONNECTED:
					// On connect the home screen opens and the login screen closes. heartTimer
					// cancels any earlier timer before scheduling, so only one heartbeat runs.
					startHomeActivity();
					try {
						mLoginActivity.finish();
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}
					heartTimer();

					break;
				}
				break;
			case MESSAGE_WRITE:
				break;
			case MESSAGE_READ:
				// Any read proves the link is alive. fgHeart false resets heartTimer's miss count
				// on its next tick, and isHeartStoped false keeps the heartBeating check from
				// closing the link.
				fgHeart = false;
				isHeartStoped = false;
				int state = -1;
				int length = msg.arg1;
				byte[] readBuf = (byte[]) msg.obj;

				// A read of exactly 6 bytes with nothing pending is one whole frame and is parsed at
				// once.
				if (length == 6 && mBufLength == 0) {

					try {
						state = haProtocol.READ_MSG(readBuf);
					} catch (Exception e) {
						Log.e(TAG, "error:" + e.toString());
					}

				} else {

					// collect reads byte by byte until a whole 6-byte frame is available
					try {
						// A frame is six bytes ending in 10. So a read may hold the end of one
						// frame, whole frames and the start of the next; six bytes that do not end
						// in 10 lose their first byte, so a stray byte costs only itself.
						// mBufLength stays at most 6, inside the 20-byte mJointBuf.
						for (int i = 0; i < length; i++) {
							// Example: with four bytes pending and a read of three, the second
							// byte fills slot 5. If it is 10, the frame is parsed and the third
							// byte starts a new one with mBufLength 1. Otherwise the window slides
							// by one and the third byte becomes the new last byte to test.
							mJointBuf[mBufLength++] = readBuf[i];
							if (mBufLength == 6) {
								if (mJointBuf[5] == 10) {
									mBufLength = 0;
									byte[] b = new byte[6];
									System.arraycopy(mJointBuf, 0, b, 0, 6);
									// When one read completes several frames, state keeps only the
									// last result.
									state = haProtocol.READ_MSG(b);
								} else {
									mBufLength = 5;
									System.arraycopy(mJointBuf, 1, mJointBuf, 0, 5);
								}
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "error:" + e.toString());
					}
				}


				// State 1 marks the volume reply as seen and 2 the source reply; any other value
				// changes neither flag.
				if (state == 1) {
					isGetVol = true;
				} else if (state == 2) {
					isGetSRC = true;
				}

				// & on two booleans acts as a plain and. Once both replies are seen, the retry
				// task is cancelled and cannot run again.
				if (isGetVol & isGetSRC) {
					mTimerTask.cancel();
				}

				break;
			case MESSAGE_DEVICE_NAME:
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);

				break;
			case MESSAGE_TOAST:

				// The toast text picks the case. A connect failure shows the error dialog only
				// while isAlertErrorShown is false, then sets it; exceptions from the dialog are
				// dropped.
				if (msg.getData().getString(TOAST)
						.equals("Unable to connect device")) {
					try {
						if (!HaAlertDialog.isAlertErrorShown) {
							HaAlertDialog alertDialog = HaAlertDialog
									.getInstance(mLoginActivity);
							alertDialog.creatDialog(HaAlertDialog.DIALOG_CONNECT_ERROR);
							HaAlertDialog.isAlertErrorShown = true;
						}
					} catch (Exception e) {
					}

				}
				else if ((msg.getData().getString(TOAST).equals("Device connection was lost"))&&(!HaHomeActivity.isPowerClicked))
				{
					// Only a loss not caused by the adapter turning off reaches here. If this
					// app's task is on top, the home screen is told; otherwise
					// isLostConncetionWhenStop records it. Either way the service stops, but with
					// no task info nothing happens.
					final ActivityManager am = (ActivityManager) getApplicationContext()
							.getSystemService(Context.ACTIVITY_SERVICE);
					String packageName = getPackageName();
					List<ActivityManager.RunningTaskInfo> appTask = am.getRunningTasks(1);
					if (appTask != null && appTask.size() > 0) {
						if (appTask.get(0).topActivity.toString().contains(
								packageName)) {
							Log.i(TAG, "Device connection was lost_619");
							HaHomeActivity.mHandler.sendMessage(HaHomeActivity.mHandler.obtainMessage(HaHomeActivity.MESSAGE_CONNECTION_LOST));
							stopSelf();
						} else {
							isLostConncetionWhenStop = true;
							stopSelf();
						}
					}

				}

				break;
			}
		}
	};

	public static boolean isHeartStoped = false;

	public static void startService(Context c) {
		// The Context must be an HaLoginActivity, or the cast throws before the service starts.
		mLoginActivity = (HaLoginActivity) c;
		Intent iService = new Intent(c, HaBluetoothService.class);
		c.startService(iService);
	}

	public static void stopService(Context c) {
		Intent iService = new Intent(c, HaBluetoothService.class);
		c.stopService(iService);
	}

	/**
	 * Only devices whose name equals HA1 exactly count. With several matches the user picks from a
	 * list. With one, A2DP is connected, the name is broadcast and the data link is opened. With
	 * none, the not-bonded dialog is shown. Returns true only when a connection or a selection was started.
	 */
	public synchronized Boolean startDiscoverBondedDevices() {
		Log.i(TAG, "startDiscoverBondedDevices()");
		bondedDevices = mBluetooth.getBondedDevices();
		Set<BluetoothDevice> haBluetoothDevices = new HashSet<>();
		if (bondedDevices.size() > 0) {
			for (BluetoothDevice tmpDevice : bondedDevices) {
				if (HA1.equals(tmpDevice.getName())) {
					haBluetoothDevices.add(tmpDevice);
				}
			}
			if (haBluetoothDevices.size() > 1) {
				Intent it = new Intent(getApplicationContext(),
						HaDeviceListActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// A service has no task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				startActivity(it);
				return true;
			} else if (haBluetoothDevices.size() == 1) {
				BluetoothDevice haDevice = haBluetoothDevices.iterator().next();
				// a2dpConnect runs first. If it fails, the error is logged and the name broadcast
				// and data connect still go ahead.
				try {
					a2dpConnect(haDevice);
				} catch (Exception e) {
					Log.e(TAG, "a2dpConnect error:" + e.toString());
				}
				sendDeviceName(haDevice.getName());
				connectDevice(haDevice.getAddress(), true);
				return true;

			} else {
				Log.d(TAG, "<startDiscoverBondedDevices>HA-1 is not bonded");
				HaAlertDialog.getInstance(mLoginActivity).creatDialog(HaAlertDialog.DIALOG_NOT_BONDED);
				return false;
			}
		} else {
			Log.d(TAG,
					"<startDiscoverBondedDevices>No bonded devices found");
			HaAlertDialog.getInstance(mLoginActivity).creatDialog(HaAlertDialog.DIALOG_NOT_BONDED);
			return false;
		}
	}

	/**
	 * Picks the connected A2DP device whose name contains HA1 or HA2, the last one listed if
	 * several match, and connects it as a single-match scan does. If none matches, any earlier
	 * mA2DPDevice is still used.
	 */
	public synchronized void directConnectA2dpDevice() {
		Log.i(TAG, "directConnectA2dpDevice()");
		if (mBluetoothProfile != null) {
			try {
				list = mBluetoothProfile.getConnectedDevices();
				if (list.size() == 0) {
					Log.i(TAG, "isDeviceListEmpty = true");
				} else {
					for (BluetoothDevice device : list) {

						if (device.getName().contains(HA1)
								|| device.getName().contains(HA2))
						{
							mA2DPDevice = device;
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "error: directConnectA2dpDevice()");
			}
			if (mA2DPDevice != null) {
				try {
					a2dpConnect(mA2DPDevice);
				} catch (Exception e) {

				}
				sendDeviceName(mA2DPDevice.getName());
				connectDevice(mA2DPDevice.getAddress(), true);
			}

		}
	}

	/**
	 * True if either the A2DP or the headset profile is connected. An exception keeps the answer
	 * from the earlier check, which starts as false.
	 */
	public boolean isBlueToothHeadsetConnected() {
		boolean retval = false;
		try {
			if (mBluetooth.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothAdapter.STATE_CONNECTED) {
				retval = true;
			} else {
				retval = false;
			}
		} catch (Exception e) {

		}

		try {
			if (retval || mBluetooth
					.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothAdapter.STATE_CONNECTED) {
				retval = true;
			} else {
				retval = false;
			}
		} catch (Exception e) {

		}

		return retval;
	}

	/**
	 * onServiceConnected stores the proxy and posts to mHandler, so a device chosen before the
	 * proxy arrived gets its A2DP connect on the main thread. onServiceDisconnected only logs and
	 * keeps the old proxy.
	 */
	public class profileListener implements BluetoothProfile.ServiceListener {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {

			Log.i(TAG, "onServiceConnected()");
			mBluetoothProfile = proxy;
			mHandler.sendEmptyMessage(MESSAGE_A2DP_PROXY_CHANGED);
		}

		@Override
		public void onServiceDisconnected(int profile) {
			Log.i(TAG, "onServiceDisconnected()");
		}
	}

	public BluetoothProfile mBluetoothProfile = null;

	@Override
	public void onDestroy() {
		Log.d(TAG, "HaBluetoothService is destorying");
		if (mHaBtConnect != null)
			mHaBtConnect.stop();

		// Cancels every timer so no heartbeat or retry tick runs after destroy; it then
		// unregisters the receiver and releases the A2DP proxy.
		mTimer.cancel();
		mHeartTimer.cancel();
		mHeartTimerTask.cancel();
		if (heartTimer != null) {
			heartTimer.cancel();
		}
		unregisterReceiver(mReceiver);
		mBluetooth.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothProfile);
		super.onDestroy();

	}

	private void connectDevice(String address, boolean secure) {
		// secure is passed through to HaBluetoothConnect.connect, and the resolved device also
		// becomes mA2DPDevice.
		BluetoothDevice device = mBluetooth.getRemoteDevice(address);
		mA2DPDevice = device;
		mHaBtConnect.connect(device, secure);

	}

	public void sendDeviceName(String name) {
		Intent intent = new Intent("com.oppo.ha1control.DeviceName");
		intent.putExtra("name", name);
		// Sticky, so a receiver registered later still gets the last name.
		sendStickyBroadcast(intent);
	}

	private void sendMessage(String message) {
		// An empty string sends nothing; getBytes uses the platform default charset.
		if (message.length() > 0) {
			byte[] send = message.getBytes();
			sendMessage(send);
		}
	}

	private void sendMessage(byte[] message) {
		// only write while connected
		if (mHaBtConnect.getState() == HaBluetoothConnect.STATE_CONNECTED)
			mHaBtConnect.write(message);
	}

	public void startHomeActivity() {
		Intent i = new Intent(this, HaHomeActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * The TimerTask runs every 2000 ms on the timer's own thread. fgHeart works as an armed flag:
	 * a tick that finds it false re-arms it, and a read clears it.
	 */
	public void heartTimer() {
		if (heartTimer != null) {
			heartTimer.cancel();
		}
		Log.i(TAG, "heartTimer start");
		heartTimer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// Ticks do nothing unless the home screen is running, so misses are counted only
				// there.
				if (HaHomeActivity.isHomeActivityRunning) {
					Log.i(TAG, "heartTimer fgHeart " + fgHeart);
					// Example: after the last read, tick A re-arms fgHeart with heartNum 0, and
					// silent ticks B to E raise it to 1, 2, 3 and 4. At 4 the link stops, about 8
					// s after tick A.
					if (fgHeart) {
						heartNum++;

						Log.i(TAG, "heartTimer no msg return. times " + heartNum);
						sendMessage(HaProtocol.GET_AUD_SRC);
					} else {
						heartNum = 0;
						fgHeart = true;
						Log.i(TAG, "heartTimer no msg return. times 0");
					}

					if (heartNum > 3) {
						Log.i(TAG, "heartTimer time up ,goto stop ");
						mHaBtConnect.stop();


						heartNum = 0;
					} else {
						Log.i(TAG, "send msg " + heartNum);
						// The flag flips on each send, so successive ticks ask for volume and
						// source in turn. It is static and shared.
						if (alternateSendFlag) {
							sendMessage(HaProtocol.GET_VOL);
							alternateSendFlag = !alternateSendFlag;
						} else {
							sendMessage(HaProtocol.GET_AUD_SRC);
							alternateSendFlag = !alternateSendFlag;
						}
					}

				}
			}
		};
		heartTimer.schedule(task, 0, 2000);
	}

	/**
	 * Chains posts on mHandler. GET_AUD_SRC is sent at 600 ms, GET_VOL at 1200 ms and GET_AUD_SRC
	 * at 1800 ms, and the liveness check runs at 2600 ms.
	 */
	private void heartBeating() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendMessage(HaProtocol.GET_AUD_SRC);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendMessage(HaProtocol.GET_VOL);
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								sendMessage(HaProtocol.GET_AUD_SRC);
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// isHeartStoped is set by HeartTimerTask and cleared by
										// any read, so the link stops only if no reply came before
										// the check.
										if (isHeartStoped & HaHomeActivity.isHomeActivityRunning) {
											Log.e(TAG, "HeartStoped_468");
											mHaBtConnect.stop();
										}
									}
								}, 800);
							}
						}, 600);
					}
				}, 600);
			}
		}, 600);
	}

	/**
	 * Same sequence as heartBeating, but it sleeps on the calling thread for 2600 ms in all and
	 * sends from pool threads. In the final check, if this app's task is on top, the link stops
	 * only while the home screen runs; otherwise isHeartStoped alone is enough.
	 */
	private void heartBeatingThreadPool() {
		try {
			Thread.sleep(600);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				sendMessage(HaProtocol.GET_AUD_SRC);
			}
		});
		try {
			Thread.sleep(600);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				sendMessage(HaProtocol.GET_VOL);
			}
		});
		try {
			Thread.sleep(600);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				sendMessage(HaProtocol.GET_AUD_SRC);
			}
		});
		try {
			Thread.sleep(800);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				ActivityManager am = (ActivityManager) getApplicationContext()
						.getSystemService(Context.ACTIVITY_SERVICE);
				String packageName = getPackageName();
				List<ActivityManager.RunningTaskInfo> appTask = am.getRunningTasks(1);
				if (appTask != null && appTask.size() > 0) {
					if (appTask.get(0).topActivity.toString().contains(
							packageName)) {
						if (isHeartStoped & HaHomeActivity.isHomeActivityRunning) {
							Log.e(TAG, "HeartStoped_473");
							try {
								mHaBtConnect.stop();
							} catch (Exception e1) {
								Log.e(TAG, e1.toString());
							}
						}
					} else if (isHeartStoped) {
						Log.e(TAG, "HeartStoped_484");
						try {
							mHaBtConnect.stop();
						} catch (Exception e1) {
							Log.e(TAG, e1.toString());
						}
					}
				}
			}
		});
	}

	/**
	 * Same sequence and check as heartBeatingThreadPool, but it sleeps and sends on the calling
	 * thread. An interrupt skips only the current step.
	 */
	private void heartBeatingThread() {
		try {
			System.out.println("heartBeatingThread .....current thread  id :" + Thread.currentThread().getId());
			Thread.sleep(600);
			sendMessage(HaProtocol.GET_AUD_SRC);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			Thread.sleep(600);
			sendMessage(HaProtocol.GET_VOL);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			Thread.sleep(600);
			sendMessage(HaProtocol.GET_AUD_SRC);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			Thread.sleep(800);
			ActivityManager am = (ActivityManager) getApplicationContext()
					.getSystemService(Context.ACTIVITY_SERVICE);
			String packageName = getPackageName();
			List<ActivityManager.RunningTaskInfo> appTask = am.getRunningTasks(1);
			if (appTask != null && appTask.size() > 0) {
				if (appTask.get(0).topActivity.toString().contains(
						packageName)) {
					if (isHeartStoped & HaHomeActivity.isHomeActivityRunning) {
						Log.e(TAG, "HeartStoped_473");
						try {
							mHaBtConnect.stop();
						} catch (Exception e1) {
							Log.e(TAG, e1.toString());
						}
					}
				} else if (isHeartStoped) {
					Log.e(TAG, "HeartStoped_484");
					try {
						mHaBtConnect.stop();
					} catch (Exception e1) {
						Log.e(TAG, e1.toString());
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * fgHeart, heartTimer and alternateSendFlag are static, so they outlive one service instance;
	 * heartNum belongs to each instance.
	 */
	public static Boolean fgHeart = true;
	public static Timer heartTimer;
	int heartNum = 0;
	public static LooperThread loopThread = null;



	static boolean alternateSendFlag = true;

	/**
	 * Runs on the Timer thread, so Looper.prepare comes before new Handler(). A missing volume
	 * reply posts GET_VOL at 80 ms and 280 ms later; a missing source reply posts GET_AUD_SRC at
	 * 180 ms and 380 ms later.
	 */
	class HaTimerTask extends TimerTask {

		public void run() {

			Looper.prepare();
			Log.d(TAG, "1500ms is up");
			if (!isGetVol) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						sendMessage(HaProtocol.GET_VOL);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								sendMessage(HaProtocol.GET_VOL);
							}
						}, 280);

					}
				}, 80);

			} else {
				isGetVol = false;
			}

			if (!isGetSRC) {

				new Handler().postDelayed(new Runnable() {
					public void run() {
						sendMessage(HaProtocol.GET_AUD_SRC);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								sendMessage(HaProtocol.GET_AUD_SRC);
							}
						}, 380);

					}
				}, 180);
			} else {
				isGetSRC = false;
			}
		}

	}

	/**
	 * Sets isHeartStoped before sending, so only a reply that arrives afterward clears it before
	 * heartBeating's check. mmTimerHandler binds to the looper of the thread that builds the task.
	 */
	class HeartTimerTask extends TimerTask {

		public Handler mmTimerHandler = new Handler();

		@Override
		public void run() {
			Log.d(TAG, "Heart is beating...");
			isHeartStoped = true;
			try {
				sendMessage(HaProtocol.GET_VOL);
				heartBeating();
			} catch (Exception e) {
				Log.e(TAG, "heartBeating is error:" + e.toString());
			}
		}

	}

	/**
	 * SELECT_DEVICE_ADDRESS must hold a valid address; getRemoteDevice rejects anything else. The
	 * name defaults to HA1.
	 */
	public class HaBTServiceMsgHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Other what codes are ignored. The steps match the single-device scan: A2DP connect,
			// name broadcast, then the data link.
			switch (msg.what) {
			case MESSAGE_DEVICE_SELECTED: {
				Bundle bundle = msg.getData();
				String address = bundle.getString("SELECT_DEVICE_ADDRESS", null);
				String deviceName = bundle.getString("SELECT_DEVICE_NAME",
						HA1);
				mA2DPDevice = mBluetooth.getRemoteDevice(address);

				try {
					a2dpConnect(mA2DPDevice);
				} catch (Exception e) {
					Log.e(TAG, "a2dpConnect error:" + e.toString());
				}
				sendDeviceName(deviceName);
				connectDevice(address, true);
				break;
			}
			}
		}
	}

	public class LooperThread extends Thread {

		/**
		 * Null until run has prepared the looper, so senders must wait for the thread to reach
		 * that point.
		 */
		public Handler mHandler;

		@Override
		public void run() {
			// Handles MESSAGE_DEVICE_SELECTED like HaBTServiceMsgHandler, but on this thread, for
			// as long as its looper runs.
			Looper.prepare();
			mHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MESSAGE_DEVICE_SELECTED: {
						Bundle bundle = msg.getData();
						String address = bundle.getString("SELECT_DEVICE_ADDRESS", null);
						String deviceName = bundle.getString("SELECT_DEVICE_NAME",
								HA1);
						mA2DPDevice = mBluetooth.getRemoteDevice(address);

						try {
							a2dpConnect(mA2DPDevice);
						} catch (Exception e) {
							Log.e(TAG, "a2dpConnect error:" + e.toString());
						}
						sendDeviceName(deviceName);
						connectDevice(address, true);
						break;
					}
					}

				}

			};
			Looper.loop();
		}

	}

	/**
	 * Nothing happens unless isSDKVersionOver17 is set and the A2DP proxy is connected; until it
	 * is, MESSAGE_A2DP_PROXY_CHANGED connects mA2DPDevice once it arrives. connect(BluetoothDevice)
	 * is reached through reflection, and its failures are logged, not thrown.
	 */
	public void a2dpConnect(BluetoothDevice device) {
		if (HaApplication.isSDKVersionOver17 && mBluetoothProfile != null) {
			// The cast holds because A2DP is the only profile whose proxy is requested.
			BluetoothA2dp a2dp = (BluetoothA2dp) mBluetoothProfile;
			a2dp.isA2dpPlaying(device);

			Class<? extends BluetoothA2dp> clazz = a2dp.getClass();

			Method m2;
			try {
				Log.i(TAG, "use reflect to connect a2dp");
				// getMethod looks up a public connect(BluetoothDevice) on the runtime class. A
				// missing method and a failed invoke both end in the catch.
				m2 = clazz.getMethod("connect", BluetoothDevice.class);
				m2.invoke(a2dp, device);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "error:" + e.toString());
			}
		}
	}
}
