/*
 * Start screen that gets Bluetooth turned on and starts HaBluetoothService to search. Other
 * screens and the service reach it through the static mHandler and mContext, both reset in each
 * onCreate, so they point to the newest instance. onStart reads one-shot intent extras to decide
 * whether to search and which error dialog to show, and overwrites them so a later onStart does
 * not repeat them. The progress bar's visibility doubles as the "search under way" flag shared by
 * the handler, the body tap and onActivityResult.
 */
package com.oppo.ha1control;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oppo.ha1control.bluetooth.HaBluetoothService;
import com.oppo.ha1control.util.HaAlertDialog;

/**
 * 该Activity用于实现蓝牙功能，介绍页
 */
public class HaLoginActivity extends Activity{
	// Debugging
	private static final String TAG = "LoginActivity";
	private static final boolean D = false;

	// Message types
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	
	/**
	 * Several of these codes also serve as values of the notify_connection_lost extra read in
	 * onStart, where 14, 15 and 18 each pick a dialog.
	 */
	public static final int MESSAGE_NOT_SUPPORT = 11;
	public static final int MESSAGE_NOT_ENABLE = 12;
	public static final int MESSAGE_NOT_BONDED = 13;
	public static final int MESSAGE_CONNECT_ERROR = 14;
	
	public static final int MESSAGE_CONNECTION_LOST = 15;
	public static final int MESSAGE_EXIT =16;
	public static final int MESSAGE_CHECK_BLUETOOTH = 17;
	public static final int MESSAGE_POWER_OFF = 18;
	public static final int MESSAGE_START_SEARCHING = 19;

	// Key names
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	private static final int REQUEST_ENABLE_BT = 1;

	// Layout Views
	private ProgressBar mProgressBar;
	private ImageButton mImageButton;
	private TextView mTextView;

	// Bluetooth
	private BluetoothAdapter mBluetooth = null;

	/**
	 * Tells onStart that this start follows a fresh onCreate, which forces a search attempt.
	 * onStart clears it, so returning from another screen does not search again.
	 */
	private boolean isOnCreateCalled = false;
	private boolean isTouchBodyLocked = false;
	/**
	 * Static so other classes can reach the latest instance; each onCreate overwrites it, as it
	 * does mHandler.
	 */
	public static Context mContext;
	
	public static LoginActivityMsgHandler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		HaApplication.getInstance().addActivity(this);
		mContext = this;
		
		// The handler must exist before another screen posts to it; the guide's delayed search
		// request depends on this.
		mHandler = new LoginActivityMsgHandler();
		
