/*
 * Builds a fresh AndroidHost before each test and shuts it down afterward, powering off any
 * amplifier the test made so no link outlives it. bondOne and launchAgain prepare and start the
 * app, and until advances host time in 50 ms steps while polling a condition. The dialog helpers
 * read the latest AlertDialog and compare its title, text and buttons with string resources.
 */
package com.oppo.ha1control;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.oppo.ha1control.stub.AmplifierStub;
import com.oppo.ha1control.stub.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;

/** The app as the host runs it, with the amplifier's stand-in where a test bonds one. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected AndroidHost host;
	protected AmplifierStub amp;

	@Before
	public void setUpHost() throws Exception {
		host = new AndroidHost();
	}

	@After
	public void tearDownHost() throws Exception {
		host.shutdown();
		if (amp != null) {
			amp.powerOff();
		}
	}

	/** One amplifier, bonded and switched on. */
	protected AmplifierStub bondOne() {
		amp = new AmplifierStub("00:1A:7D:DA:71:13");
		AmplifierStub.bond(amp);
		amp.powerOn();
		return amp;
	}

	/** Launches the app as on any run after the first: login searches at once. */
	protected void launchAgain() {
		// A saved count of 1 makes the start screen treat this as a later run. First-run tests
		// call host.launch() without it and get the guide instead of a search.
		host.app.getSharedPreferences("count", 0).edit().putInt("count", 1).commit();
		host.launch();
	}

	/** Launches with one amplifier and runs until the remote shows its volume. */
	protected HaHomeActivity connect() throws Exception {
		bondOne();
		launchAgain();
		// The volume reads "0 dB" until the amplifier's reply is shown, so any other text proves a
		// full round trip over the link.
		until(() -> host.top() instanceof HaHomeActivity && HaHomeActivity.isHomeActivityRunning
				&& !"0 dB".equals(text(host.top(), R.id.text_volume)), 8000);
		return (HaHomeActivity) host.top();
	}

	/** The amplifier stops answering; the answers already under way arrive first. */
	protected void silence() throws InterruptedException {
		amp.silent = true;
		host.run(200);
	}

	protected boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
		// Checks before each 50 ms step and once more at the end, so a condition that is already
		// true costs no time. With ms 500, at most 10 steps run.
		for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50) {
			host.run(50);
		}
		return condition.getAsBoolean();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The shown dialog's title, or "" while its title is hidden, and its text. */
	protected String dialogTexts() {
		TextView title = dialog().findViewById(R.id.dialog_title);
		TextView text = dialog().findViewById(R.id.dialog_text);
		// A hidden title contributes "", so a dialog without a title reads as "|text", as the
		// not-bonded dialog does.
		return (title.getVisibility() == View.VISIBLE ? title.getText() : "") + "|" + text.getText();
	}

	/** The shown dialog has this title and this text. */
	protected void assertDialog(int title, int text) {
		assertEquals(string(title) + "|" + string(text), dialogTexts());
	}

	protected String string(int id) {
		return host.app.getString(id);
	}

	protected void click(int button) {
		dialog().getButton(button).performClick();
		host.settle();
	}

	protected int progress() {
		// Returns a View visibility constant, which tests compare with View.VISIBLE or
		// View.INVISIBLE.
		return host.find(HaLoginActivity.class).findViewById(R.id.progress_bar).getVisibility();
	}
}
