/*
 * Schedules local notifications with AlarmManager and shows them when the alarm broadcast comes
 * back to this receiver. Static methods queue requests to a Handler created in initialize, and
 * that Handler runs clear, scheduleLeague or schedule with the stored context. Every alarm targets
 * this receiver with request code 0, so only one is pending at a time and each new one replaces
 * the old. When a league alarm fires, onReceive shows the notification and then schedules the next
 * league time, which keeps the chain going.
 */
package org.cocos2dx.javascript;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import en.co.atm.unison_mycard.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LocalNotification extends BroadcastReceiver {

	/**
	 * Static so scheduling can run from onReceive; onReceive sets it from the receiving context
	 * when initialize was not called in this process.
	 */
	static Context _context;
	
	/**
	 * Message codes dispatched in createMessageHandler.
	 */
	public static final int CALLFUNC_CLEAR = 0;
	public static final int CALLFUNC_SCHEDULELEAGUE = 1;
	public static final int CALLFUNC_SCHEDULE = 2;
	
	static Handler _messageHandler;
	
    public void initialize( Context context )
    {
    	_context = context;
    	createMessageHandler();
    }
    
    public void release()
    {
    	// Drops queued requests so that none of them run against the cleared context.
    	_messageHandler.removeCallbacksAndMessages(null);
    	_context = null;
    	_messageHandler = null;
    }

	protected void createMessageHandler()
	{
		// Bound to the Looper of the thread that calls initialize; schedule requests arrive as a
		// two-element array of date and message.
		_messageHandler = new Handler()
		{
			@Override
            public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case CALLFUNC_CLEAR:
					clear();
					break;
				case CALLFUNC_SCHEDULELEAGUE:
					scheduleLeague((Integer)msg.obj);
					break;
				case CALLFUNC_SCHEDULE:
					Object[] data = (Object[])msg.obj;
					schedule((String)data[0], (String)data[1]);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Static senders need initialize first; each one queues a Message so that the work runs on the
	 * handler's thread.
	 */
	public static void staticClear()
	{
		Message msg = new Message();
		msg.what = CALLFUNC_CLEAR;
		_messageHandler.sendMessage(msg);
	}
	
	public static void staticScheduleLeague( int type )
	{
		Message msg = new Message();
		msg.what = CALLFUNC_SCHEDULELEAGUE;
		msg.obj = new Integer(type);
		_messageHandler.sendMessage(msg);
	}
	
	public static void staticSchedule( String date, String message )
	{
		Message msg = new Message();
		msg.what = CALLFUNC_SCHEDULE;
		Object[] data = new Object[2];
		data[0] = date;
		data[1] = message;
		msg.obj = data;
		_messageHandler.sendMessage(msg);
	}

    public void clear()
    {
    	AlarmManager am = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent( _context, LocalNotification.class );
        intent.putExtra( "mode", "" );
        intent.putExtra( "msg", "" );
        intent.putExtra( "type", 0 );
        // PendingIntent matching ignores extras, so this matches any alarm set here with request
        // code 0 and cancels it, whether it is a league alarm or a normal one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( _context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        am.cancel(pendingIntent);
    }
	
	public void scheduleLeague( int type )
	{
		scheduleNextLeague( type );
	}

    public void scheduleNextLeague( int type )
    {
        Calendar currentCal = Calendar.getInstance();
        Date date = currentCal.getTime();
        
        int year = currentCal.get(Calendar.YEAR);
        int month = currentCal.get(Calendar.MONTH);
        int day = currentCal.get(Calendar.DAY_OF_MONTH);
        
        Calendar[] alarmCal = {
        		Calendar.getInstance(),
        		Calendar.getInstance(),
        		Calendar.getInstance()
        };
        // Type 0 turns league alarms off; type 2 uses the type 1 times one hour later.
        if( 0 == type )
        {
        	clear();
        	return;
        }
        else if( 1 == type )
        {
	        alarmCal[0].set(year, month, day, 11, 55, 0);
	        alarmCal[1].set(year, month, day, 17, 55, 0);
	        alarmCal[2].set(year, month, day, 20, 55, 0);
        }
        else if( 2 == type )
        {
	        alarmCal[0].set(year, month, day, 12, 55, 0);
	        alarmCal[1].set(year, month, day, 18, 55, 0);
	        alarmCal[2].set(year, month, day, 21, 55, 0);
        }
        
        // 現在時刻からの最短時間のアラームを使う（0なら明日の1番早い奴）
        int scheduledAlarmNo = -1;
        // Example with type 1 at 18:30: 11:55 and 17:55 are earlier, so alarm 2 at 20:55 is
        // picked. At 21:00 none is later, so the 11:55 slot is moved to the next day.
        for( int alarmNo = 0; alarmNo < 3; alarmNo += 1)
        {
        	int res = alarmCal[ alarmNo ].compareTo(currentCal);
        	if( res > 0 && date.getTime() < alarmCal[alarmNo].getTime().getTime() )
        	{
        		scheduledAlarmNo = alarmNo;
        		break;
        	}
        }
        if( -1 == scheduledAlarmNo )
        {
        	scheduledAlarmNo = 0;
        	alarmCal[0].add( Calendar.DATE, 1 );
        }
        
        Intent intent = new Intent( _context, LocalNotification.class );
        intent.putExtra( "mode", "League" );
        intent.putExtra( "msg", "Guild Battle starting soon!" );
        intent.putExtra( "type", type );
        // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, and set replaces
        // any earlier alarm for that PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( _context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );

        AlarmManager alarmManager = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        alarmManager.set( AlarmManager.RTC_WAKEUP, alarmCal[scheduledAlarmNo].getTimeInMillis() , pendingIntent );

        Log.d("LocalNotification", "setAlarm: " + alarmCal[scheduledAlarmNo].getTime() );
    }

    public void schedule( String date, String message )
    {
    	// 通知を上げたい時間
        Intent intent = new Intent( _context, LocalNotification.class );
        // Normal mode is not rescheduled by onReceive, so this alarm fires once.
        intent.putExtra( "mode", "Normal" );
        intent.putExtra( "msg", message );
        intent.putExtra( "type", 0 );
        PendingIntent pendingIntent = PendingIntent.getBroadcast( _context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
		try {
			// The format is the default locale's date-time format, so the expected text depends on
			// the device locale. If parsing fails, the calendar keeps the current time and the
			// alarm fires right away.
			Date d = DateFormat.getDateTimeInstance().parse( date );
			calendar.setTime(d);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

        AlarmManager alarmManager = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() , pendingIntent );

        Log.d("LocalNotification", "setAlarm: " + calendar.getTime() );
    }

	@Override
	public void onReceive(Context context, Intent intent) {
			
		String msg = intent.getStringExtra("msg");
		
		// Activity起動
		Intent notificationIntent = new Intent(context, UnisonActivity.class);
		// Tapping the notification opens the activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,0);

		// Notification設定
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent);
		builder.setTicker(msg);
		builder.setContentTitle(context.getString(R.string.notification_title));
		builder.setContentText(msg);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_LIGHTS);
		builder.setAutoCancel(true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(R.drawable.icon);
		} else {
			builder.setSmallIcon(R.drawable.small_icon);
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon);
			builder.setLargeIcon(largeIcon);
		}

		// Notification通知
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is fixed, so a new notification replaces one that is still showing.
		notificationManager.notify(jp.co.pelvimex.lib.R.string.app_name, builder.build());

        // 次回設定
        String mode = intent.getStringExtra( "mode" );
        if( "League".equals( mode ) )
        {
	        int type = intent.getIntExtra( "type", 0 );
	        // Without initialize in this process (or after release) the receiving context is used.
	        if( _context == null ) _context = context.getApplicationContext();
	        // When this fires at or just after a league time, such as 11:55 for type 1, the next
	        // slot picked is 17:55, so the alarms keep chaining through the day.
	        scheduleNextLeague( type );
        }
	}
}
