package com.oppo.ha1control.util;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * A class, that can be used as a TouchListener on any view (e.g. a Button). It cyclically runs a clickListener, emulating keyboard-like behaviour. First
 * click is fired immediately, next one after the initialInterval, and subsequent ones after the normalInterval.
 */

public class HaRepeatListener implements View.OnTouchListener {
	/**
	 * This flag is static, so all instances share it. It is false while a repeating view is held
	 * and true after a release or a cancel.
	 */
	public static boolean isFirstTimeClicked = true;
	private final View.OnClickListener clickListener;
	private int initialInterval;
	private final int normalInterval;
	private Handler handler = new Handler();
	private Runnable handlerRunnable = new Runnable() {
		@Override
		public void run() {
			// The runnable re-posts itself before calling the listener, so clicks keep coming
			// every normalInterval until ACTION_UP or ACTION_CANCEL removes it.
			handler.postDelayed(this, normalInterval);
			clickListener.onClick(downView);
		}
	};

	private View downView; // The view currently held down.

	/**
	 * @param initialInterval The interval after first click event
	 * @param normalInterval  The interval after second and subsequent click events
	 * @param clickListener   The OnClickListener, that will be called periodically
	 */
	public HaRepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
		if (clickListener == null)
			throw new IllegalArgumentException("null runnable");
		// Zero intervals are allowed. With 400 and 100, clicks fire at 0, 400, 500, 600 ms and so
		// on while the view is held.
		if (initialInterval < 0 || normalInterval < 0)
			throw new IllegalArgumentException("negative interval");

		this.initialInterval = initialInterval;
		this.normalInterval = normalInterval;
		this.clickListener = clickListener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Any pending repeat is removed first, so a second down never runs two chains at once.
			handler.removeCallbacks(handlerRunnable);
			handler.postDelayed(handlerRunnable, initialInterval);
			downView = view;
			clickListener.onClick(view);
			isFirstTimeClicked = false;
			Log.e("isFirstTimeClicked = ", "" + isFirstTimeClicked);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isFirstTimeClicked = true;
			Log.e("isFirstTimeClicked = ", "" + isFirstTimeClicked);
			handler.removeCallbacks(handlerRunnable);
			downView = null;
			break;
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}

}
