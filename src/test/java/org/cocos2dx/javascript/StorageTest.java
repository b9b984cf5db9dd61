/*
 * Checks the two key-value stores kept as files in external storage, and the permission flow that
 * decides whether storage is usable. The string store writes records as (|key:value|) into
 * unison/unison.bin. The binary store keeps a Base64-encoded JSON object in a file whose path is
 * built from the package name. The last test walks through request, denial, settings and grant,
 * and checks the callbacks the game receives.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.pelvimex.lib.PermanentStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	static String read(String path) throws Exception {
		// Reads the raw file as UTF-8 so the tests can assert the exact on-disk format.
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), path).toPath()), "UTF-8");
	}

	@Test
	public void stringStoreSetsReplacesAndRemoves() throws Exception {
		TestApp.start();
		assertEquals("", PermanentStorage.staticGetStringForKey("a"));
		PermanentStorage.staticSetStringForKey("v1", "a");
		PermanentStorage.staticSetStringForKey("v2", "b");
		PermanentStorage.staticSetStringForKey("v3", "a");
		PermanentStorage.staticSetStringForKey("", "c");
		PermanentStorage.staticSetStringForKey("v4", "");
		// Setting a again drops its old record and appends the new one after b. The empty value
		// for c and the empty key are not written at all.
		assertEquals("(|b:v2|)(|a:v3|)", read("unison/unison.bin"));
		assertEquals("v3", PermanentStorage.staticGetStringForKey("a"));
		assertEquals("v2", PermanentStorage.staticGetStringForKey("b"));
		// Missing keys, c included, read back as an empty string.
		assertEquals("", PermanentStorage.staticGetStringForKey("c"));

		PermanentStorage.staticRemove("a");
		assertEquals("", PermanentStorage.staticGetStringForKey("a"));
		assertEquals("v2", PermanentStorage.staticGetStringForKey("b"));
	}

	@Test
	public void aValueWithLineBreaksIsReadBackWhole() throws Exception {
		TestApp.start();
		PermanentStorage.staticSetStringForKey("line1\nline2\r\n", "note");
		PermanentStorage.staticSetStringForKey("v1", "a");
		assertEquals("line1\nline2\r\n", PermanentStorage.staticGetStringForKey("note"));
		PermanentStorage.staticRemove("a");
		// Line breaks are stored raw inside the record, so reading works across lines. Removing a
		// rewrites the file with only the note record.
		assertEquals("(|note:line1\nline2\r\n|)", read("unison/unison.bin"));
	}

	@Test
	public void binaryStoreKeepsBase64JsonPerPackage() throws Exception {
		TestApp.start();
		assertEquals("", PermanentStorage.staticGetBinaryStringForKey("save"));
		PermanentStorage.staticSetBinaryStringForKey("data1", "save");
		PermanentStorage.staticSetBinaryStringForKey("data2", "other");
		// The package en.co.atm.unison_mycard maps to the directory path en/co/atm/unison_mycard.
		String file = read("unison/en/co/atm/unison_mycard/unison.bin");
		// The whole file decodes as one Base64 block holding a JSON object with one member per
		// key.
		JSONObject json = new JSONObject(new String(Base64.decode(file, Base64.DEFAULT), "UTF-8"));
		assertEquals("data1", json.getString("save"));
		assertEquals("data1", PermanentStorage.staticGetBinaryStringForKey("save"));

		PermanentStorage.staticRemoveBinaryForKey("save");
		assertEquals("", PermanentStorage.staticGetBinaryStringForKey("save"));
		assertEquals("data2", PermanentStorage.staticGetBinaryStringForKey("other"));
	}

	@Test
	public void availabilityFollowsThePermissionAndTheSettings() {
		UnisonActivity activity = TestApp.start();
		ShadowActivity shadow = shadowOf(activity);
		// Robolectric holds no runtime permissions until they are granted, so storage starts out
		// unavailable.
		assertFalse(PermanentStorage.staticIsAvailable());
		PermanentStorage.staticRequestAvailable();
		assertEquals(PermanentStorage.PERMISSION_REQUEST_CODE, shadow.getLastRequestedPermission().requestCode);

		String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], false);
		activity.onRequestPermissionsResult(PermanentStorage.PERMISSION_REQUEST_CODE, permissions, new int[] { PackageManager.PERMISSION_DENIED });
		// A denial while the system would show no rationale is read as "never ask again".
		assertTrue(PermanentStorage.staticIsNeverAsk());
		assertFalse(PermanentStorage.staticIsAvailable());
		TestApp.idle();

		PermanentStorage.staticOpenSetting();
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		// The settings screen opens on this app's details page, addressed by a package: URI.
		assertEquals("package:en.co.atm.unison_mycard", settings.intent.getDataString());
		shadowOf(activity.getApplication()).grantPermissions(permissions);
		// The permission is granted before returning and the result code is RESULT_CANCELED, yet
		// the game gets onSettingCallback true. The callback therefore follows the permission
		// state, not the result code.
		shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, new Intent());
		TestApp.idle();

		activity.onRequestPermissionsResult(PermanentStorage.PERMISSION_REQUEST_CODE, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(PermanentStorage.staticIsAvailable());
		assertFalse(PermanentStorage.staticIsNeverAsk());
		TestApp.idle();
		// All three callbacks arrive in order without the !main suffix, so each was delivered on
		// the main looper.
		assertEquals(Arrays.asList("onRequestAvailableCallback false", "onSettingCallback true", "onRequestAvailableCallback true"), NativeShadows.calls);
	}
}
