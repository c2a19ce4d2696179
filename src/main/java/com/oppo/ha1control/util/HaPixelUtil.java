/*
 * Reads the default display's metrics once at construction and derives width, height, density and
 * an estimated diagonal in inches from them.
 */
package com.oppo.ha1control.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class HaPixelUtil {
	/**
	 * Filled in the constructor. The getters copy from it into their fields on each call, so all
	 * values reflect the display at construction time.
	 */
	private DisplayMetrics dm = new DisplayMetrics();
	private int wPixels;
	private int hPixels;
	private double mDensity;
	private double mScreenSize;

	public HaPixelUtil(Activity con) {
		con.getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	// 获取屏幕的宽度像素
	public int getWPixels() {
		wPixels = dm.widthPixels;
		return wPixels;
	}

	// 获取屏幕的高度像素
	public int getHPixels() {

		hPixels = dm.heightPixels;
		return hPixels;
	}

	public double getDensity() {
		mDensity = dm.density;
		return mDensity;
	}

	// 计算屏幕尺寸的大小
	private void calScreenSize() {
		double tempWidth = Math.pow(getWPixels(), 2);
		double tempHeight = Math.pow(getHPixels(), 2);
		double dia = Math.sqrt(tempWidth + tempHeight);
		// Diagonal in pixels divided by 160 times density. For example, 1080 by 1920 at density
		// 3.0 gives about 2203 / 480, which is about 4.59.
		mScreenSize = dia / (160 * getDensity());

	}

	public double getScreenSize() {
		calScreenSize();
		return mScreenSize;
	}
}
