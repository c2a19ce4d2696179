/*
 * Most tests start from connect(), which leaves HaHomeActivity showing the amplifier's volume.
 * They then press buttons or feed bytes and check the SKEY commands the amplifier received, the
 * volume text and which input button is disabled. silence() is used where only the app's own
 * effect may change the screen, not later replies. The rest cover leaving the remote: power, exit,
 * help, back, a silent heartbeat and Bluetooth switched off.
 */
package com.oppo.ha1control;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.oppo.ha1control.bluetooth.HaBluetoothService;
import com.oppo.ha1control.stub.AmplifierStub;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 to 12: the remote over the link to the amplifier's stand-in. */
public class HomeTest extends AppTestBase {
	private static final int[] INPUT_BUTTONS = {R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
			R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8};

	/** The input buttons that are disabled, as the current input is. */
	private static List<Integer> current(Activity home) {
		List<Integer> disabled = new ArrayList<>();
		for (int i = 0; i < INPUT_BUTTONS.length; i++) {
			if (!home.findViewById(INPUT_BUTTONS[i]).isEnabled()) {
				disabled.add(i + 1);
			}
		}
		return disabled;
	}

	private List<String> keys() {
		List<String> keys = new ArrayList<>();
		// The list is read under its own lock so a command appended meanwhile cannot break the
		// iteration.
		synchronized (amp.received) {
			for (String command : amp.received) {
				// Only key presses count, which leaves out queries such as GVOL and GSRC sent
				// while connecting.
				if (command.startsWith("SKEY")) {
					keys.add(command);
				}
			}
		}
		return keys;
	}

	private static String key(byte[] command) {
		return AmplifierStub.text(command);
	}

	private static void touch(View view, int action) {
		// Both event times are now and the position is 0,0; the volume buttons react to the action
		// alone.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
	}

	@Test
	public void homeShowsDeviceNameVolumeAndCurrentInput() throws Exception {
		HaHomeActivity home = connect();
		assertEquals(AmplifierStub.NAME, text(home, R.id.text_title));
		// The amplifier's first replies decode to -15.0 dB and mark the fourth input button.
		assertEquals("-15.0 dB", text(home, R.id.text_volume));
		assertEquals(List.of(4), current(home));
		assertTrue(amp.received.containsAll(List.of("GVOL", "GSRC")));
	}

