/*
 * Builds and shows the app's alert dialogs, one per DIALOG_ code, and routes each button press
 * back to the rest of the app. Callers get the shared instance from getInstance, which also stores
 * the Context, and then call creatDialog. creatDialog inflates alert_dialog_view with that stored
 * Context and shows a fresh AlertDialog from a Builder, not the shared instance itself. Most
 * buttons dismiss the dialog and post a MESSAGE_ code to HaLoginActivity.mHandler, while the exit
 * and power-off buttons call HaApplication exit instead. Several buttons also reset static flags
 * held in HaHomeActivity, HaApplication, HaBluetoothService and this class.
 */
package com.oppo.ha1control.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.oppo.ha1control.HaApplication;
import com.oppo.ha1control.HaHomeActivity;
import com.oppo.ha1control.HaLoginActivity;
import com.oppo.ha1control.R;
import com.oppo.ha1control.bluetooth.HaBluetoothService;

public class HaAlertDialog extends AlertDialog {

	/**
	 * Shared instance created lazily by getInstance. mContext is static too and is overwritten on
	 * every getInstance call, so creatDialog always uses the Context from the most recent call.
	 */
	private static HaAlertDialog mHaAlertDialog;
	private static Context mContext;

	private static final String TAG = "HaAlertDialog";
	private static final boolean D = false;
	/**
	 * Public static flag that other code can read and write. Here it is only cleared, when the OK
	 * button of the connect-error dialog is pressed.
	 */
	public static boolean isAlertErrorShown = false;

	public HaAlertDialog(Context context, int type) {
		super(context);
	}

	public HaAlertDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Codes accepted by creatDialog. Any other value takes the default branch, which adds no view
	 * and no button.
	 */
	public static final int DIALOG_NOT_SUPPORT = 0;
	public static final int DIALOG_NOT_ENABLE = 1;
	public static final int DIALOG_NOT_BONDED = 2;
	public static final int DIALOG_CONNECT_ERROR = 3;
	public static final int DIALOG_CONNECTION_LOST = 4;
	public static final int DIALOG_EXIT = 5;
	public static final int DIALOG_MOUNT_ERR = 6;
	public static final int DIALOG_POWER_OFF = 7;

	/**
	 * Synchronized so two threads cannot both see null and create two instances. The Context is
	 * replaced even when the instance already exists: calling with a login activity and then with
	 * a home activity makes later dialogs inflate with the home activity's Context.
	 */
	public static synchronized HaAlertDialog getInstance(Context mContext) {
		if (null == mHaAlertDialog) {
			mHaAlertDialog = new HaAlertDialog(mContext);
		}
		HaAlertDialog.mContext = mContext;
		return mHaAlertDialog;
	}

