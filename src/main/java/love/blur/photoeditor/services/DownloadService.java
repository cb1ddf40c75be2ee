/*
 * Downloads remote content lists and app settings in the background and copies them into the app's
 * SQLite database, one step after another. Creating the service fetches one JSON document whose
 * sticker, letter and border arrays are decoded in turn by a chain of tasks, each started from the
 * previous task's completion, so only one task writes through the shared myDatabase field at a
 * time. After the borders step a second request fetches app and trending data, which a second task
 * type decodes in two more chained steps before the service stops itself. Each decode step runs
 * its inserts inside one transaction and keeps none of them if an entry fails.
 */
package love.blur.photoeditor.services;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import love.blur.photoeditor.Utils.AppPrefs;
import love.blur.photoeditor.Utils.CommonUtilities;
import love.blur.photoeditor.Utils.ConnectionDetector;
import love.blur.photoeditor.adapter.DatabaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All work begins in onCreate, which runs once per service instance, so a further start request
 * while this instance is alive does not fetch again.
 */
public class DownloadService extends Service {
    ConnectionDetector cd;
    /**
     * Volley queue owned by this service; both requests are added here, and it is stopped in
     * onDestroy.
     */
    private RequestQueue mVolleyQueue;
    AsyncTask<Void, Void, Void> mRegisterTask;
    private static final String TAG_REQUEST = "MY_TAG";
    /**
     * Database handle shared by both task types; each doInBackground reopens it into this field
     * and closes it in its finally block.
     */
    SQLiteDatabase myDatabase;
    JsonObjectRequest jsonObjRequest;
    public static String name = "";
    public static String email = "";
    JSONArray jsonTrandingData, jsonAppData;
    public String CurveMastersuccess = "1";
    /**
     * Flags copied from the settings response; only the value "1" lets the matching array be
     * decoded.
     */
    String AppDataSuccess, TodayTrandingSuccess;
    /**
     * The whole settings response is kept so startDecodingAppSettingData can pull each array after
     * the request callback has returned.
     */
    JSONObject responseAppData;
    AppPrefs objPref;

    JSONArray jsonArrayStickers;
    JSONArray jsonArrayTextures;
    JSONArray jsonArrayBackgrounds;
    JSONArray jsonArrayBorders;
    JSONArray jsonArrayGradiants;
    JSONArray jsonArrayPatterns;
    /**
     * Only the ABC, sticker and border arrays are filled, from getData's response; they stay set
     * so the chained DecodeLatestData steps can read them.
     */
    JSONArray jsonArrayABCs;
    DatabaseAdapter objDb;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("Service", "Created");
        objPref = new AppPrefs(DownloadService.this);
        objDb = new DatabaseAdapter(DownloadService.this);
        mVolleyQueue = Volley.newRequestQueue(this);

        // Starts the download chain; every later step runs from a Volley callback or a task's
        // onPostExecute, both on the main thread.
        getData();
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.e("Service", "Bind");
        // Returning null means clients cannot bind; the service is only ever started.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e("Service", "Destroyed");

