/*
 * Checks team mode end to end. A team owner signs in by password, goes from the home screen to the
 * studio through the "我的" tab, and the studio's OfficeView fills with pets from the team's status.
 * A new production job must set one more pet to work at a desk, and its topic must open
 * ScriptChatActivity. The pets are read from OfficeView's private field by reflection. A second
 * test shows that a public account gets no team entry.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Team mode: a team owner's studio, its office fed from the team's status. */
@RunWith(RobolectricTestRunner.class)
public class TeamModeTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the private field named "pets" by reflection. Renaming that field in OfficeView breaks
     * this helper at run time, not at compile time.
     */
    @SuppressWarnings("unchecked")
    static List<OfficeView.Pet> pets(OfficeView office) throws Exception {
        Field field = OfficeView.class.getDeclaredField("pets");
        field.setAccessible(true);
        return (List<OfficeView.Pet>) field.get(office);
    }

    /**
     * Counts the pets whose state is "work".
     */
    static long working(OfficeView office) throws Exception { return pets(office).stream().filter(p -> p.state.equals("work")).count(); }

    @Test public void ownerReachesTheStudioAndANewRunningJobSetsAnAgentWorking() throws Exception {
        Stand.up();
        NativeApi api = new NativeApi(app);
        api.accountAuth(false, new JSONObject().put("username", "team-owner").put("password", "team-owner-2026"));
        MainActivity home = MainActivityTest.launch(MainActivityTest.launcher());
        Stand.tap(home, "我的");
        Stand.tap(home, "历史项目与制作审核");
        Intent team = Shadows.shadowOf(app).getNextStartedActivity();
        assertTrue(team.getBooleanExtra("teamMode", false));
        MainActivity studio = Robolectric.buildActivity(MainActivity.class, team).setup().get();
        // The studio is ready once five pets are shown, and the first of them must be the manager
        // "制片经理".
        Stand.await(() -> { try { return pets(studio.office).size() == 5; } catch (Exception e) { throw new AssertionError(e); } });
        assertEquals("制片经理", pets(studio.office).get(0).name);
        // The count is captured first, so the test only needs one more working pet after the job,
        // whatever the starting count is.
        long before = working(studio.office);
        api.productionPost("jobs", new JSONObject().put("topic", "工作室的新项目：婆婆的生日宴").put("durationSeconds", 60), java.util.UUID.randomUUID().toString());
        Stand.later(7);
        Stand.await(() -> { try { return working(studio.office) == before + 1 && Stand.shows(studio, "婆婆的生日宴"); } catch (Exception e) { throw new AssertionError(e); } });
        // The manager comes first, yet the employees fill the desks from the first one.
        float[][] desks = {{190, 300}, {520, 300}, {190, 520}, {520, 520}};
        List<OfficeView.Pet> pets = pets(studio.office);
        // Index 0 is the manager, so the pet at index i should sit at desk i-1, capped at the last
        // desk. For example, pet 1 sits at (190, 300) and pet 4 at (520, 520). With five pets the
        // cap is never reached.
        for (int i = 1; i < pets.size(); i++) if (pets.get(i).state.equals("work"))
            assertArrayEquals(desks[Math.min(i - 1, 3)], new float[]{pets.get(i).tx, pets.get(i).ty}, 0);
        Stand.tap(studio, "婆婆的生日宴");
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ScriptChatActivity.class.getName(), opened.getComponent().getClassName());
        // The started chat must name a job through a non-empty jobId extra.
        assertFalse(opened.getStringExtra("jobId").isEmpty());
    }

    @Test public void aPublicAccountHasNoTeamEntry() throws Exception {
        Stand.signIn(app, "个人" + System.nanoTime() % 10000);
        MainActivity home = MainActivityTest.launch(MainActivityTest.launcher());
        Stand.tap(home, "我的");
        // Waits for the "我的" page ("退出登录") and for the loaded identity's realm to be "public". A
        // null identity counts as not loaded yet.
        Stand.await(() -> Stand.shows(home, "退出登录") && "public".equals(home.identity == null ? "" : home.identity.optString("realm")));
        assertFalse(Stand.shows(home, "历史项目与制作审核"));
    }
}