	/**
	 * Each call builds a new AlertDialog, so two calls show two stacked dialogs. The title, slash
	 * and text views of alert_dialog_view are filled per case, and the dialog is created and shown
	 * only after the switch.
	 */
	public void creatDialog(int action) {
		Builder builder = new Builder(mContext);
		// Neither the back key nor a touch outside closes the dialog, so every dialog here is
		// closed only through its buttons.
		builder.setCancelable(false);
		View mView = LayoutInflater.from(mContext).inflate(
				R.layout.alert_dialog_view, null);
		TextView mtitle = (TextView) mView.findViewById(R.id.dialog_title);
		TextView mtext = (TextView) mView.findViewById(R.id.dialog_text);
		View mSlash = mView.findViewById(R.id.dialog_slash);

		TextView title = new TextView(mContext);
		title.setText("Hello");
		title.setTextColor(Color.BLUE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(0, 5, 0, 5);

		// Cases that show a title make both mtitle and mSlash visible. The not-bonded case hides
		// both and shows only its content text.
		switch (action) {
		case DIALOG_NOT_SUPPORT:
			builder.setView(mView);
			mtitle.setVisibility(View.VISIBLE);
			mSlash.setVisibility(View.VISIBLE);
			mtitle.setText(R.string.dialog_not_support_title);
			mtext.setText(R.string.dialog_not_support_content);
			builder.setPositiveButton(R.string.dialog_ok_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// Each outcome sends its own MESSAGE_ code to the login handler.
							HaLoginActivity.mHandler.sendMessage
							(HaLoginActivity.mHandler.obtainMessage(HaLoginActivity.MESSAGE_NOT_SUPPORT));
						}
					});
			break;
		case DIALOG_NOT_ENABLE:
			builder.setView(mView);
			mtitle.setVisibility(View.VISIBLE);
			mSlash.setVisibility(View.VISIBLE);
			mtitle.setText(R.string.dialog_not_enable_title);
			mtext.setText(R.string.dialog_not_enable_contnet);
			builder.setPositiveButton(R.string.dialog_ok_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							HaLoginActivity.mHandler.sendMessage
							(HaLoginActivity.mHandler.obtainMessage(HaLoginActivity.MESSAGE_NOT_ENABLE));
						}
					});
			break;
		case DIALOG_NOT_BONDED:
			// not yet bonded
			builder.setView(mView);
			mtitle.setVisibility(View.GONE);
			mSlash.setVisibility(View.GONE);

			mtext.setText(R.string.dialog_not_bonded_contnet);

			builder.setPositiveButton(R.string.dialog_ok_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// The Bluetooth service is stopped before MESSAGE_NOT_BONDED is sent,
							// so the service is already stopped when that message arrives.
							HaBluetoothService
									.stopService(HaLoginActivity.getContext());
							HaLoginActivity.mHandler.sendMessage
							(HaLoginActivity.mHandler.obtainMessage(HaLoginActivity.MESSAGE_NOT_BONDED));
						}
					});

			// The neutral button asks the login activity to re-check Bluetooth. The send is
			// wrapped in try, so a failure there is swallowed and the dialog, already dismissed,
			// stays closed.
			builder.setNeutralButton(R.string.dialog_check_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// The power and connection-lost flags are cleared before
							// MESSAGE_CHECK_BLUETOOTH is sent, so both read false when the check runs.
							HaHomeActivity.isPowerClicked = false;
							HaApplication.isConnectionLostDialogShown = false;
							try
							{
								HaLoginActivity.mHandler.sendMessage
								(HaLoginActivity.mHandler.obtainMessage(HaLoginActivity.MESSAGE_CHECK_BLUETOOTH));
							}
							catch (Exception e)
							{}
						}
					});
			break;
		case DIALOG_CONNECT_ERROR:
			builder.setView(mView);
			mtitle.setVisibility(View.VISIBLE);
			mSlash.setVisibility(View.VISIBLE);
			mtitle.setText(R.string.dialog_connect_error_title);
			mtext.setText(R.string.dialog_connect_error_contnet);
			builder.setPositiveButton(R.string.dialog_ok_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// Cleared before the message is sent, so the flag already reads false
							// when MESSAGE_CONNECT_ERROR is handled.
							isAlertErrorShown = false;
							HaLoginActivity.mHandler.sendMessage
							(HaLoginActivity.mHandler.obtainMessage(HaLoginActivity.MESSAGE_CONNECT_ERROR));
						}
					});
			break;
		case DIALOG_CONNECTION_LOST:
			Log.d(TAG, "DIALOG_CONNECTION_LOST");
			builder.setView(mView);
			mtitle.setVisibility(View.VISIBLE);
			mSlash.setVisibility(View.VISIBLE);
			mtitle.setText(R.string.dialog_connection_lost_title);
			mtext.setText(R.string.dialog_connection_lost_contnet);
			builder.setPositiveButton(R.string.dialog_ok_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// The dialog is dismissed at once, but the three flags are reset 500
							// ms later by a Handler created on the thread running this click.
							// During that half second the flags keep whatever values they had.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									HaHomeActivity.isPowerClicked = false;
									HaApplication.isConnectionLostDialogShown = false;
									HaBluetoothService.isLostConncetionWhenStop = false;
								}
							}, 500);
							dialog.dismiss();
						}
					});
			break;
		case DIALOG_EXIT:
			builder.setView(mView);
			mtitle.setVisibility(View.VISIBLE);
			mSlash.setVisibility(View.VISIBLE);
			mtitle.setText(R.string.dialog_exit_title);
			mtext.setText(R.string.dialog_exit_content);
			// Yes ends the app through HaApplication, and the No button below only closes the
			// dialog.
			builder.setPositiveButton(R.string.dialog_yes_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							HaApplication.getInstance().exit();
						}
					});
			builder.setNegativeButton(R.string.dialog_no_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			break;
		case DIALOG_MOUNT_ERR:
			// Its OK button closes it, as the dialog cannot be cancelled otherwise.
			builder.setPositiveButton(R.string.dialog_ok_button, null);
			break;

		case DIALOG_POWER_OFF:
			builder.setView(mView);
			mtitle.setVisibility(View.VISIBLE);
			mSlash.setVisibility(View.VISIBLE);
			mtitle.setText(R.string.dialog_power_title);
			mtext.setText(R.string.dialog_power_content);
			builder.setPositiveButton(R.string.dialog_ok_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// The power-off dialog offers no other choice: OK always leads to
							// HaApplication exit.
							HaApplication.getInstance().exit();
						}
					});
			break;
		default:
			break;
		}

		// create and show run after the switch, so every code, including unknown ones, ends with a
		// dialog on screen.
		AlertDialog mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	/**
	 * This override, the spacing variant of setView and setOnDismissListener all pass their
	 * arguments to AlertDialog unchanged.
	 */
	@Override
	public void setCustomTitle(View customTitleView) {
		super.setCustomTitle(customTitleView);
	}

	@Override
	public void setView(View view) {
		// Only a TextView may be passed. It is centred horizontally before being set.
		TextView mtext = (TextView) view;
		mtext.setGravity(Gravity.CENTER_HORIZONTAL);
		super.setView(mtext);
	}

	@Override
	public void setView(View view, int viewSpacingLeft, int viewSpacingTop,
			int viewSpacingRight, int viewSpacingBottom) {
		super.setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight,
				viewSpacingBottom);
	}

	@Override
	public void setOnDismissListener(OnDismissListener listener) {
		super.setOnDismissListener(listener);
	}

}
