/*
 * Singleton Otto event bus that keeps its own list of registered objects, so a repeated register
 * or an unregister of an unknown object returns without reaching Otto. Posts made off the main
 * thread go through one shared main-looper Handler. After disposeInstance, the next getInstance
 * builds a fresh bus.
 */
package com.alvidex.travel.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;
import java.util.List;

public class OttoBusProvider extends Bus {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static OttoBusProvider mInstance = null;
	private List objects;

	private OttoBusProvider() {
		// ANY disables Otto's thread check, so callers on any thread are accepted.
		super(ThreadEnforcer.ANY);
		objects = new ArrayList();
	}

	public static synchronized OttoBusProvider getInstance() {
		if(mInstance == null) {
			mInstance = new OttoBusProvider();
		}

		return mInstance;
	}

	public static void disposeInstance() {
		mInstance = null;
	}

	// Events are always delivered on the main thread; posts from other threads are re-posted there.
	public void post(final Object event) {
		if(Looper.myLooper() == Looper.getMainLooper()) {
			super.post(event);
		} else {
			handler.post(new Runnable() {
				public void run() {
					// This runs on the main looper, so the re-entered post takes the direct
					// branch.
					OttoBusProvider.this.post(event);
				}
			});
		}

	}

	public void register(Object o) {
		if(!objects.contains(o)) {
			objects.add(o);
		} else {
			return;
		}

		super.register(o);
	}

	public void unregister(Object o) {
		if(objects.contains(o)) {
			objects.remove(o);
		} else {
			return;
		}

		super.unregister(o);
	}
}
