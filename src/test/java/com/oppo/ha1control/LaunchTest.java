/*
 * Covers the screens from start to the first search. A first run, with no saved count, shows the
 * splash until between 1.1 and 1.3 s, then login with the guide over it and no search; a later run
 * goes straight to a login that searches. Further tests check the logo size by screen, the device
 * flags by model and release, guide paging, missing or disabled Bluetooth, the exit dialog and the
 * layout of every dialog type.
 */
package com.oppo.ha1control;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.oppo.ha1control.util.HaAlertDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1 to 3: the splash, the guide and login. */
public class LaunchTest extends AppTestBase {

	@Test
	public void firstRunShowsSplashThenLoginWithGuideOnTopWithoutSearching() throws Exception {
		host.launch();
		assertTrue(host.top() instanceof HaDefaultStartActivity);
		// On a phone the logo is 128 dp wide, so its width in pixels is 128 times the density,
		// allowing half a pixel for rounding.
		assertEquals(128 * host.app.getResources().getDisplayMetrics().density,
				host.top().findViewById(R.id.starter_logo).getLayoutParams().width, 0.5);
		assertTrue(HaApplication.isSDKVersionOver17);
		assertTrue(HaApplication.isStatusBarShown);

		host.run(1100);
		// The splash is still showing at 1100 ms, and the guide is on top by 1300 ms.
		assertTrue(host.top() instanceof HaDefaultStartActivity);
		host.run(200);
		assertTrue(host.top() instanceof HaGuideActivity);
		// Login lies under the guide, so two screens are open.
		assertEquals(2, host.stack.size());
		assertEquals(View.INVISIBLE, progress());
		host.run(1500);
		// No service is bound because a first run does not search.
		assertNull(host.service);
	}

	@Test
	public void splashLeftBeforeItsDelayOpensLoginOnceOnlyAfterItIsBack() throws Exception {
		host.launch();
		// Leaving at 600 ms and coming back delays login: it is still absent 1000 ms later,
		// appears once 1500 ms more pass, and opens only once, as the stack holds two screens.
		host.run(600);
		host.leaveApp();
		host.returnToApp();
		host.run(1000);
		assertTrue(host.top() instanceof HaDefaultStartActivity);
		host.run(1500);
		assertEquals(2, host.stack.size());
		assertTrue(host.top() instanceof HaGuideActivity);
	}

	@Test
	public void laterRunOpensLoginWhichSearchesAtOnce() throws Exception {
		launchAgain();
		host.run(1300);
		assertTrue(host.top() instanceof HaLoginActivity);
		assertEquals(1, host.stack.size());
		assertEquals(View.VISIBLE, progress());
		host.run(1000);
		assertNotNull(host.service);
	}

	/** A screen of exactly 6.8 inches (512 x 960 px at 160 dpi) gets the tablet layout. */
	@Test
	@Config(qualifiers = "w512dp-h960dp-mdpi")
	public void screenOf68InchesGetsPadLayout() {
		host.launch();
		// 256 is the tablet logo width at density 1, twice the phone's 128.
		assertEquals(256, host.top().findViewById(R.id.starter_logo).getLayoutParams().width);
	}

	@Test
	public void deviceFlagsFollowModelAndVersion() {
		// This model hides the status bar; release 4.2.2 counts as not over 17, while 4.3 counts
		// as over it.
		ShadowBuild.setModel("MZ601");
		ShadowBuild.setVersionRelease("4.2.2");
		host.launch();
		assertFalse(HaApplication.isStatusBarShown);
		assertFalse(HaApplication.isSDKVersionOver17);
		ShadowBuild.setVersionRelease("4.3");
		host.launch();
		assertTrue(HaApplication.isSDKVersionOver17);
	}

	@Test
	public void guideDotsFollowPagesAndLastPageClosesGuideAndStartsSearch() throws Exception {
		host.launch();
		host.run(1300);
		Activity guide = host.top();
		ViewPager pager = guide.findViewById(R.id.guide_viewpager);
		// There are four guide pages, and the current page's dot is the disabled one.
		assertEquals(4, pager.getAdapter().getCount());
		assertFalse(guide.findViewById(R.id.dot0).isEnabled());
		pager.setCurrentItem(2);
		host.settle();
		assertTrue(guide.findViewById(R.id.dot0).isEnabled());
		assertTrue(guide.findViewById(R.id.dot1).isEnabled());
		assertFalse(guide.findViewById(R.id.dot2).isEnabled());

		pager.setCurrentItem(3);
		// At the last page the dots hide and login's progress shows within 660 ms; the guide
		// closes 50 ms later, and the service is bound within 300 ms more.
		host.run(660);
		assertEquals(View.INVISIBLE, guide.findViewById(R.id.dot_layout).getVisibility());
		assertEquals(View.VISIBLE, progress());
		host.run(50);
		assertTrue(host.top() instanceof HaLoginActivity);
		host.run(300);
		assertNotNull(host.service);
	}

	@Test
	public void skipClosesGuideWithoutSearch() throws Exception {
		host.launch();
		host.run(1300);
		// Skip leaves login idle, with no progress and no service.
		host.top().findViewById(R.id.startButton).performClick();
		host.run(1000);
		assertTrue(host.top() instanceof HaLoginActivity);
		assertEquals(View.INVISIBLE, progress());
		assertNull(host.service);
	}

