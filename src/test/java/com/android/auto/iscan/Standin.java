package com.android.auto.iscan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.iscan.auto.utility.Variable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Test helpers: stand-in input files, a fresh Variable, waiting on the main looper. */
final class Standin {
	private Standin() {
	}

	/** Writes the stand-in input that property names (standin.barcodes, standin.rfid, standin.serial). */
	static void input(String property, byte[] content) throws IOException {
		File file = File.createTempFile(property, ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), content);
		System.setProperty(property, file.getPath());
	}

	static void input(String property, String lines) throws IOException {
		input(property, lines.getBytes("UTF-8"));
	}

	/** A fresh Variable, no barcodes, no RFID module, no recorded keys. */
	static Variable setUp(android.content.Context context) throws Exception {
		input("standin.barcodes", "");
		input("standin.rfid", "0\n");
		RecordingInputManagerGlobal.reset();
		return freshVariable(context);
	}

	static void tearDown() {
		System.clearProperty("standin.barcodes");
		System.clearProperty("standin.rfid");
		System.clearProperty("standin.serial");
	}

	/** Variable keeps the first context's preferences in statics; each test has a new application. */
	private static Variable freshVariable(android.content.Context context) throws Exception {
		for (String name : new String[] {"instance", "sharedPref", "sharedPrefEditor"}) {
			Field f = Variable.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		return Variable.getInstance(context);
	}

	/** Runs the main looper until cond holds, for at most 5 s. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Runs the main looper for ms of real time. */
	static void settle(int ms) throws InterruptedException {
		for (int i = 0; i < ms / 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