	@Test
	public void keysAndInputButtonsSendTheirCommandsWithHapticFeedback() throws Exception {
		HaHomeActivity home = connect();
		// With replies silenced, current() shows only the local effect of each click.
		silence();
		Settings.System.putInt(home.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
		int[] buttons = {R.id.btn_mute, R.id.btn_fast_rewind, R.id.btn_play, R.id.btn_fast_forward, R.id.btn_9};
		for (int button : buttons) {
			home.findViewById(button).performClick();
			host.run(250);
		}
		Vibrator vibrator = (Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE);
		// Haptic feedback was switched on above, so each press vibrates; 70 is the length of the
		// last one.
		assertEquals(70, shadowOf(vibrator).getMilliseconds());
		assertTrue(until(() -> keys().size() == 5, 500));
		assertEquals(List.of(key(HaProtocol.SEND_MUTE), key(HaProtocol.SEND_PREV), key(HaProtocol.SEND_PLAY),
				key(HaProtocol.SEND_NEXT), key(HaProtocol.SEND_DIMMER)), keys());

		// coaxial, optical, AES, USB, BT, mobile, RCA, XLR, as HaHomeActivity.selectSrc numbers them
		int[] inputs = {5, 4, 7, 2, 6, 3, 0, 1};
		for (int i = 0; i < INPUT_BUTTONS.length; i++) {
			home.findViewById(INPUT_BUTTONS[i]).performClick();
			host.run(250);
			assertEquals(List.of(i + 1), current(home));
			int input = inputs[i];
			// amp.input follows the source key the amplifier received, so the first button must
			// select input 5.
			assertTrue(until(() -> amp.input == input, 500));
		}
		assertEquals(key(HaProtocol.SEND_XLR), keys().get(keys().size() - 1));
	}

	@Test
	public void volumeTapStepsAndShowsTheNewVolumeAndHoldRepeats() throws Exception {
		HaHomeActivity home = connect();
		View up = home.findViewById(R.id.btn_volume_up);
		touch(up, MotionEvent.ACTION_DOWN);
		touch(up, MotionEvent.ACTION_UP);
		// One tap raises -15.0 dB by one 0.5 dB step to -14.5 dB and sends a single key.
		assertTrue(until(() -> "-14.5 dB".equals(text(home, R.id.text_volume)), 1000));
		assertEquals(List.of(key(HaProtocol.SEND_VOL_UP)), keys());

		View down = home.findViewById(R.id.btn_volume_down);
		touch(down, MotionEvent.ACTION_DOWN);
		// By 340 ms of holding, the plain down key has gone out; after 990 ms in all there is that
		// key and four repeats.
		host.run(340);
		assertEquals(key(HaProtocol.SEND_VOL_DOWN), keys().get(keys().size() - 1));
		host.run(650);
		touch(down, MotionEvent.ACTION_UP);
		List<String> held = keys();
		assertEquals(List.of(key(HaProtocol.SEND_VOL_UP), key(HaProtocol.SEND_VOL_DOWN), key(HaProtocol.SEND_VOL_DOWN_REPEAT),
				key(HaProtocol.SEND_VOL_DOWN_REPEAT), key(HaProtocol.SEND_VOL_DOWN_REPEAT), key(HaProtocol.SEND_VOL_DOWN_REPEAT)), held);
		// After release no further repeats arrive.
		host.run(600);
		assertEquals(held, keys());
		// -14.5 dB lowered by five 0.5 dB steps (one down key, four repeats) gives -17.0 dB.
		assertTrue(until(() -> "-17.0 dB".equals(text(home, R.id.text_volume)), 1000));

		// a parent that takes the gesture over cancels the hold as a release does
		touch(down, MotionEvent.ACTION_DOWN);
		host.run(600);
		touch(down, MotionEvent.ACTION_CANCEL);
		List<String> cancelled = keys();
		host.run(600);
		assertEquals(cancelled, keys());
	}

	@Test
	public void volumePressWhileAReplyIsAwaitedSendsNothingUntilUnlocked() throws Exception {
		HaHomeActivity home = connect();
		silence();
		View up = home.findViewById(R.id.btn_volume_up);
		// With the amplifier silent, two taps 100 ms apart send only the first, because the second
		// comes while a reply is still awaited.
		for (int i = 0; i < 2; i++) {
			touch(up, MotionEvent.ACTION_DOWN);
			touch(up, MotionEvent.ACTION_UP);
			host.run(100);
		}
		assertEquals(1, keys().size());
		// About 350 ms after the first tap the wait has lifted without a reply, and a new tap is
		// sent.
		host.run(150);
		touch(up, MotionEvent.ACTION_DOWN);
		touch(up, MotionEvent.ACTION_UP);
		assertTrue(until(() -> keys().size() == 2, 500));
	}

	@Test
	public void powerSendsItsKeyAndThePowerOffDialogsOkEndsTheApp() throws Exception {
		HaHomeActivity home = connect();
		home.findViewById(R.id.btn_power).performClick();
		host.run(100);
		// The power key leaves the remote for login, which shows the power-off dialog.
		assertTrue(host.top() instanceof HaLoginActivity);
		assertDialog(R.string.dialog_power_title, R.string.dialog_power_content);
		assertTrue(until(() -> keys().contains(key(HaProtocol.SEND_POWER)), 500));
		click(DialogInterface.BUTTON_POSITIVE);
		// OK empties the screen stack and unbinds the service.
		assertTrue(host.stack.isEmpty());
		assertNull(host.service);
		// the service's heartbeat ended with it: a cancelled timer takes no task
		assertThrows(IllegalStateException.class, () -> HaBluetoothService.heartTimer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}

	@Test
	public void exitButtonStopsTheLinkAndLoginConnectsAnew() throws Exception {
		HaHomeActivity home = connect();
		home.findViewById(R.id.btn_exit).performClick();
		host.run(100);
		assertTrue(host.top() instanceof HaLoginActivity);
		// The old home is destroyed, and login searches again and opens a new home on a new link;
		// state 3 is STATE_CONNECTED.
		assertTrue(home.isDestroyed());
		assertTrue(until(() -> host.top() instanceof HaHomeActivity, 5000));
		assertNotSame(home, host.top());
		assertEquals(3, host.service.get().mHaBtConnect.getState());
	}

	@Test
	public void helpAndExitBeforeTheServiceIsBoundOpenGuideAndLogin() throws Exception {
		// Binding the service is made to fail, so home must handle help and exit without one.
		shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, HaBluetoothService.class));
		bondOne();
		launchAgain();
		assertTrue(until(() -> host.top() instanceof HaHomeActivity, 4000));
		Activity home = host.top();
		home.findViewById(R.id.btn_help).performClick();
		host.settle();
		assertTrue(host.top() instanceof HaGuideActivity);
		host.top().finish();
		host.run(250);
		home.findViewById(R.id.btn_exit).performClick();
		host.run(100);
		assertTrue(host.top() instanceof HaLoginActivity);
		assertTrue(home.isDestroyed());
	}

