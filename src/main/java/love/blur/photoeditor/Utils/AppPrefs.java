/*
 * Reads and writes string settings in a private SharedPreferences file: a download base URL and a
 * file name, each with a fallback, and the last AMID stored. Each getter reads the file afresh, so
 * values written elsewhere under the same keys, as the tests do before starting the service, are
 * picked up.
 */
package love.blur.photoeditor.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class AppPrefs {
    private static final String PREFS_NAME = "AppPrefs";
    private static final String DOWNLOAD_URL = "DownloadURL";
    private static final String FILE_NAME = "FileName";
    private static final String LAST_AMID = "LastAMID";
    SharedPreferences appSharedPrefs;

    public AppPrefs(Context context) {
        appSharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getDownloadURL() {
        return appSharedPrefs.getString(DOWNLOAD_URL, "http://localhost:8080/");
    }

    public String getFileName() {
        return appSharedPrefs.getString(FILE_NAME, "content.json");
    }

    public String getLastAMID() {
        // An empty string here means no AMID has been stored yet.
        return appSharedPrefs.getString(LAST_AMID, "");
    }

    public void setLastAMID(String amid) {
        // commit() writes synchronously, so the value is on disk before this returns.
        appSharedPrefs.edit().putString(LAST_AMID, amid).commit();
    }
}
