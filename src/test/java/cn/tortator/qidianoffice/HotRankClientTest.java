/*
 * Signs a new account in, publishes one titled video to two platforms and syncs metrics, then
 * reads the hot list twice through HotRankClient. The first read must store a hot_session cookie
 * in the "hot-rank" preferences, contain the title exactly twice and keep likes non-increasing.
 * After a sleep past the session lifetime, the second read must have replaced the cookie yet still
 * start with the same id.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hot list against the hot-rank stand-in, whose sessions last 2 s in tests. */
@RunWith(RobolectricTestRunner.class)
public class HotRankClientTest {
    @Test public void listsPublishedVideosMostLikedFirstAndSignsInAgainAfterTheCookieExpires() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The nanoTime suffix keeps user names apart across runs, e.g. 123456789 % 10000 gives
        // 6789.
        Stand.signIn(app, "热榜" + System.nanoTime() % 10000);
        DistributionClient client = new DistributionClient(app);
        String title = "热榜视频" + System.nanoTime() % 100000;
        Stand.published(app, client, title, "douyin", "bilibili");
        // Metrics are synced before listing, so the published videos carry the likes that the
        // ordering check compares.
        client.call("metrics/sync", "POST", null);
        SharedPreferences prefs = app.getSharedPreferences("hot-rank", Context.MODE_PRIVATE);

        JSONArray first = new HotRankClient(app).list(1, 50);
        String cookie = prefs.getString("session", "");
        assertTrue(cookie, cookie.startsWith("hot_session="));
        int mine = 0;
        for (int i = 0; i < first.length(); i++) {
            if (first.getJSONObject(i).getString("title").equals(title)) mine++;
            // Each row is compared with the one before it, so row 0 is skipped; equal likes pass.
            if (i > 0) assertTrue(first.getJSONObject(i - 1).getLong("likes") >= first.getJSONObject(i).getLong("likes"));
        }
        // Two rows, one for each platform the title went to.
        assertEquals(2, mine);

        // The sleep outlasts the session, so the next list has to sign in again.
        Thread.sleep(2200);
        JSONArray again = new HotRankClient(app).list(1, 50);
        assertNotEquals(cookie, prefs.getString("session", ""));
        assertEquals(first.getJSONObject(0).getString("id"), again.getJSONObject(0).getString("id"));
    }
}