	@Test
	public void helpOpensGuideWhoseLastPageReturnsWithoutSearch() throws Exception {
		HaHomeActivity home = connect();
		home.findViewById(R.id.btn_help).performClick();
		host.settle();
		Activity guide = host.top();
		// Opened from home, the guide gets experienceFlag false, so its last page closes it
		// without a new search and the link stays at 3.
		assertFalse(guide.getIntent().getBooleanExtra("experienceFlag", true));
		((ViewPager) guide.findViewById(R.id.guide_viewpager)).setCurrentItem(3);
		host.run(800);
		assertTrue(guide.isDestroyed());
		assertSame(home, host.top());
		assertEquals(3, host.service.get().mHaBtConnect.getState());
	}

	@Test
	public void backOnHomeAsksToExit() throws Exception {
		connect().onBackPressed();
		assertDialog(R.string.dialog_exit_title, R.string.dialog_exit_content);
	}

	@Test
	public void heartbeatKeepsAnsweredLinkAndStopsASilentOne() throws Exception {
		connect();
		// Five seconds of answered heartbeats keep the remote open. Once the amplifier is silent,
		// the app returns to login within 12 s.
		host.run(5000);
		assertTrue(host.top() instanceof HaHomeActivity);
		silence();
		assertTrue(until(() -> host.top() instanceof HaLoginActivity, 12000));
		assertDialog(R.string.dialog_connection_lost_title, R.string.dialog_connection_lost_contnet);
	}

	@Test
	public void bluetoothOffWhileConnectedStopsLinkAndHomeBroughtBackReturnsToLogin() throws Exception {
		connect();
		// Bluetooth goes off while the app is in the background. The link drops to 0 at once, but
		// the return to login and its dialog wait until the app comes back.
		host.leaveApp();
		host.switchBluetooth(false);
		host.run(100);
		assertEquals(0, host.service.get().mHaBtConnect.getState());
		host.returnToApp();
		assertTrue(host.top() instanceof HaLoginActivity);
		assertDialog(R.string.dialog_connection_lost_title, R.string.dialog_connection_lost_contnet);
	}

