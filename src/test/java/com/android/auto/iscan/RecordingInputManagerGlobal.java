/*
 * Robolectric shadow for InputManagerGlobal that stores every injected event in a static list.
 * Tests can then read back the keys Instrumentation typed and replay them.
 */
package com.android.auto.iscan;

import android.hardware.input.InputManagerGlobal;
import android.view.InputEvent;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowInputManagerGlobal;

/** Test shadow: records the key events that Instrumentation injects (Robolectric drops them). */
@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class RecordingInputManagerGlobal extends ShadowInputManagerGlobal {
	/**
	 * Guarded by its own lock, because typing runs on a worker thread while tests read the list.
	 */
	public static final List<KeyEvent> keys = new ArrayList<KeyEvent>();

	@Implementation
	protected boolean injectInputEvent(InputEvent event, int mode) {
		synchronized (keys) {
			// The cast expects every injected event to be a KeyEvent.
			keys.add((KeyEvent) event);
		}
		return true;
	}

	/**
	 * Robolectric runs this between tests, clearing both the base shadow's state and the recorded
	 * keys.
	 */
	@Resetter
	public static void reset() {
		ShadowInputManagerGlobal.reset();
		synchronized (keys) {
			keys.clear();
		}
	}
}
