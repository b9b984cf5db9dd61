/*
 * Checks the local notifications the game schedules through AlarmManager. These are league alarms
 * whose slot depends on a type and the local time of day, one-off dated alarms, and per-id pushes
 * that may repeat daily. The time of day is controlled by switching the default time zone with
 * setNow, and alarms are read back from the Robolectric shadow. A fired alarm is simulated by
 * handing its saved intent to a fresh receiver, and restoreTimeZone undoes setNow after each test.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;

import en.co.atm.unison_mycard.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	final Application app = RuntimeEnvironment.getApplication();

	@After
	public void restoreTimeZone() {
		// Passing null restores the JVM's own default zone, so the TEST zone from setNow does not
		// leak into later tests.
		TimeZone.setDefault(null);
	}

	/** Makes the local time of day now hour:minute (within half a minute) by choosing the time zone. */
	static void setNow(int hour, int minute) {
		long day = 86400000L;
		// now % day is the UTC time of day, so offset is how far the wanted local time lies ahead
		// of it, folded into [0, day). At 03:00 UTC a wanted 10:00 gives 7 hours, and a wanted
		// 01:00 gives floorMod(-2h) = 22 hours.
		long offset = Math.floorMod(hour * 3600000L + minute * 60000L - System.currentTimeMillis() % day, day);
		// Rounds to the nearest whole minute, which is where the half-minute tolerance comes from.
		// The final % day turns a rounded-up 24:00 back into 0.
		offset = (offset + 30000) / 60000 * 60000 % day;
		// Offsets over 12 hours are moved a day back, so 22 hours becomes -2 hours and the int
		// cast always fits; local time then reads 01:00 as wanted.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "TEST"));
	}

	static long today(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		// Keeps the date reached after adding days but replaces the clock time, giving
		// hour:minute:00.000 local time on that day. days = 1 means tomorrow.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	Intent alarmIntent(int i) {
		return new Intent(shadowOf(alarms().get(i).operation).getSavedIntent());
	}

	void assertLeagueAlarm(int now, int type, int days, int hour, int minute) {
		setNow(now, 0);
		LocalNotification.staticScheduleLeague(type);
		TestApp.idle();
		// Exactly one alarm after each call shows that a new league schedule replaces the previous
		// one rather than adding to it.
		assertEquals(1, alarms().size());
		// The trigger time is cut to whole seconds before comparing, because today() has no
		// sub-second part.
		assertEquals(today(days, hour, minute), alarms().get(0).triggerAtTime / 1000 * 1000);
	}

	Notification receive(BroadcastReceiver receiver, Intent intent) {
		receiver.onReceive(app, intent);
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
		// The newest notification is the last one in the manager's list. The checks below are
		// shared by both receivers.
		Notification n = posted.get(posted.size() - 1);
		assertEquals(app.getString(R.string.notification_title), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.small_icon, n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		assertEquals(UnisonActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		return n;
	}

	@Test
	public void leagueAlarmPostsTheNotificationAndSchedulesTheNext() {
		TestApp.start();
		assertLeagueAlarm(10, 1, 0, 11, 55);
		Intent league = alarmIntent(0);
		LocalNotification.staticClear();
		TestApp.idle();
		// staticClear removes the pending league alarm, yet the saved intent still works when it
		// is delivered by hand below.
		assertEquals(0, alarms().size());

		Notification n = receive(new LocalNotification(), league);
		assertEquals("Guild Battle starting soon!", n.extras.getString(Notification.EXTRA_TEXT));
		// Handling the alarm schedules the next league alarm by itself.
		assertEquals(1, alarms().size());

		setNow(12, 0);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(today(2, 9, 30));
		// The time is formatted with the locale's default date-time format, which the test expects
		// staticSchedule to read. That format carries whole seconds, so the trigger matches
		// today(2, 9, 30) exactly with no truncation.
		LocalNotification.staticSchedule(DateFormat.getDateTimeInstance().format(at.getTime()), "msg");
		TestApp.idle();
		assertEquals(today(2, 9, 30), alarms().get(0).triggerAtTime);
		assertEquals("msg", alarmIntent(0).getStringExtra("msg"));
	}

	@Test
	public void leagueSlotsByTypeAndTimeOfDay() {
		TestApp.start();
		assertLeagueAlarm(18, 1, 0, 20, 55);
		// At 21:00 the 20:55 slot has passed, so type 1 moves to 11:55 the next day.
		assertLeagueAlarm(21, 1, 1, 11, 55);
		assertLeagueAlarm(10, 2, 0, 12, 55);
		// At 18:00 the 18:55 slot is still ahead, so it is used the same day.
		assertLeagueAlarm(18, 2, 0, 18, 55);
		assertLeagueAlarm(22, 2, 1, 12, 55);
	}

	@Test
	public void typeZeroCancelsAndALateAlarmNeedsNoInitialize() {
		ActivityController<UnisonActivity> activity = TestApp.start(new Intent(Intent.ACTION_MAIN));
		assertLeagueAlarm(10, 1, 0, 11, 55);
		Intent league = alarmIntent(0);
		// Type 0 schedules nothing and removes the existing league alarm.
		LocalNotification.staticScheduleLeague(0);
		TestApp.idle();
		assertEquals(0, alarms().size());

		// With the activity destroyed, the receiver still posts and reschedules. Local time is
		// still 10:00, so the next slot is 11:55 today.
		activity.pause().stop().destroy();
		receive(new LocalNotification(), league);
		assertEquals(today(0, 11, 55), alarms().get(0).triggerAtTime / 1000 * 1000);
	}

	@Test
	public void localPushRepeatsDailyWhenLooped() {
		TestApp.start();
		LocalPush.staticSetSchedule(3, "2030/01/31 09:30:00", "msg", true, true);
		LocalPush.staticSetSchedule(4, "2030/01/31 10:00:00", "once", false, false);
		TestApp.idle();
		Calendar at = Calendar.getInstance();
		at.set(2030, Calendar.JANUARY, 31, 9, 30, 0);
		long time = at.getTimeInMillis() / 1000 * 1000;
		assertEquals(time, alarms().get(0).triggerAtTime);
		Intent looped = alarmIntent(0);
		Intent once = alarmIntent(1);

		LocalPush.staticClearSchedule(3);
		TestApp.idle();
		// Clearing id 3 leaves id 4's alarm, so alarms are kept per id. Both are cleared so that
		// only the reschedule made by the fired push is counted below.
		assertEquals(1, alarms().size());
		LocalPush.staticClearSchedule(4);
		TestApp.idle();

		Notification n = receive(new LocalPush(), looped);
		// The push set with both flags true gets lights and sound.
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, n.defaults);
		assertEquals("msg", n.extras.getString(Notification.EXTRA_TEXT));
		// The looped push reschedules itself exactly one day (86,400,000 ms) later.
		assertEquals(time + 86400000L, alarms().get(0).triggerAtTime);
		LocalPush.staticClearSchedule(3);
		TestApp.idle();

		// The push set with both flags false carries only lights and schedules no follow-up.
		assertEquals(Notification.DEFAULT_LIGHTS, receive(new LocalPush(), once).defaults);
		assertEquals(0, alarms().size());
	}

	@Test
	public void localPushClearsOldAlarmsAndFiresBadDatesNow() {
		TestApp.start();
		assertLeagueAlarm(10, 1, 0, 11, 55);
		// This removes the league alarm set just before, so the single alarm left afterwards is
		// the new push.
		LocalPush.staticClearOldVersionLocalNotification();
		LocalPush.staticSetSchedule(5, "31.01.2030", "msg", false, false);
		TestApp.idle();
		assertEquals(1, alarms().size());
		// A date not in the yyyy/MM/dd HH:mm:ss form used above is scheduled for now, checked
		// within five seconds.
		assertTrue(Math.abs(alarms().get(0).triggerAtTime - System.currentTimeMillis()) < 5000);
	}
}