	@Test
	public void serviceSplitsReadsIntoSixByteFramesEndingIn10() throws Exception {
		HaHomeActivity home = connect();
		silence();
		BluetoothSocket socket = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
		OutputStream device = shadowOf(socket).getInputStreamFeeder();
		// a frame in two reads, a cut frame before a whole one, reads across frames, two frames in one read
		String[] reads = {"ASRC", "3\n", "ASRC", "ASRC", "7\n", "ASRC5\nAS", "RC0\n", "AVOL\u0011\nASRC2\n"};
		List<List<Integer>> shown = new ArrayList<>();
		for (String read : reads) {
			device.write(read.getBytes(StandardCharsets.ISO_8859_1));
			device.flush();
			host.run(100);
			shown.add(current(home));
		}
		// Inputs map to buttons as in the key test: 3 marks button 6, 7 button 3, 5 button 1, 0
		// button 7 and 2 button 4. A frame split over reads counts once it is whole, and the cut
		// ASRC does not stop the whole frame after it. The volume byte 0x11 gives 6.0 dB.
		assertEquals(List.of(List.of(4), List.of(6), List.of(6), List.of(6), List.of(3), List.of(1), List.of(7), List.of(4)), shown);
		assertEquals("6.0 dB", text(home, R.id.text_volume));
	}

	@Test
	public void readMsgParsesVolumeInputAndGainRepliesAndSelectsInputs() throws Exception {
		HaHomeActivity home = connect();
		silence();
		HaProtocol protocol = new HaProtocol();
		// READ_MSG returns 1 for volume, 2 for input, 3 for gain and -1 otherwise. The XVOL frame
		// is accepted too, so the first byte is not checked; 0x12 is one 0.5 dB step below 0x11.
		assertEquals(1, protocol.READ_MSG(new byte[] {'A', 'V', 'O', 'L', 0x11, 10}));
		host.settle();
		assertEquals("6.0 dB", text(home, R.id.text_volume));
		assertEquals(1, protocol.READ_MSG(new byte[] {'X', 'V', 'O', 'L', 0x12, 10}));
		host.settle();
		assertEquals("5.5 dB", text(home, R.id.text_volume));
		// Input 0 marks the seventh button.
		assertEquals(2, protocol.READ_MSG("ASRC0\n".getBytes()));
		host.settle();
		assertEquals(List.of(7), current(home));
		// a non-digit, an input outside 0 to 7 and the current input again leave the mark as it is
		for (String reply : new String[] {"ASRCx\n", "ASRC9\n", "ASRC0\n"}) {
			assertEquals(2, protocol.READ_MSG(reply.getBytes()));
			host.settle();
			assertEquals(List.of(7), current(home));
		}
		assertEquals(3, protocol.READ_MSG("AGAN0\n".getBytes()));
		assertEquals(0, HaHomeActivity.GainFlag);
		assertEquals(3, protocol.READ_MSG("AGANx\n".getBytes()));
		assertEquals(0, HaHomeActivity.GainFlag);
		// A frame shorter than six bytes and an unknown tag are both refused.
		assertEquals(-1, protocol.READ_MSG("AVOL".getBytes()));
		assertEquals(-1, protocol.READ_MSG("ABCD1\n".getBytes()));
	}

	@Test
	public void fixVolValueMapsRawVolumeToDecibels() throws Exception {
		HaHomeActivity home = connect();
		// 0x11 is 6 dB and each raw step lowers it by 0.5 dB, so 0x75, 100 steps on, is 6 - 50 =
		// -44. Past that the steps grow to -60 at 0x7d and 0x7e, and 0x10 and 0x7f give -80.
		int[] raw = {0x10, 0x11, 0x12, 0x75, 0x76, 0x7a, 0x7b, 0x7c, 0x7d, 0x7e, 0x7f};
		float[] db = {-80, 6, 5.5f, -44, -45, -49, -52, -56, -60, -60, -80};
		for (int i = 0; i < raw.length; i++) {
			assertEquals("raw " + raw[i], db[i], home.fixVolValue(raw[i]), 0);
		}
	}
}
