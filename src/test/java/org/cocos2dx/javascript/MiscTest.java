/*
 * Checks FWMisc's static queries against a Robolectric device whose build, locale and Android ID
 * the tests set: device facts, the new-audio choice per SDK level and media property, clipboard
 * set and read with its callback, the advertising-id callback, browser and mail intents, and file
 * listing under the app's files dir. Callbacks are read from NativeShadows.calls after
 * TestApp.idle runs queued work.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import jp.co.pelvimex.lib.FWMisc;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {

	@Test
	@Config(qualifiers = "ja-rJP")
	public void deviceFacts() {
		ShadowBuild.setVersionRelease("13");
		ShadowBuild.setModel("SO-51C");
		ShadowBuild.setBrand("docomo");
		UnisonActivity activity = TestApp.start();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("13", FWMisc.staticGetOSVersion());
		assertEquals("ja_JP", FWMisc.staticGetLanguage());
		assertEquals("SO-51C", FWMisc.staticGetDeviceName());
		assertEquals("JP", FWMisc.staticGetCountryCode());
		assertEquals("docomo", FWMisc.staticGetCarrierName());
		// A new UUID comes from each call, while the UDID is the Android ID set above.
		assertNotEquals(FWMisc.staticGetUUID(), FWMisc.staticGetUUID());
		assertEquals("a1b2c3", FWMisc.staticGetUDID());
		assertEquals("1.0.0", FWMisc.staticGetBundleVersion());
		assertTrue(FWMisc.staticCheckInstall("en.co.atm.unison_mycard"));
		assertFalse(FWMisc.staticCheckInstall("com.example.none"));
		// At the default test SDK level the new audio system is reported in use.
		assertTrue(FWMisc.staticUseNewAudioSystem());
	}

	@Test
	public void nuPlayerByVersionAndTheSelectingProperty() {
		TestApp.start();
		int sdk = Build.VERSION.SDK_INT;
		// Each case is {sdk, property on, expected}. Example {22, 1, 0}: at 22 the use-awesome
		// property is "true", so the new system is not used; {19, 1, 1}: at 19 use-nuplayer "true"
		// selects it.
		int[][] cases = { {16, 0, 0}, {19, 0, 0}, {19, 1, 1}, {21, 0, 1}, {22, 1, 0}, {23, 1, 1} };
		for (int[] c : cases) {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", c[0]);
			String value = c[1] == 1 ? "true" : "false";
			// Only the property the SDK level reads gets the case value; the other is held
			// "false".
			ShadowSystemProperties.override("persist.sys.media.use-nuplayer", c[0] < 21 ? value : "false");
			ShadowSystemProperties.override("persist.sys.media.use-awesome", c[0] < 21 ? "false" : value);
			assertEquals("sdk " + c[0] + " property " + value, c[2] == 1, FWMisc.staticUseNewAudioSystem());
		}
		// SDK_INT is a static field, so it is restored for the tests that follow.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	@Test
	public void clipboardSetGetAndCallback() {
		TestApp.start();
		FWMisc.staticGetTextClipboardFromCallback();
		TestApp.idle();
		assertEquals("", FWMisc.staticGetTextClipboard());
		FWMisc.staticSetTextClipboard("hello");
		TestApp.idle();
		assertEquals("hello", FWMisc.staticGetTextClipboard());
		FWMisc.staticGetTextClipboardFromCallback();
		TestApp.idle();
		// The callback sends the text after a space, so an empty clipboard gives a trailing space.
		assertEquals(Arrays.asList("onRequestTextCallback ", "onRequestTextCallback hello"), NativeShadows.calls);
	}

	@Test
	public void advertisingIdAnswersOnceWithoutPlayServices() throws Exception {
		TestApp.start();
		FWMisc.staticRequestIDFA();
		// The answer arrives later from another thread: polls up to 100 times 20 ms, then waits
		// 100 ms more to show no second callback follows.
		for (int i = 0; i < 100 && NativeShadows.calls.isEmpty(); i++) {
			Thread.sleep(20);
			TestApp.idle();
		}
		Thread.sleep(100);
		TestApp.idle();
		// Without Play services the id is empty and the flag false.
		assertEquals(Arrays.asList("onIDFACallback  false"), NativeShadows.calls);
	}

	@Test
	public void browserAndMailer() {
		UnisonActivity activity = TestApp.start();
		FWMisc.staticOpenBrowser("https://example.com/");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/", view.getDataString());

		FWMisc.staticOpenMailer("help@example.com", "Subject", "Body");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:help@example.com", mail.getDataString());
		assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
		// The mail intent carries exactly FLAG_ACTIVITY_NEW_TASK and no other flag.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, mail.getFlags());
	}

	@Test
	public void fileListing() throws Exception {
		File files = TestApp.start().getFilesDir();
		assertEquals("[]", FWMisc.staticGetDirArray());
		File saves = new File(files, "saves/slot");
		saves.mkdirs();
		write(new File(files, "top.txt"), "12345");
		write(new File(saves, "a.dat"), "abc");

		// Only the top-level directory is listed, not the nested slot, and files are left out.
		assertEquals("[" + new File(files, "saves").getPath() + "]", FWMisc.staticGetDirArray());
		JSONObject all = new JSONObject(FWMisc.staticGetFileArray(""));
		// The whole tree sums 5 + 3 = 8 bytes over its two files, so listing is recursive.
		assertEquals(8, all.getLong("size"));
		assertEquals(2, all.getJSONArray("data").length());
		JSONObject inSaves = new JSONObject(FWMisc.staticGetFileArray("saves"));
		assertEquals(3, inSaves.getLong("size"));
		JSONArray entry = inSaves.getJSONArray("data").getJSONArray(0);
		// Paths are relative to the files dir with a leading slash, and size and time are strings.
		assertEquals("/saves/slot/a.dat", entry.getString(0));
		assertEquals("3", entry.getString(1));
		assertEquals(String.valueOf(new File(saves, "a.dat").lastModified()), entry.getString(2));
		// A missing directory yields an empty string, not an empty JSON object.
		assertEquals("", FWMisc.staticGetFileArray("missing"));
	}

	static void write(File file, String text) throws Exception {
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
	}
}
