/*
 * Hands out view ids from one shared instance: before API 17 from an atomic counter yielding 1, 2,
 * 3 and so on, and otherwise from View.generateViewId.
 */
package com.brivivik.whs.views.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator {
	private static final ViewIdGenerator INSTANCE = new ViewIdGenerator();

	private AtomicInteger seq;

	private ViewIdGenerator() {
		seq = new AtomicInteger(0);
	}

	@SuppressLint("NewApi")
	public int getUniqueId() {
		return Build.VERSION.SDK_INT < 17 ? seq.incrementAndGet() : View.generateViewId();
	}

	public static ViewIdGenerator getInstance() {
		return INSTANCE;
	}
}
