/*
 * Test-side helpers that start DownloadService under Robolectric and read back its tables.
 * runService builds the service as Android would, then pumps the main looper until the service
 * stops itself or time runs out. rows dumps one table from the database file by name. The run test
 * drives both against a local content server and prints the result.
 */
package love.blur.photoeditor.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import love.blur.photoeditor.adapter.DatabaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric stands in for Android, which creates DownloadService. With
 * stubs/content_server.py serving on localhost:8080, run: mvn -B -q test -Dtest=RunDownloadService
 */
@RunWith(RobolectricTestRunner.class)
public class RunDownloadService {
    /**
     * Every table DatabaseAdapter creates; rows concatenates the name into SQL, so only names from
     * here should be passed.
     */
    static final String[] TABLES = {"Sticker", "ABCs", "Borders", "AppMaster", "TodayTrandingMaster"};

    /** Creates the service as Android does and runs the main looper until it stops itself or timeMs pass. */
    static boolean runService(long timeMs) throws InterruptedException {
        // create() invokes the service's onCreate, as Android does when starting it.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        long end = System.currentTimeMillis() + timeMs;
        // Idling the main looper runs work posted to it, and the 20 ms sleep lets background
        // threads progress; a false result means the timeout passed first.
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(service).isStoppedBySelf();
    }

    /** Every row of a table, its columns joined by "|". */
    static List<String> rows(String table) {
        List<String> rows = new ArrayList<>();
        // Opens the file by DatabaseAdapter.DATABASE_NAME; the query assumes the table already
        // exists.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(
                DatabaseAdapter.DATABASE_NAME, Context.MODE_PRIVATE, null);
        try (Cursor c = db.rawQuery("SELECT * FROM " + table, null)) {
            while (c.moveToNext()) {
                List<String> columns = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Columns are read as strings, so an AppMaster row comes out like
                    // "5|1|p|n|i|f|c|1".
                    columns.add(c.getString(i));
                }
                rows.add(String.join("|", columns));
            }
        } finally {
            // Closed in finally, so a failing query still releases the handle.
            db.close();
        }
        return rows;
    }

    @Test
    public void run() throws Exception {
        // A false result from runService is reported as a failed request, since a failure ends the
        // service's work without stopping it.
        System.out.println(runService(20000) ? "DownloadService synced and stopped itself."
                : "DownloadService did not stop within 20 s: a request failed, which ends the chain without stopping.");
        for (String table : TABLES) {
            System.out.println(table + ":");
            for (String row : rows(table)) {
                System.out.println("  " + row);
            }
        }
    }
}