		// Get local Bluetooth adapter
		mBluetooth = BluetoothAdapter.getDefaultAdapter();
		IntentFilter btFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// this instance.
		this.registerReceiver(mReceiver,btFilter);
		setupViews();
		isOnCreateCalled = true;
	}
	
	public static Context getContext() {
		return mContext;
	}
	
	/**
	 * 当收到BluetoothAdapter.ACTION_STATE_CHANGED意图时，执行的操作。
	 */
	private final  BroadcastReceiver mReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent){			
		// The receiver reads the adapter's current state, not the broadcast's extras. When
		// Bluetooth goes off, the connection-lost dialog is shown at most once while
		// isConnectionLostDialogShown stays true.
		int actualState = mBluetooth.getState();
		if(actualState == BluetoothAdapter.STATE_OFF && HaApplication.isConnectionLostDialogShown == false){
			HaAlertDialog.getInstance(HaLoginActivity.this).creatDialog(HaAlertDialog.DIALOG_CONNECTION_LOST);
			HaApplication.isConnectionLostDialogShown = true;
		}
	}
};
	
	public class LoginActivityMsgHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Stops the progress indicator, then opens the system Bluetooth settings screen.
			case MESSAGE_CHECK_BLUETOOTH:
				if (mProgressBar.getVisibility() == View.VISIBLE) {
					mProgressBar.setVisibility(View.INVISIBLE);
				}
				Intent intentOpenBluetoothSettings = new Intent();
				intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);           
		        startActivity(intentOpenBluetoothSettings);    
				break;
			// HaDeviceListActivity sends this when it closes without a device chosen; here it only
			// stops the progress indicator.
			case MESSAGE_CONNECT_ERROR:
				mProgressBar.setVisibility(View.INVISIBLE);
				break;
			case MESSAGE_NOT_BONDED:
			case MESSAGE_NOT_ENABLE:
			case MESSAGE_NOT_SUPPORT:
				if (mProgressBar.getVisibility() == View.VISIBLE) {
					mProgressBar.setVisibility(View.INVISIBLE);
				}
				break;
			// A search starts only if the progress bar is invisible, so a search already under way
			// is not started twice. With Bluetooth off, the user is asked to enable it instead,
			// and onActivityResult starts the search. Without an adapter nothing happens.
			case MESSAGE_START_SEARCHING:
				if (mBluetooth == null) {
					break;
				}
				if (mBluetooth.isEnabled()) {
					if (mProgressBar.getVisibility() == View.INVISIBLE) {
						mProgressBar.setVisibility(View.VISIBLE);
					    // The service starts 300 ms after the indicator appears, and that runnable
					    // is posted to this same handler.
					    mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								HaBluetoothService.startService(HaLoginActivity.this);
							}
						}, 300);
					}
				}else {
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				}
				break;

			default:
				break;
			}
		}
	}
	
	private void setupViews() {
		mImageButton = (ImageButton)findViewById(R.id.btn_help_login);	 
		mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
		mTextView = (TextView)findViewById(R.id.text_login_state);
		
		mImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HaLoginActivity.this,HaGuideActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onStart() {
		Log.i(TAG, "++++++ OnLoginActivityStart ++++++");
		super.onStart();

		Intent mIntent = getIntent();
		boolean searchingFlag = mIntent.getBooleanExtra("startWithoutSearching", false);
		// If BT is not on, request that it be enabled.
		boolean startFlag = mIntent.getBooleanExtra("startFlag", false);	
		// Each extra is overwritten after it is read, so a later onStart with the same intent does
		// not replay the start or the dialog, for example after returning from Bluetooth settings.
		mIntent.putExtra("startFlag", false);
		int connection_lost = mIntent.getIntExtra("notify_connection_lost", 0);
		mIntent.putExtra("notify_connection_lost", 0);
				
		// Example: a fresh launch with no extras gives startFlag true and connection_lost 0, so
		// the block below runs. An onStart after onStop gives startFlag false, and nothing happens
		// unless an error code was passed.
		if (isOnCreateCalled) {
			startFlag = true;
		}
		
		Log.i(TAG, "startFlag = " + String.valueOf(startFlag));
		Log.i(TAG, "connection_lost = " + String.valueOf(connection_lost));
		//根据标志量startFlag判断是否系统从新初始化
		if (connection_lost==0 & startFlag) {//蓝牙未连接，第一次开启应用时//

			// The early return also skips the error dialogs further down.
			if (mBluetooth == null) {//若设备硬件无蓝牙，则提示
				HaAlertDialog.getInstance(HaLoginActivity.this).creatDialog(HaAlertDialog.DIALOG_NOT_SUPPORT);
				return;
			}else {
				if (!searchingFlag) {
					
					if (!mBluetooth.isEnabled()) {
						Log.d(TAG, "ACTION_REQUEST_ENABLE 1");
						Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						// Cleared before returning so the onStart that follows the enable dialog
						// does not request again; onActivityResult starts the search instead.
						isOnCreateCalled = false;
						startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
						return;
					}
					if (!searchingFlag) {
						mProgressBar.setVisibility(View.VISIBLE);
					    // This delayed start goes through a new main-thread Handler rather than
					    // mHandler.
					    new Handler().postDelayed(new Runnable() {
					    	
							@Override
							public void run() {
								HaBluetoothService.startService(HaLoginActivity.this); 
							}
						}, 1000);
					}
				}
			}
		}
		// These dialogs do not depend on startFlag. Static flags limit the connection-lost and
		// connect-error dialogs to one showing each until something clears those flags, while the
		// power-off dialog shows every time.
		if (connection_lost == HaLoginActivity.MESSAGE_CONNECTION_LOST) {
			if (HaApplication.isConnectionLostDialogShown == false) {
				HaAlertDialog.getInstance(HaLoginActivity.this).creatDialog(HaAlertDialog.DIALOG_CONNECTION_LOST);	
				HaApplication.isConnectionLostDialogShown = true;
			}
		}else if (connection_lost == HaLoginActivity.MESSAGE_CONNECT_ERROR) {
			if (HaAlertDialog.isAlertErrorShown == false) {
				HaAlertDialog.getInstance(HaLoginActivity.this).creatDialog(HaAlertDialog.DIALOG_CONNECT_ERROR);
				HaAlertDialog.isAlertErrorShown = true;
			}		
		}else if (connection_lost == HaLoginActivity.MESSAGE_POWER_OFF) {
			HaAlertDialog.getInstance(HaLoginActivity.this).creatDialog(HaAlertDialog.DIALOG_POWER_OFF);
		}	
		isOnCreateCalled = false;		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Posts the Bluetooth-not-enabled dialog after 2000 ms; it does not call finish.
	 */
	private void finishLoginActivity() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				HaAlertDialog.getInstance(HaLoginActivity.this).creatDialog(HaAlertDialog.DIALOG_NOT_ENABLE);		
			}
		}, 2000);
	}
	
	public void startHomeActivity(){
    	Intent intent = new Intent(this,HaHomeActivity.class);
    	startActivity(intent);
    }
	
	public void startGuideActivity(){
		Intent intent = new Intent(this,HaGuideActivity.class);
		startActivity(intent);
	}
	
	public void onBodyLayoutClick(View view) {		
		// isTouchBodyLocked stops repeated taps from stacking enable requests. onActivityResult
		// clears it. Without an adapter a tap does nothing.
		if (!isTouchBodyLocked && mBluetooth != null) {
			if(mBluetooth.isEnabled()){
				//连接断开提示未显示且不在搜索耳机的时候，点击有效
				if (HaApplication.isConnectionLostDialogShown == false && mProgressBar.getVisibility() == View.INVISIBLE) {
					mProgressBar.setVisibility(View.VISIBLE);
					Log.d(TAG, "HaBluetoothService.startService(HaLoginActivity.this)");
					HaBluetoothService.startService(HaLoginActivity.this);
				}
			}else {
				Log.d(TAG, "ACTION_REQUEST_ENABLE 2");
				isTouchBodyLocked = true;
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
		}			
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			isTouchBodyLocked = false;
			// Any other result starts nothing and leaves the progress bar as it was; the tap lock
			// is cleared either way.
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so start searching
				mProgressBar.setVisibility(View.VISIBLE);
				HaBluetoothService.startService(HaLoginActivity.this);
			}
		}				
	} 

	@Override
	public void onBackPressed() {
		// Back shows the exit dialog instead of closing the activity.
		HaAlertDialog.getInstance(HaLoginActivity.this).creatDialog(HaAlertDialog.DIALOG_EXIT);	
	}
}
