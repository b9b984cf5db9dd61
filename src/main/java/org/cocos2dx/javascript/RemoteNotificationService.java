/*
 * Customizes each push notification built by the base listener service. It picks icons by Android
 * version and makes a tap open an activity named in the app's manifest metadata, passing the push
 * data along as extras.
 */
package org.cocos2dx.javascript;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.nifty.cloud.mb.core.NCMBGcmListenerService;

import en.co.atm.unison_mycard.R;

import java.util.Random;

public class RemoteNotificationService extends NCMBGcmListenerService {

    @Override
    public NotificationCompat.Builder notificationSettings(Bundle data) {
        NotificationCompat.Builder builder =  super.notificationSettings(data);

        // Before Lollipop the full app icon is used as the small icon. From Lollipop on, a
        // separate small icon is used and the full icon is shown as the large bitmap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.icon);
        } else {
            builder.setSmallIcon(R.drawable.small_icon);

            Resources res = this.getResources();
            Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.icon);
            builder.setLargeIcon(largeIcon);
        }

        Class activity;
        try {
            String startActivityName;

            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            startActivityName = bundle.getString("openPushStartTakeOverActivity");

            // 先頭が "." の場合はパッケージ名からの相対名
            if(".".equals(startActivityName.substring(0, 1))) {
                activity = Class.forName(info.packageName + startActivityName);
            } else {
                activity = Class.forName(startActivityName);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Both lookup failures surface as IllegalArgumentException, so a wrong manifest entry
            // makes notification building fail.
            throw new IllegalArgumentException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }

        Intent resultIntent = new Intent(this, activity);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtras(data);

        // A random request code keeps each notification's PendingIntent distinct. Without it,
        // FLAG_CANCEL_CURRENT would cancel the intent and extras of an earlier notification.
        PendingIntent pending = PendingIntent.getActivity(this, new Random().nextInt(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pending);

        return builder;
    }
}
