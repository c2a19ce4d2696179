// The start example (README), under Robolectric with the stand-ins: not part of the test suite.
package com.oppo.ha1control.stub;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start example (README): the app under Robolectric with the amplifier's stand-in, launched
 * from the launcher twice, as a new user would: the first run ends on the guide, the second finds
 * the amplifier and opens the remote. Each screen is printed and saved as a PNG under
 * target/screens/ as it appears. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private int count;

	@Test
	public void start() throws Exception {
		AmplifierStub amp = new AmplifierStub("00:1A:7D:DA:71:13");
		AmplifierStub.bond(amp);
		amp.powerOn();
		for (int run = 1; run <= 2; run++) {
			System.out.println("Launch " + run);
			AndroidHost host = new AndroidHost();
			host.onScreen = this::save;
			host.launch();
			host.run(6000);
			save(host.top());
			host.shutdown();
		}
		amp.powerOff();
		System.out.println("The amplifier received: " + amp.received);
	}

	private void save(Object screen) {
		View view = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView()
				: ((Dialog) screen).getWindow().getDecorView();
		String name = screen instanceof Activity ? screen.getClass().getSimpleName() : "Dialog";
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int height = screen instanceof Activity ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
		view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, height));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens", String.format("%02d-%s.png", ++count, name));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.out.println(name + " -> " + file);
	}
}
