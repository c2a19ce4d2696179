/*
 * Launches as a later run so login searches at once, with zero, one or several amplifiers bonded,
 * and checks where the search ends. The outcomes are the not-bonded dialog, a direct link to
 * HaHomeActivity, a device list whose pick connects that address, a connect error on login, or a
 * lost link that returns to login.
 */
package com.oppo.ha1control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oppo.ha1control.stub.AmplifierStub;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 to 6: finding the amplifier, picking one of several, and the serial link. */
public class LinkTest extends AppTestBase {

	@Test
	public void noBondedAmplifierShowsNotBondedDialogWhoseButtonsStopOrCheck() throws Exception {
		launchAgain();
		host.run(2300);
		// The not-bonded dialog has no title, so its texts begin with "|".
		assertEquals("|" + string(R.string.dialog_not_bonded_contnet), dialogTexts());
		// OK stops the search without binding the service.
		click(DialogInterface.BUTTON_POSITIVE);
		assertNull(host.service);
		assertEquals(View.INVISIBLE, progress());

		host.top().findViewById(R.id.layout_body).performClick();
		host.settle();
		// The neutral button opens the system Bluetooth settings, which the host records in
		// external, and also leaves login idle.
		click(DialogInterface.BUTTON_NEUTRAL);
		Intent settings = host.external.get(host.external.size() - 1);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
		assertEquals(View.INVISIBLE, progress());
	}

	@Test
	public void oneBondedAmplifierIsNamedAndLinkedAndHomeReplacesLogin() throws Exception {
		List<String> names = new ArrayList<>();
		// Collects the names broadcast with the DeviceName action, to check the amplifier is named
		// exactly once.
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				names.add(intent.getStringExtra("name"));
			}
		}, new IntentFilter("com.oppo.ha1control.DeviceName"));
		bondOne();
		launchAgain();
		assertTrue(until(() -> host.top() instanceof HaHomeActivity, 4000));
		assertEquals("[" + AmplifierStub.NAME + "]", names.toString());
		// Home replaces login instead of opening on top of it.
		assertNull(host.find(HaLoginActivity.class));
		assertEquals(3, host.service.get().mHaBtConnect.getState());
	}

	@Test
	public void severalBondedShowTheListAndAPickConnectsToThatAddress() throws Exception {
		AmplifierStub first = new AmplifierStub("00:1A:7D:DA:71:01");
		amp = new AmplifierStub("00:1A:7D:DA:71:02");
		// Only the second amplifier is powered on, so only a pick of its address can link.
		AmplifierStub.bond(first, amp);
		amp.powerOn();
		launchAgain();
		host.run(2300);
		assertTrue(host.top() instanceof HaDeviceListActivity);
		ListView list = host.top().findViewById(R.id.paired_devices);
		// populateItems builds the rows so their name and address views can be read.
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<>();
		int picked = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) list.getChildAt(i);
			String address = ((TextView) row.getChildAt(1)).getText().toString();
			rows.add(((TextView) row.getChildAt(0)).getText() + " " + address);
			if (address.equals(amp.device.getAddress())) {
				picked = i;
			}
		}
		// Sorted so the check does not depend on the list's order.
		rows.sort(null);
		assertEquals("[" + AmplifierStub.NAME + " 00:1A:7D:DA:71:01, " + AmplifierStub.NAME + " 00:1A:7D:DA:71:02]",
				rows.toString());

		shadowOf(list).performItemClick(picked);
		host.settle();
		// The service's mA2DPDevice holds the picked address before home opens.
		assertEquals(amp.device.getAddress(), host.service.get().mA2DPDevice.getAddress());
		assertTrue(until(() -> host.top() instanceof HaHomeActivity, 2000));
	}

	@Test
	public void closingTheListWithoutAPickStopsLoginsProgress() throws Exception {
		AmplifierStub.bond(new AmplifierStub("00:1A:7D:DA:71:01"), new AmplifierStub("00:1A:7D:DA:71:02"));
		launchAgain();
		host.run(2300);
		assertEquals(View.VISIBLE, progress());
		host.top().onBackPressed();
		host.settle();
		assertTrue(host.top() instanceof HaLoginActivity);
		assertEquals(View.INVISIBLE, progress());
	}

	@Test
	public void failedConnectShowsConnectErrorOnLoginWhoseOkStopsProgress() throws Exception {
		// Bonded but never powered on, so the connect fails.
		AmplifierStub.bond(new AmplifierStub("00:1A:7D:DA:71:13"));
		launchAgain();
		assertTrue(until(() -> dialog() != null, 3000));
		assertDialog(R.string.dialog_connect_error_title, R.string.dialog_connect_error_contnet);
		assertTrue(host.top() instanceof HaLoginActivity);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.INVISIBLE, progress());
	}

	@Test
	public void linkThatEndsReturnsToLoginWithConnectionLost() throws Exception {
		connect();
		// Powering off ends the link from the amplifier's side; the app returns to login with only
		// that screen left.
		amp.powerOff();
		assertTrue(until(() -> host.top() instanceof HaLoginActivity, 3000));
		assertDialog(R.string.dialog_connection_lost_title, R.string.dialog_connection_lost_contnet);
		assertEquals(1, host.stack.size());
	}
}