	@Test
	public void loginHelpOpensGuideAndBodyTapSearchesAgain() throws Exception {
		host.launch();
		host.run(1300);
		// Finishing the guide by hand leaves the idle login of a first run.
		host.top().finish();
		host.settle();
		Activity login = host.top();
		login.findViewById(R.id.btn_help_login).performClick();
		host.settle();
		assertTrue(host.top() instanceof HaGuideActivity);
		host.top().finish();
		host.settle();

		// A tap on login's body starts a search.
		login.findViewById(R.id.layout_body).performClick();
		host.settle();
		assertEquals(View.VISIBLE, progress());
		assertNotNull(host.service);
	}

	@Test
	public void noBluetoothShowsNotSupportedDialog() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		launchAgain();
		host.run(1300);
		assertDialog(R.string.dialog_not_support_title, R.string.dialog_not_support_content);
	}

	@Test
	public void noBluetoothGuidesLastPageLeavesLoginWithoutSearch() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		host.launch();
		host.run(1300);
		((ViewPager) host.top().findViewById(R.id.guide_viewpager)).setCurrentItem(3);
		host.run(800);
		assertTrue(host.top() instanceof HaLoginActivity);
		assertEquals(View.INVISIBLE, progress());
	}

	@Test
	public void bluetoothOffAsksToEnableAndOnlyAGrantStartsSearch() throws Exception {
		host.switchBluetooth(false);
		launchAgain();
		host.run(1300);
		// Refusing the enable request leaves login idle. After a tap asks again, only RESULT_OK
		// with Bluetooth on starts the search.
		host.answer(BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_CANCELED);
		assertEquals(View.INVISIBLE, progress());
		assertNull(host.service);

		host.top().findViewById(R.id.layout_body).performClick();
		host.settle();
		host.switchBluetooth(true);
		host.answer(BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK);
		assertEquals(View.VISIBLE, progress());
		assertNotNull(host.service);
	}

	@Test
	public void backAsksToExitNoStaysYesEndsEveryScreen() throws Exception {
		launchAgain();
		host.run(2300);
		host.top().onBackPressed();
		assertDialog(R.string.dialog_exit_title, R.string.dialog_exit_content);
		// No keeps the single login screen; yes then ends every screen and the service.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, host.stack.size());

		host.top().onBackPressed();
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.stack.isEmpty());
		assertNull(host.service);
	}

	@Test
	public void bluetoothSwitchedOffAtLoginShowsConnectionLost() throws Exception {
		launchAgain();
		host.run(1300);
		host.switchBluetooth(false);
		assertDialog(R.string.dialog_connection_lost_title, R.string.dialog_connection_lost_contnet);
		assertTrue(HaApplication.isConnectionLostDialogShown);
	}

	@Test
	public void everyDialogTypeShowsItsTitleTextAndButtons() throws Exception {
		launchAgain();
		host.run(1300);
		// Each row holds the type, its title (0 for none) and text, then the positive, neutral and
		// negative button labels, with 0 where that button is hidden.
		int[][] types = {
				{HaAlertDialog.DIALOG_NOT_SUPPORT, R.string.dialog_not_support_title, R.string.dialog_not_support_content, R.string.dialog_ok_button, 0, 0},
				{HaAlertDialog.DIALOG_NOT_ENABLE, R.string.dialog_not_enable_title, R.string.dialog_not_enable_contnet, R.string.dialog_ok_button, 0, 0},
				{HaAlertDialog.DIALOG_NOT_BONDED, 0, R.string.dialog_not_bonded_contnet, R.string.dialog_ok_button, R.string.dialog_check_button, 0},
				{HaAlertDialog.DIALOG_CONNECT_ERROR, R.string.dialog_connect_error_title, R.string.dialog_connect_error_contnet, R.string.dialog_ok_button, 0, 0},
				{HaAlertDialog.DIALOG_CONNECTION_LOST, R.string.dialog_connection_lost_title, R.string.dialog_connection_lost_contnet, R.string.dialog_ok_button, 0, 0},
				{HaAlertDialog.DIALOG_EXIT, R.string.dialog_exit_title, R.string.dialog_exit_content, R.string.dialog_yes_button, 0, R.string.dialog_no_button},
				{HaAlertDialog.DIALOG_POWER_OFF, R.string.dialog_power_title, R.string.dialog_power_content, R.string.dialog_ok_button, 0, 0}};
		// DIALOG_MOUNT_ERR is checked only for its OK button.
		HaAlertDialog.getInstance(host.top()).creatDialog(HaAlertDialog.DIALOG_MOUNT_ERR);
		assertButton(R.string.dialog_ok_button, AlertDialog.BUTTON_POSITIVE);
		dialog().dismiss();
		for (int[] type : types) {
			HaAlertDialog.getInstance(host.top()).creatDialog(type[0]);
			assertEquals((type[1] == 0 ? "" : string(type[1])) + "|" + string(type[2]), dialogTexts());
			assertButton(type[3], AlertDialog.BUTTON_POSITIVE);
			assertButton(type[4], AlertDialog.BUTTON_NEUTRAL);
			assertButton(type[5], AlertDialog.BUTTON_NEGATIVE);
			dialog().dismiss();
		}
	}

	private void assertButton(int label, int which) {
		View button = dialog().getButton(which);
		// A label of 0 expects the button hidden; any other label expects it shown with that text.
		assertEquals(label != 0, button.getVisibility() == View.VISIBLE);
		if (label != 0) {
			assertEquals(string(label), ((android.widget.Button) button).getText().toString());
		}
	}
}
