/*
 * End-to-end tests of DownloadService against a MockWebServer. setUp points the stored download
 * URL and CommonUtilities.SettingUrl at that server. Each test then sets the content and settings
 * bodies, runs the service one or more times through runService, and checks the recorded request
 * paths and the rows in each table. The dispatcher answers with 404 whenever the body for a path
 * is null, which is how a test makes a request fail.
 */
package love.blur.photoeditor.services;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static love.blur.photoeditor.services.RunDownloadService.rows;
import static love.blur.photoeditor.services.RunDownloadService.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import love.blur.photoeditor.Utils.CommonUtilities;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Two sticker categories with three and one images, two ABCs and one border; the first test
     * expects one row per image, so four Sticker rows.
     */
    static final String CONTENT = "{\"Sticker\":[{\"Sticker\":\"Love\",\"Images\":[\"l1.png\",\"l2.png\",\"l3.png\"]},"
            + "{\"Sticker\":\"Fun\",\"Images\":[\"f1.png\"]}],\"ABCs\":[{\"ABC\":\"A\"},{\"ABC\":\"B\"}],"
            + "\"Borders\":[{\"Borders\":\"Gold\",\"Images\":[\"g1.png\"]}]}";

    MockWebServer server = new MockWebServer();
    /**
     * Both bodies are volatile because the dispatcher reads them on the server's thread while the
     * test thread swaps them between runs.
     */
    volatile String content = CONTENT;
    volatile String settings;

    /**
     * Builds a settings body: flag fills both success fields, each comma-separated AMID becomes
     * one AppMaster entry with fixed other columns, and the single trending entry pairs ttid with
     * the first AMID. For example, settings("1", "5,7", "1") gives apps 5 and 7 and trending row
     * TTID 1, AMID 5.
     */
    static String settings(String flag, String amids, String ttid) {
        StringBuilder apps = new StringBuilder();
        for (String amid : amids.split(",")) {
            apps.append(apps.length() == 0 ? "" : ",").append("{\"AMID\":\"").append(amid).append("\",\"DAID\":\"1\","
                    + "\"PackageName\":\"p\",\"AppName\":\"n\",\"IconPath\":\"i\",\"FullScreenPath\":\"f\",\"Category\":\"c\",\"Status\":\"1\"}");
        }
        return "{\"AppDataSuccess\":\"" + flag + "\",\"TodayTrandingSuccess\":\"" + flag + "\",\"AppMaster\":[" + apps
                + "],\"TodayTrandingMaster\":[{\"TTID\":\"" + ttid + "\",\"AMID\":\"" + amids.split(",")[0] + "\"}]}";
    }

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Paths are matched by prefix because the service adds a query string to each
                // request.
                String body = request.getPath().startsWith("/content.json") ? content
                        : request.getPath().startsWith("/settings?") ? settings : null;
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        // Writes the same keys AppPrefs reads, so the service downloads from this server; it must
        // happen before runService.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putString("DownloadURL", server.url("/").toString()).putString("FileName", "content.json").commit();
        // SettingUrl is a mutable static, so each test resets it to the new server's port, keeping
        // the trailing "?".
        CommonUtilities.SettingUrl = server.url("/settings?").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void contentSyncStoresARowPerImageAndAbc_settingsFlaggedOffStoreNothing() throws Exception {
        // Flag "0" marks both settings parts unsuccessful, and the test expects no AppMaster or
        // TodayTrandingMaster rows.
        settings = settings("0", "5", "1");
        assertTrue(runService(10000));
        // The first request of a run fetches the content file, with the token query appended.
        assertEquals("/content.json?oauth_tocken=123456", server.takeRequest().getPath());
        assertEquals(asList("Love|l1.png", "Love|l2.png", "Love|l3.png", "Fun|f1.png"), rows("Sticker"));
        assertEquals(asList("A", "B"), rows("ABCs"));
        assertEquals(asList("Gold|g1.png"), rows("Borders"));
        assertEquals(emptyList(), rows("AppMaster"));
        assertEquals(emptyList(), rows("TodayTrandingMaster"));
    }

    @Test
    public void settingsSyncAppendsAppsReplacesTrendingAndSendsLastAmid() throws Exception {
        settings = settings("1", "5,7", "1");
        assertTrue(runService(10000));
        settings = settings("1", "9", "2");
        assertTrue(runService(10000));
        // Each run requests content first and settings second; the content requests are discarded
        // here and at the second run.
        server.takeRequest();
        // The first run sends amid=0 before any AMID is stored; the second sends 7, the last AMID
        // from the first run.
        assertEquals("/settings?amid=0", server.takeRequest().getPath());
        server.takeRequest();
        assertEquals("/settings?amid=7", server.takeRequest().getPath());
        // AppMaster rows accumulate across runs (5, 7, then 9), while the trending table keeps
        // only the latest row, 2|9.
        assertEquals(asList("5|1|p|n|i|f|c|1", "7|1|p|n|i|f|c|1", "9|1|p|n|i|f|c|1"), rows("AppMaster"));
        assertEquals(asList("2|9"), rows("TodayTrandingMaster"));
    }

    @Test
    public void secondSyncSkipsStoredNamesAndAddsNewOnes() throws Exception {
        settings = settings("0", "5", "1");
        assertTrue(runService(10000));
        content = "{\"Sticker\":[{\"Sticker\":\"Love\",\"Images\":[\"l4.png\"]},{\"Sticker\":\"New\",\"Images\":[\"n1.png\"]}],"
                + "\"ABCs\":[{\"ABC\":\"A\"},{\"ABC\":\"C\"}],"
                + "\"Borders\":[{\"Borders\":\"Gold\",\"Images\":[\"g2.png\"]},{\"Borders\":\"Silver\",\"Images\":[\"s1.png\"]}]}";
        // Names already stored (Love, A, Gold) are skipped whole, so l4.png and g2.png are not
        // added, while the new names New, C and Silver are.
        assertTrue(runService(10000));
        assertEquals(asList("Love|l1.png", "Love|l2.png", "Love|l3.png", "Fun|f1.png", "New|n1.png"), rows("Sticker"));
        assertEquals(asList("A", "B", "C"), rows("ABCs"));
        assertEquals(asList("Gold|g1.png", "Silver|s1.png"), rows("Borders"));
    }

    @Test
    public void failedContentRequestStoresNothingAndDoesNotStop() throws Exception {
        // A null body makes the content request return 404.
        content = null;
        settings = settings("1", "5", "1");
        // The service is expected not to stop itself, and the single request shows settings are
        // never fetched after the failure.
        assertFalse(runService(2000));
        assertEquals(1, server.getRequestCount());
        for (String table : RunDownloadService.TABLES) {
            assertEquals(emptyList(), rows(table));
        }
    }
}
