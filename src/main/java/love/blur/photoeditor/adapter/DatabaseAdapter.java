package love.blur.photoeditor.adapter;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database. DownloadService opens the file by DATABASE_NAME and writes into the
 * tables directly, so the constructor makes sure they exist.
 */
public class DatabaseAdapter extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "PhotoEditor.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        getWritableDatabase().close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Sticker(CategoryName TEXT, Images TEXT)");
        db.execSQL("CREATE TABLE ABCs(ABC TEXT)");
        db.execSQL("CREATE TABLE Borders(Borders TEXT, Images TEXT)");
        db.execSQL("CREATE TABLE AppMaster(AMID TEXT, DAID TEXT, PackageName TEXT, AppName TEXT,"
                + " IconPath TEXT, FullScreenPath TEXT, Category TEXT, Status TEXT)");
        db.execSQL("CREATE TABLE TodayTrandingMaster(TTID TEXT, AMID TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Each count is read on the handle passed in, which is inside the caller's open transaction.
    public int CheckStickersRecord(String name, SQLiteDatabase db) {
        return (int) DatabaseUtils.queryNumEntries(db, "Sticker", "CategoryName=?", new String[]{name});
    }

    public int CheckABCsRecord(String name, SQLiteDatabase db) {
        return (int) DatabaseUtils.queryNumEntries(db, "ABCs", "ABC=?", new String[]{name});
    }

    public int CheckBordersRecord(String name, SQLiteDatabase db) {
        return (int) DatabaseUtils.queryNumEntries(db, "Borders", "Borders=?", new String[]{name});
    }
}
