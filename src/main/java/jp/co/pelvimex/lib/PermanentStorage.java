/*
 * Keeps key-value strings on external storage in two separate files and reports storage permission
 * state to native code. Plain strings live in <external>/unison/unison.bin as (|key:value|)
 * entries, and the whole file is rewritten on each change. Binary strings live in a Base64-encoded
 * JSON object at <external>/unison/<package path>/unison.bin. Context, interface, flags and
 * instance are static, so most static wrappers work only between initialize and release.
 * Permission requests and the settings screen share PERMISSION_REQUEST_CODE; their results return
 * through onRequestPermissionsResult or onActivityResult, which report availability to native
 * callbacks on the GL thread.
 */
package jp.co.pelvimex.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PermanentStorage {

    protected static final String PERMANENT_STORAGE_TAG = "PermanentStorage";
    /**
     * Path of the plain-string file, appended to the external storage root; the binary store uses
     * a different file built by getFileName.
     */
    protected static final String FILE_NAME = "/unison/unison.bin";
    public static final int PERMISSION_REQUEST_CODE = 40679789;
    /**
     * Shared by every instance and set by each constructor call; it must be an Activity for the
     * permission and settings calls that cast it.
     */
    protected static Context _context;
    protected static PermanentStorageInterface _permanentStorageInterface;
    /**
     * Whether WRITE_EXTERNAL_STORAGE is granted as last checked; after initialize it is true below
     * Android M.
     */
    protected static boolean _isAvailable;
    /**
     * True after a denial for which the system will no longer show the request dialog, so native
     * code can send the user to settings instead.
     */
    protected static boolean _isNeverAsk;

    /**
     * Each plain entry is written as SPLIT_START key SPLIT_CENTER value SPLIT_END; for example key
     * a with value 1 gives (|a:1|).
     */
    protected static final String SPLIT_START = "(|";
    protected static final String SPLIT_END = "|)";
    protected static final String SPLIT_CENTER = ":";

    /**
     * Only the first initialize registers itself; a later instance is ignored until release clears
     * this.
     */
    protected static PermanentStorage _instance = null;

    public PermanentStorage(Context context, PermanentStorageInterface permanentStorageInterface) {
        PermanentStorage._context = context;
        PermanentStorage._permanentStorageInterface = permanentStorageInterface;
        _isAvailable = false;
        _isNeverAsk = false;
    }

    public void initialize() {
        if (PermanentStorage._instance == null) {
            PermanentStorage._instance = this;
        }
        // Assumed available, then cleared on Android M and later if the permission is missing.
        PermanentStorage._isAvailable = true;

        // Permission check 
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(PermanentStorage._context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermanentStorage._isAvailable = false;
            }
        }
    }

    public void requestPermission() {
        // Permission check 
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(PermanentStorage._context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // Shows the system dialog only when the permission is missing; if it is already
                // held, or below Android M, no callback follows.
                ActivityCompat.requestPermissions((Activity) PermanentStorage._context, permissions, PERMISSION_REQUEST_CODE);
            }
        }
    }

    public void release() {
        // Makes the instance-based static wrappers no-ops; the static context stays set.
        PermanentStorage._instance = null;
    }

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == PERMISSION_REQUEST_CODE) {

            // A grant raises availability; a denial leaves the flag as it was.
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PermanentStorage._isAvailable = true;
			}
            PermanentStorage._isNeverAsk = false;
            // shouldShowRequestPermissionRationale returns false when the system will not show the
            // dialog again, which is taken as never-ask.
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale((Activity)_context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermanentStorage._isNeverAsk = true;
            }

			// Reads the static flag when the runnable runs on the GL thread, not when it is
			// posted.
			PermanentStorage._permanentStorageInterface.runGLThreadFromPermanentStorage(new Runnable() {
				public void run() {
					onRequestAvailableCallback(PermanentStorage._isAvailable);
				}
			});
        }
	}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen opened by staticOpenSetting returns here under the same code; the
        // result code is ignored and the permission is checked afresh.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            PermanentStorage._isAvailable = true;

            // Permission check
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(PermanentStorage._context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    PermanentStorage._isAvailable = false;
                }
            }

			PermanentStorage._permanentStorageInterface.runGLThreadFromPermanentStorage(new Runnable() {
				public void run() {
					onSettingCallback(PermanentStorage._isAvailable);
				}
			});
        }
    }

    public static void staticSetStringForKey(String value, String key) {
        if (PermanentStorage._instance != null) {
            PermanentStorage._instance.setStringForKey(value, key);
        }
    }

    public static void staticRemove(String key) {
        if (PermanentStorage._instance != null) {
            PermanentStorage._instance.remove(key);
        }
    }

    public static void staticRemoveBinaryForKey(String key) {
        if (PermanentStorage._instance != null) {
            PermanentStorage._instance.removeBinaryForKey(key);
        }
    }
    
    public static String staticGetStringForKey(String key) {
        if (PermanentStorage._instance != null) {
            return PermanentStorage._instance.getStringForKey(key);
        } else {
            // Callers cannot tell a missing instance from a missing key, since both give an empty
            // string.
            return "";
        }
    }

    public static void staticSetBinaryStringForKey(String value, String key) {
		Log.d(PERMANENT_STORAGE_TAG, " setBAINARY!!!!!!");
        if (PermanentStorage._instance != null) {
            PermanentStorage._instance.setBinaryStringForKey(value, key);
        }
    }

    public static String staticGetBinaryStringForKey(String key) {
        if (PermanentStorage._instance != null) {
            return PermanentStorage._instance.getBinaryStringForKey(key);
        } else {
            return "";
        }
    }

    public static boolean staticIsAvailable() {
        if (PermanentStorage._instance != null) {
            return PermanentStorage._isAvailable;
        } else {
            return false;
        }
    }

    public static boolean staticIsNeverAsk() {
        if (PermanentStorage._instance != null) {
            return PermanentStorage._isNeverAsk;
        } else {
            return false;
        }
    }

    public static void staticRequestAvailable() {
        if (PermanentStorage._instance != null) {
            PermanentStorage._instance.requestPermission();
        }
    }

    public static void staticOpenSetting() {

        // Opens this app's details page in system settings; unlike the other wrappers it does not
        // check for an instance, only the static context set by the constructor.
        Uri uri = Uri.fromParts("package", PermanentStorage._context.getPackageName(), null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        ((Activity) PermanentStorage._context).startActivityForResult( intent , PermanentStorage.PERMISSION_REQUEST_CODE );               
    }

    public void setStringForKey(String value, String key) {

        // Empty keys and empty values are both rejected without writing, so an empty string cannot
        // be stored.
        if (key.length() == 0) {
            Log.d("PermanentStorage", " error: key.length is 0 !");
            return;
        }
        if (value.length() == 0) {
            Log.d("PermanentStorage", " error: key.length is 0 !");
            return;
        }
        
        String writeString = SPLIT_START + key + SPLIT_CENTER + value + SPLIT_END;
        String checkString = PermanentStorage._instance.getAllString();
        
        // Searching for (|key: rather than key alone keeps key b from matching the entry of key
        // ab.
        int index = checkString.indexOf(SPLIT_START + key + SPLIT_CENTER);
        if (-1 != index) {
            // Example: with the file (|a:1|)(|b:2|) and b set to 3, index is 7, end is 12 at the
            // |) after 2, entry is (|b:2 and after is |).
            int end = checkString.indexOf(SPLIT_END, index);
            String before = checkString.substring(0, index);
            String entry = checkString.substring(index, end);
            String after = checkString.substring(end);
            int splitIndex = entry.indexOf(SPLIT_CENTER);
            // Replace only the value part after the separator
            entry = entry.substring(0, splitIndex + 1) + value;

            // Continuing the example, the result is (|a:1|)(|b:3|); the closing |) comes from
            // after.
            writeString = before + entry + after;
        }
        else {
            // New entries are placed in front of the existing ones.
            writeString = writeString + checkString;
        }
        String filePath = Environment.getExternalStorageDirectory() + FILE_NAME;
        File file = new File(filePath);
        // mkdir creates only the unison folder directly under the storage root, which is all
        // FILE_NAME needs.
        file.getParentFile().mkdir();
        
        try {
            // With append false, the whole store is rewritten from writeString each time.
            FileOutputStream fos = new FileOutputStream( file , false );
            OutputStreamWriter osw = new OutputStreamWriter( fos , "UTF-8" );
            BufferedWriter bw = new BufferedWriter( osw );
            bw.write( writeString );
            bw.flush( );
            bw.close( );
        }
        catch (Exception e) {
            // Write failures are only logged; the caller gets no signal.
            Log.d("PermanentStorage", "error");
        }
        Log.d("PermanentStorage", "WRITE " + writeString );
  
    }

    public String getStringForKey(String key) {
        
        // Stays empty when the key is absent, the file is missing or it cannot be read.
        String ret = "";
        
        // The whole file is searched, so a value may hold line breaks.
        String s = getAllString();
        int index = s.indexOf(SPLIT_START + key + SPLIT_CENTER);    

        if (-1 != index) {
            
            int splitStartSize = SPLIT_START.length();
            int splitCenterSize = SPLIT_CENTER.length();
            // Skips past (|key: to the value: for (|a:1|) and key a, index goes 0 + 2 + 1 + 1 = 4
            // and end is 5, giving 1.
            index = index + splitStartSize + key.length() + splitCenterSize;
            int end = s.indexOf(SPLIT_END, index);

            ret = s.substring(index, end);
        }

        Log.d("PermanentStorage", "GET_DATA " + ret);   
        return ret;
    }

    public void remove(String key) {
        
        // ベースとなる文字列取得
        String checkString = PermanentStorage._instance.getAllString();

        // 該当文字列検索
        String centerStr = SPLIT_START + key + SPLIT_CENTER;
        int index = checkString.indexOf(centerStr);
        
        if (-1 != index) {
            Log.d("PermanentStorage", "index" + index);
            int end = checkString.indexOf(SPLIT_END, index);

            Log.d("PermanentStorage", "end " + end);
            // The removed text includes the closing |), and replace drops every copy of that exact
            // entry, so removing b from (|a:1|)(|b:2|) leaves (|a:1|).
            String entry = checkString.substring(index, end + SPLIT_END.length());
            Log.d("PermanentStorage", "entry " + entry);

            // ベースとなる文字列から除去
            checkString = checkString.replace(entry, "");
            
            // ファイルオープン
            File file = new File(Environment.getExternalStorageDirectory().getPath() + FILE_NAME);
            // The file is rewritten only when the key was found; otherwise it is left untouched.
            try {
                FileOutputStream fos = new FileOutputStream(file, false);
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                BufferedWriter bw = new BufferedWriter(osw);
                bw.write(checkString);
                bw.flush();
                bw.close();
            }
            catch (Exception e) {
                Log.d("PermanentStorage", "write error");
            }

            Log.d("PermanentStorage", "remove " + checkString);
        }
        else {
            Log.d("PermanentStorage", "remove no string");
        }
    }

    public void removeBinaryForKey(String key) {

        // null means the binary file is missing or unreadable, and nothing is written then.
        JSONObject json = getAllBinary();

        if (json == null) {
            Log.d(PERMANENT_STORAGE_TAG, "remove error");
            return;
        }
        
        json.remove(key);
        
        try {
            File rootFile = openFile();
            // Overwrites the binary file with the whole object minus the key; removing a key that
            // is absent still rewrites it.
            FileOutputStream file = new FileOutputStream(rootFile);

            // Base64.DEFAULT inserts line breaks, which Base64.decode in getAllBinary accepts.
            file.write(Base64.encode( json.toString().getBytes(), Base64.DEFAULT));
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(PERMANENT_STORAGE_TAG, "remove key : " + key + "; after : " + json.toString());
    }
    
    public String getAllString() {
        // Stays empty when the file does not exist or cannot be read; exceptions are only printed.
        String ret = "";

        String SDFile = Environment.getExternalStorageDirectory().getPath() + FILE_NAME;
        File file = new File(SDFile);
        try {

            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            // Read as characters, not lines, so line breaks in values are kept.
            char[] buf = new char[1024];
            // Reads 1024 characters at a time until read reports -1 at end of stream.
            for (int n; (n = br.read(buf)) != -1; ) {
                ret = ret + new String(buf, 0, n);
            }
                
            br.close();
            isr.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }


    public void setBinaryStringForKey(String value, String key) {
        Log.d(PERMANENT_STORAGE_TAG, " setBinaryStringForKey!!!!!!");

        
        try {
            JSONObject json = getAllBinary();

            // A missing or unreadable file starts a fresh object, so the write below replaces
            // whatever the file held with this single key.
            if (json == null) {
                json = new JSONObject();
                Log.d(PERMANENT_STORAGE_TAG, " setBinaryStringForKey-NEWJSON!!!!!!!");
            }
            
            File rootFile = openFile();
            // Opening the stream truncates the file before the new content is written.
            FileOutputStream file = new FileOutputStream(rootFile);

            json.put(key, value);

            Log.d(PERMANENT_STORAGE_TAG, value);
            Log.d(PERMANENT_STORAGE_TAG, json.toString());

            file.write(Base64.encode( json.toString().getBytes(), Base64.DEFAULT));
            file.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getBinaryStringForKey(String key) {
        try {
            
            JSONObject json = getAllBinary();

            if (json == null) {
                return "";
            }

            // getString throws JSONException for a missing key, which is caught below and turns
            // into an empty string.
            return json.getString(key);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    private JSONObject getAllBinary() {
        try {
            JSONObject json;

            File rootFile = openFile();
            if (!rootFile.exists()) {
                Log.d(PERMANENT_STORAGE_TAG, "getAllBinary NOFILE!!!");
                return null;
            }
            
            FileInputStream file = new FileInputStream(rootFile);

            int size = file.available();
            byte[] buf = new byte[size];
            file.read(buf);
            file.close();

            // Decodes the Base64 back to the JSON text written by setBinaryStringForKey or
            // removeBinaryForKey.
            String result = new String(Base64.decode( buf, Base64.DEFAULT ), "UTF-8");
            json = new JSONObject(result);

            Log.d(PERMANENT_STORAGE_TAG, result);
            return json;
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when reading or parsing fails; callers treat null like a missing file.
        return null;
    }




    private String getFileName() {

        String packeageName = PermanentStorage._context.getPackageName();

        Log.d(PERMANENT_STORAGE_TAG, "pakagename : " + packeageName);
        
        // Turns the package name into folders: a.b.c becomes <external>/unison/a/b/c/.
        packeageName = packeageName.replace(".", "/");

        Log.d(PERMANENT_STORAGE_TAG, "getFileName" + Environment.getExternalStorageDirectory().getPath() + "/unison/" + packeageName + "/");
        return Environment.getExternalStorageDirectory().getPath() + "/unison/" + packeageName + "/";
    }

    private File openFile() {
        File dir = new File(getFileName());
        // mkdirs creates every missing folder on the path, so the binary file can be opened for
        // writing right away.
        dir.mkdirs();

        File file = new File(dir, "unison.bin");
        return file;
    }
    
    /**
     * Native receivers of availability after the permission dialog or after the settings screen.
     */
    native public static void onRequestAvailableCallback(boolean isAvailable); 
    native public static void onSettingCallback(boolean isAvailable);

}
