/*
 * Drives LocationService statics against Robolectric's location manager, starting the activity
 * with or without fine-location permission. The tests check which providers get update listeners,
 * the onStartServiceCallback status (0 started, 2 no enabled provider, 3 permission denied, as
 * asserted) and onUpdateLocationCallback with latitude and longitude. Listeners must be gone after
 * pause or stop, and the permission answer is given through onRequestPermissionsResult.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;

import jp.co.pelvimex.lib.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	UnisonActivity activity;
	ShadowLocationManager locations;

	/**
	 * Permission is granted before the activity starts so the service sees it from the first
	 * check.
	 */
	ActivityController<UnisonActivity> start(boolean granted) {
		if (granted) {
			shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		ActivityController<UnisonActivity> app = TestApp.start(new android.content.Intent(android.content.Intent.ACTION_MAIN));
		activity = app.get();
		locations = shadowOf((LocationManager) activity.getSystemService(LocationManager.class));
		return app;
	}

	@Test
	public void updatesReachTheGameUntilThePause() {
		ActivityController<UnisonActivity> app = start(true);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertTrue(LocationService.staticStartService());
		TestApp.idle();
		assertEquals(1, locations.getLocationUpdateListeners().size());
		// With GPS on and network off exactly one listener is registered, on GPS, and none on the
		// passive provider.
		assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertTrue(locations.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).isEmpty());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.5);
		here.setLongitude(139.25);
		locations.simulateLocation(here);
		TestApp.idle();
		// The fix reaches the game as plain decimals of latitude and longitude after the start
		// status.
		assertEquals(Arrays.asList("onStartServiceCallback 0", "onUpdateLocationCallback 35.5 139.25"), NativeShadows.calls);
		assertTrue(LocationService.staticIsServiceEnable());

		app.pause();
		// Pausing the activity removes every update listener.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void withoutPermissionItAsksAndADenialIsReported() {
		start(false);
		assertFalse(LocationService.staticIsServiceEnable());
		LocationService.staticStartService();
		TestApp.idle();
		// Without permission, start asks for it with the service's own request code.
		assertEquals(LocationService.PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);

		activity.onRequestPermissionsResult(LocationService.PERMISSION_REQUEST_CODE,
				new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_DENIED });
		TestApp.idle();
		// A denial is reported as status 3.
		assertEquals(Arrays.asList("onStartServiceCallback 3"), NativeShadows.calls);

		// The shadow grant matches the GRANTED result sent next, which yields status 0 as the
		// second call.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity.onRequestPermissionsResult(LocationService.PERMISSION_REQUEST_CODE,
				new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
		TestApp.idle();
		assertEquals("onStartServiceCallback 0", NativeShadows.calls.get(1));
	}

	@Test
	public void disabledProvidersRequestNothingAndStopRemovesUpdates() {
		start(true);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		LocationService.staticStartService();
		TestApp.idle();
		// With no provider enabled the start reports status 2 and registers nothing.
		assertEquals(Arrays.asList("onStartServiceCallback 2"), NativeShadows.calls);
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		assertFalse(LocationService.staticIsServiceEnable());

		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The enabled check follows the providers live: network alone makes it true.
		assertTrue(LocationService.staticIsServiceEnable());
		LocationService.staticStartService();
		LocationService.staticStopService();
		TestApp.idle();
		// Stop called before the queue runs still leaves no listener once it has run.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}
}