        // Stopping the queue halts its dispatchers, so no further queued request is sent after the
        // service is destroyed.
        mVolleyQueue.stop();
        super.onDestroy();
        stopSelf();
    }

    //Get All Data From Online ASync
    private void getData() {
        String requestURL;
        requestURL = objPref.getDownloadURL();
        // Joins the download URL and file name with no separator, then appends a fixed token
        // query, so the URL must end with its own slash and the file name must carry no query of
        // its own.
        requestURL = requestURL + objPref.getFileName();
        requestURL += ("?oauth_tocken=" + "123456");
        // Parsing and rebuilding through Uri.Builder adds no parameters; the request goes to the
        // concatenated address.
        Uri baseUri = Uri.parse(requestURL);
        Uri.Builder uriBuilder = baseUri.buildUpon();

        Log.e("URl ", requestURL);

        jsonObjRequest = new JsonObjectRequest(Request.Method.GET,
                uriBuilder.toString(), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // All three arrays are read before any decoding starts; getJSONArray
                            // throws when a key is absent or not an array, so one bad key means no
                            // table is updated and the chain never starts.
                            jsonArrayABCs = response.getJSONArray("ABCs");
                            jsonArrayStickers = response.getJSONArray("Sticker");
                            jsonArrayBorders = response.getJSONArray("Borders");

                            // Stickers go first; each DecodeLatestData step starts the next one
                            // from onPostExecute, reading the arrays stored above.
                            new DecodeLatestData(jsonArrayStickers, "Sticker").execute();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // The error listener does nothing, so a failed request ends the work at this point.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Thirty-second initial timeout, with Volley's default retry count and backoff multiplier.
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjRequest.setTag(TAG_REQUEST);
        mVolleyQueue.add(jsonObjRequest);
    }

    //Decode Online Data ASync
    public class DecodeLatestData extends AsyncTask<Object, Integer, String> {

        String type;
        /**
         * type picks both the target table and the next step in the chain; jsonArr is the array to
         * insert.
         */
        JSONArray jsonArr, jsonArraySticker, jsonArray;

        public DecodeLatestData(JSONArray response, String type) {
            this.jsonArr = response;
            this.type = type;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... objects) {
            // Set when an entry of a non-empty array fails, so none of that array's rows are kept.
            boolean entryFailed = false;
            try {
                // Reopened on each step because the previous step closed it in its finally block.
                myDatabase = DownloadService.this.openOrCreateDatabase(DatabaseAdapter.DATABASE_NAME,
                        SQLiteDatabase.OPEN_READWRITE, null);

                if (type.equalsIgnoreCase("Sticker")) {/*Stikers*/
                    String InsertQuery = "INSERT INTO Sticker(CategoryName,Images) VALUES (?,?);";
                    // Compiled once and reused, with both parameters rebound for every image row.
                    SQLiteStatement InsertStatement = myDatabase.compileStatement(InsertQuery);
                    // Begun before the inner try so that the shared commit below ends it whether
                    // the loop finished or threw.
                    myDatabase.beginTransaction();
                    try {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject object = jsonArr.getJSONObject(i);
                            InsertStatement.clearBindings();

                            String DirName = object.getString("Sticker");
                            // A nonzero result from CheckStickersRecord for this category name
                            // means it was stored in an earlier run, so the whole category is
                            // skipped, including any images that are new.
                            int flag = objDb.CheckStickersRecord(DirName, myDatabase);
                            if (flag != 0) {
                                Log.e("Stickers Found", " " + DirName);
                            } else {
                                // Each image becomes its own row paired with the category name:
                                // {"Sticker":"Love","Images":["a.png","b.png"]} inserts (Love,
                                // a.png) and (Love, b.png).
                                jsonArraySticker = object.getJSONArray("Images");
                                for (int j = 0; j < jsonArraySticker.length(); j++) {
                                    InsertStatement.bindString(1, object.getString("Sticker"));
                                    InsertStatement.bindString(2, jsonArraySticker.get(j).toString());
                                    InsertStatement.execute();
                                    Log.e("Insert ", "Data  of Sticker");
                                }

                            }


                        }
                        // On an empty array this index is -1 and the lookup throws, but the catch
                        // leaves entryFailed false, so the empty transaction still commits; on a
                        // non-empty array it only logs the last category name.
                        JSONObject jObj = jsonArr.getJSONObject(jsonArr.length() - 1);
                        Log.e("Sticker ", " :: " + jObj.getString("Sticker"));

                    } catch (Exception e) {
                        e.printStackTrace();
                        // jsonArr.length() is 0 exactly in the empty-array case above, so only an
                        // array with data to lose is rolled back.
                        entryFailed = jsonArr.length() > 0;

                    }
                } else if (type.equalsIgnoreCase("ABCs")) {/*ABCs*/
                    String InsertQuery = "INSERT INTO ABCs(ABC) VALUES (?);";
                    SQLiteStatement InsertStatement = myDatabase.compileStatement(InsertQuery);
                    myDatabase.beginTransaction();
                    try {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject object = jsonArr.getJSONObject(i);
                            InsertStatement.clearBindings();

                            String DirName = object.getString("ABC");
                            // Letters are matched by value: an ABC string already recorded is
                            // skipped, and any other becomes one row.
                            int flag = objDb.CheckABCsRecord(DirName, myDatabase);
                            if (flag != 0) {
                                Log.e("ABCs Found", " " + DirName);
                            } else {
                                InsertStatement.bindString(1, object.getString("ABC"));
                                InsertStatement.execute();
                                Log.e("Insert ", "Data  of ABC");
                            }


                        }
                        JSONObject jObj = jsonArr.getJSONObject(jsonArr.length() - 1);
                        Log.e("ABC ", " :: " + jObj.getString("ABC"));

                    } catch (Exception e) {
                        e.printStackTrace();
                        entryFailed = jsonArr.length() > 0;

                    }
                } else if (type.equalsIgnoreCase("Borders")) {/*Borders*/
                    String InsertQuery = "INSERT INTO Borders(Borders,Images) VALUES (?,?);";
                    SQLiteStatement InsertStatement = myDatabase.compileStatement(InsertQuery);
                    myDatabase.beginTransaction();
                    try {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject object = jsonArr.getJSONObject(i);
                            InsertStatement.clearBindings();

                            String DirName = object.getString("Borders");
                            // Same per-name skip as for stickers, keyed on the border name; each
                            // new border name gets one row per image.
                            int flag = objDb.CheckBordersRecord(DirName, myDatabase);
                            if (flag != 0) {
                                Log.e("Border Found", " " + DirName);
                            } else {
                                jsonArray = object.getJSONArray("Images");
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    InsertStatement.bindString(1, object.getString("Borders"));
                                    InsertStatement.bindString(2, jsonArray.get(j).toString());
                                    InsertStatement.execute();
                                }
                            }


                        }
                        JSONObject jObj = jsonArr.getJSONObject(jsonArr.length() - 1);
                        Log.e("Borders ", " :: " + jObj.getString("Borders"));

                    } catch (Exception e) {
                        e.printStackTrace();
                        entryFailed = jsonArr.length() > 0;

                    }
                }

                // Commits whichever branch began the transaction above, unless an entry failed. This
                // is the only place the transaction ends on the normal path.
                if (!entryFailed) {
                    myDatabase.setTransactionSuccessful();
                }
                myDatabase.endTransaction();

            } catch (Exception e) {
                e.printStackTrace();
                System.gc();
            } finally {
                Log.e("Insert Finish ", "Data Success");
                // Runs after both the commit path and the outer catch; the next step reopens the
                // database.
                myDatabase.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (type.equalsIgnoreCase("Sticker")) {
                new DecodeLatestData(jsonArrayABCs, "ABCs").execute();
            } else if (type.equalsIgnoreCase("ABCs")) {
                new DecodeLatestData(jsonArrayBorders, "Borders").execute();
            } else if (type.equalsIgnoreCase("Borders")) {
                getAppSettingData();
            } else {
                stopSelf();
            }

        }
    }

    //Get App Setting Data ASync
    private void getAppSettingData() {
        String requestURL;
        requestURL = CommonUtilities.SettingUrl;
        // A stored last AMID that is empty or a single space counts as none and is sent as 0,
        // while a stored "57" sends amid=57; "amid=" is appended directly, so SettingUrl has to
        // end with its own query separator.
        if (!objPref.getLastAMID().equals("") && !objPref.getLastAMID().equals(" ")) {
            requestURL += ("amid=" + objPref.getLastAMID());
        } else {
            requestURL += ("amid=" + 0);
        }
        Uri baseUri = Uri.parse(requestURL);
        Uri.Builder uriBuilder = baseUri.buildUpon();

        Log.e("URl ", requestURL);

        jsonObjRequest = new JsonObjectRequest(Request.Method.GET,
                uriBuilder.toString(), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Both flags are read here, and getString throws if either is missing,
                            // in which case no settings decoding starts.
                            responseAppData = response;
                            AppDataSuccess = responseAppData.getString("AppDataSuccess");
                            TodayTrandingSuccess = responseAppData.getString("TodayTrandingSuccess");
                            // AppMaster is always tried first; startDecodingAppSettingData moves
                            // on to the trending data itself when the app flag is not "1".
                            startDecodingAppSettingData("AppMaster");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjRequest.setTag(TAG_REQUEST);
        mVolleyQueue.add(jsonObjRequest);
    }

    /**
     * Chooses the next settings step from the stored flags. AppMaster with flag "1" starts a
     * decode task, AppMaster with any other flag falls through to TodayTrandingMaster, and
     * TodayTrandingMaster without flag "1", or any other type, stops the service. For example,
     * AppDataSuccess "0" with TodayTrandingSuccess "1" skips straight to replacing the trending
     * rows.
     */
    public void startDecodingAppSettingData(String type) {
        try {
            if (type.equalsIgnoreCase("AppMaster")) {
                if (AppDataSuccess.equals("1")) {
                    jsonAppData = responseAppData.getJSONArray("AppMaster");
                    new DecodeAppSettingData(jsonAppData, type).execute();
                } else {
                    startDecodingAppSettingData("TodayTrandingMaster");
                }
            } else if (type.equalsIgnoreCase("TodayTrandingMaster")) {
                if (TodayTrandingSuccess.equals("1")) {
                    jsonTrandingData = responseAppData.getJSONArray("TodayTrandingMaster");
                    new DecodeAppSettingData(jsonTrandingData, type).execute();
                } else {
                    stopSelf();
                }
            } else {
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Second task type, for the settings arrays; its onPostExecute either hands back to
     * startDecodingAppSettingData, where the trending flag is checked, or stops the service.
     */
    public class DecodeAppSettingData extends AsyncTask<Object, Integer, String> {

        String type;
        JSONArray jsonArr;

        public DecodeAppSettingData(JSONArray response, String type) {
            this.jsonArr = response;
            this.type = type;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            // Set when an entry of a non-empty array fails, so none of that array's rows are kept.
            boolean entryFailed = false;
            try {
                myDatabase = DownloadService.this.openOrCreateDatabase(DatabaseAdapter.DATABASE_NAME,
                        SQLiteDatabase.OPEN_READWRITE, null);

                if (type.equalsIgnoreCase("AppMaster")) {/*AppMaster*/
                    // When started from startDecodingAppSettingData this holds, since that method
                    // only starts this type under the same flag.
                    if (AppDataSuccess.equals("1")) {/*If Data Exist then true*/
                        String InsertQuery = "INSERT INTO AppMaster(AMID, DAID, PackageName, AppName, IconPath, FullScreenPath, Category, Status) VALUES (?,?,?,?,?,?,?,?);";

                        SQLiteStatement InsertStatement = myDatabase.compileStatement(InsertQuery);
                        myDatabase.beginTransaction();
                        try {
                            for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject jObj = jsonArr.getJSONObject(i);
                                InsertStatement.clearBindings();
                                // Every column is bound as text from the field of the same name; a
                                // missing field throws and marks the whole array as failed.
                                InsertStatement.bindString(1, jObj.getString("AMID"));
                                InsertStatement.bindString(2, jObj.getString("DAID"));
                                InsertStatement.bindString(3, jObj.getString("PackageName"));
                                InsertStatement.bindString(4, jObj.getString("AppName"));
                                InsertStatement.bindString(5, jObj.getString("IconPath"));
                                InsertStatement.bindString(6, jObj.getString("FullScreenPath"));
                                InsertStatement.bindString(7, jObj.getString("Category"));
                                InsertStatement.bindString(8, jObj.getString("Status"));
                                InsertStatement.execute();
                            }


                            JSONObject jObj = jsonArr.getJSONObject(jsonArr.length() - 1);
                            // Reached only after every row is inserted, so the saved AMID belongs
                            // to data about to be committed; an array ending with AMID "57" makes
                            // the next run's settings request send amid=57.
                            objPref.setLastAMID(jObj.getString("AMID"));
                            Log.e("AMID ", " :: " + objPref.getLastAMID());

                        } catch (Exception e) {
                            e.printStackTrace();
                            entryFailed = jsonArr.length() > 0;

                        }
                    }
                } else if (type.equalsIgnoreCase("TodayTrandingMaster")) {/*TodayTrandingMaster*/
                    if (TodayTrandingSuccess.equals("1")) {
                        // The delete runs inside the same transaction as the inserts, so a failed
                        // entry rolls it back and the old trending rows remain.
                        String DeleteData = "DELETE FROM TodayTrandingMaster WHERE 1";
                        SQLiteStatement DeleteDataStatement = myDatabase.compileStatement(DeleteData);

                        String InsertQuery = "INSERT INTO TodayTrandingMaster(TTID, AMID) VALUES (?,?);";

                        SQLiteStatement InsertStatement = myDatabase.compileStatement(InsertQuery);
                        myDatabase.beginTransaction();
                        try {
                            DeleteDataStatement.clearBindings();
                            DeleteDataStatement.execute();

                            for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject jObj = jsonArr.getJSONObject(i);
                                InsertStatement.clearBindings();
                                InsertStatement.bindString(1, jObj.getString("TTID"));
                                InsertStatement.bindString(2, jObj.getString("AMID"));
                                InsertStatement.execute();
                            }


                            // On an empty array this throws, but entryFailed stays false, so the
                            // delete commits and the table is left empty.
                            jsonArr.getJSONObject(jsonArr.length() - 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            entryFailed = jsonArr.length() > 0;

                        }
                    }
                }

                if (!entryFailed) {
                    myDatabase.setTransactionSuccessful();
                }
                myDatabase.endTransaction();

            } catch (Exception e) {
                e.printStackTrace();
                System.gc();
            } finally {
                Log.e("Insert ", "Success");
                myDatabase.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (type.equalsIgnoreCase("AppMaster")) {
                startDecodingAppSettingData("TodayTrandingMaster");
            } else if (type.equalsIgnoreCase("TodayTrandingMaster")) {
                stopSelf();
            } else {
                stopSelf();
            }
        }
    }


}
