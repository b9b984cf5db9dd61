/*
 * Static pass-throughs that forward the hosting Activity's lifecycle, back-press and
 * activity-result events to SDKBox, after init has handed it the Activity; each method only calls
 * the matching SDKBox method with its arguments unchanged.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;

import com.sdkbox.plugin.SDKBox;

public class SdkboxWrapper {
    public static void init(Activity activity){
        SDKBox.init(activity);
    }

    public static void onStart(){
        SDKBox.onStart();
    }
    public static void onStop(){
        SDKBox.onStop();
    }
    public static void onResume(){
        SDKBox.onResume();
    }
    public static void onPause(){
        SDKBox.onPause();
    }
    public static void onBackPressed(){
        SDKBox.onBackPressed();
    }
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        SDKBox.onActivityResult(requestCode, resultCode, data);
    }
}
