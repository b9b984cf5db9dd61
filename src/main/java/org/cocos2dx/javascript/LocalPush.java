/*
 * Schedules local notifications per caller id with AlarmManager and shows them when the broadcast
 * comes back to this receiver. Static methods queue requests to a Handler created in initialize,
 * which parses the date and calls setNextSchedule. The id serves as the PendingIntent request
 * code, so each id holds one alarm: a later call with the same id replaces it, and clearSchedule
 * cancels it. Below KitKat, daily repeats use setRepeating. From KitKat on, each fire is a single
 * exact alarm, and onReceive sets the next one a day later from extras stored in the intent.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LocalPush extends BroadcastReceiver
{
    
    static Context _context;
    
    public static final int CALLFUNC_CLEAROLDVERSIONLOCALNOTIFICATION = 0;
    public static final int CALLFUNC_CLEARSCHEDULE = 1;
    public static final int CALLFUNC_SETSCHEDULE = 2;
    
    static Handler _messageHandler;
    
    public void initialize( Context context )
    {
        _context = context;
        createMessageHandler();
    }
    
    public void release()
    {
        _context = null;
        _messageHandler = null;
    }
    
    protected void createMessageHandler()
    {
        // Runs on the Looper of the thread that calls initialize; set requests carry id, date,
        // message, loop flag and sound flag as a five-element array, in that order.
        _messageHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case CALLFUNC_CLEAROLDVERSIONLOCALNOTIFICATION:
                        clearOldVersionLocalNotification();
                        break;
                    case CALLFUNC_CLEARSCHEDULE:
                        clearSchedule((Integer)msg.obj);
                        break;
                    case CALLFUNC_SETSCHEDULE:
                        Object[] data = (Object[])msg.obj;
                        setSchedule((Integer)data[0], (String)data[1], (String)data[2], (Boolean)data[3], (Boolean)data[4]);
                        break;
                    default:
                        break;
                }
            }
        };
    }
    
    public static void staticClearOldVersionLocalNotification()
    {
        Message msg = new Message();
        msg.what = CALLFUNC_CLEAROLDVERSIONLOCALNOTIFICATION;
        _messageHandler.sendMessage(msg);
    }
    
    public static void staticClearSchedule( int id )
    {
        Message msg = new Message();
        msg.what = CALLFUNC_CLEARSCHEDULE;
        msg.obj = new Integer(id);
        _messageHandler.sendMessage(msg);
    }
    
    /**
     * Needs initialize first; the Integer and Boolean boxing matches the casts in handleMessage.
     */
    public static void staticSetSchedule( int id, String date, String message, boolean isLoop, boolean isSound )
    {
        Message msg = new Message();
        msg.what = CALLFUNC_SETSCHEDULE;
        Object[] data = new Object[5];
        data[0] = new Integer(id);
        data[1] = date;
        data[2] = message;
        data[3] = new Boolean(isLoop);
        data[4] = new Boolean(isSound);
        msg.obj = data;
        _messageHandler.sendMessage(msg);
    }
    
    public void clearOldVersionLocalNotification()
    {
        AlarmManager am = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent( _context, LocalNotification.class );
        // Targets LocalNotification with request code 0, the same as that class's alarms, so its
        // pending alarm is cancelled and the PendingIntent itself is cancelled too.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( _context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        am.cancel(pendingIntent);
        pendingIntent.cancel();
    }
    
    public void clearSchedule( int id )
    {
        AlarmManager am = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent( _context, LocalPush.class );
        // Uses the same component and request code as setNextSchedule; extras do not count in
        // matching, so this finds the alarm for this id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( _context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        am.cancel(pendingIntent);
        pendingIntent.cancel();
    }
    
    public void setSchedule( int id, String date, String message, Boolean isLoop, Boolean isSound )
    {
        // 通知を上げたい時間
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        try {
            // Expects year/month/day hour:minute:second on a 24-hour clock, read in the default
            // time zone; if parsing fails, the calendar keeps the current time.
            SimpleDateFormat df = new SimpleDateFormat ( "yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            Date d = df.parse(date) ;
            calendar.setTime( d );
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        
        // Passes the stored context, while onReceive passes its own context.
        setNextSchedule( _context, id, calendar.getTimeInMillis(), message, isLoop, isSound );
        Log.d("LocalPush", "setAlarm: " + calendar.getTime() );
    }
    
    public void setNextSchedule( Context context, int id, long time, String message, Boolean isLoop, Boolean isSound )
    {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent( context, LocalPush.class );
        intent.putExtra( "msg", message );
        intent.putExtra( "sound", isSound );
        
        // Below KitKat a looping alarm is repeated every day by the system itself.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )//KitKat未満
        {
            PendingIntent pendingIntent = PendingIntent.getBroadcast( context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT );
            
            if( isLoop )
            {
                am.setRepeating( AlarmManager.RTC_WAKEUP ,time, AlarmManager.INTERVAL_DAY, pendingIntent );
            }
            else
            {
                am.set( AlarmManager.RTC_WAKEUP, time, pendingIntent );
            }
        }
        else//KitKat以上
        {
            if( isLoop )
            {
                // 24時間後の処理を設定
                intent.putExtra( "id", id );
                intent.putExtra( "repeat", isLoop );
                
                // Stores the next fire time one day on so that onReceive can chain it. Example: a
                // 09:00 alarm stores 09:00 the next day, and that fire stores 09:00 the day after.
                intent.putExtra( "nextTime", AlarmManager.INTERVAL_DAY+time );
            }
            
            PendingIntent pendingIntent = PendingIntent.getBroadcast( context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT );
            // setExact, available from KitKat, fires at the given time; a looping alarm is
            // re-armed by onReceive, not by the system.
            am.setExact( AlarmManager.RTC_WAKEUP ,time, pendingIntent );
        }
    }
    
    @Override
    public void onReceive( Context context, Intent intent )
    {
    
        String msg = intent.getStringExtra("msg");
        Boolean isSound = intent.getBooleanExtra("sound",false);
        
        // Activity起動
        Intent notificationIntent = new Intent(context, UnisonActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,0);
        
        // Notification設定
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(contentIntent);
        builder.setTicker(msg);
        builder.setContentTitle(context.getString(R.string.notification_title));
        builder.setContentText(msg);
        builder.setWhen(System.currentTimeMillis());
        int defaults = Notification.DEFAULT_LIGHTS;
        // Sound is added to the lights only when the alarm asked for it.
        if( isSound ) defaults |= Notification.DEFAULT_SOUND;
        builder.setDefaults( defaults );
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
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) //KitKat以上
        {
            // Only looping alarms set from KitKat on carry an id and a nextTime; other alarms read
            // the defaults -1 and 0 and stop here.
            int id = intent.getIntExtra( "id", -1 );
            Boolean isLoop = intent.getBooleanExtra( "repeat", false );
            long nextTime = intent.getLongExtra( "nextTime", 0 );
            
            if( isLoop && id >= 0 && nextTime > 0 )
            {
                // Uses the receiving context, so this works even when initialize has not run in
                // this process.
                setNextSchedule( context, id, nextTime, msg, isLoop, isSound );
            }
        }
    }
}
