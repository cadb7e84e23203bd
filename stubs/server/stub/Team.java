/*
 * Stand-in for a team studio: one team owner account (realm "team", role "owner"; username
 * team-owner, password team-owner-2026) and its agents, one figure each in the office view. An
 * agent works while a team job runs on its desk; the others do something else, picked from the
 * current minute, so the office changes between polls without a fixed picture.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

final class Team {
    static final String[] NAMES = {"制片经理", "编剧", "分镜师", "美术", "剪辑"};
    static final String[] IDLE = {"desk", "coffee", "water", "loaf", "lounge", "phone", "meal", "restroom", "walk"};

    static void seed() {
        Accounts.Account owner = Accounts.create("team-owner", "");
        owner.realm = "team";
        owner.role = "owner";
        owner.displayName = "起点工作室";
        owner.passwordHash = Accounts.hash("team-owner-2026");
    }

    /**
     * Running jobs go to the non-manager agents in turn; the manager works while a job awaits
     * review. An idle agent's state comes from its index and the current minute.
     */
    static JSONArray agents(Accounts.Account a) {
        String[] work = new String[NAMES.length];
        for (JSONObject job : Hooks.productionJobs.apply(a)) {
            String status = job.optString("status");
            JSONObject input = job.optJSONObject("input");
            String topic = input == null ? "" : input.optString("topic");
            if (status.equals("awaiting_review") && work[0] == null) work[0] = "审核《" + topic + "》";
            if (status.equals("running") || status.equals("queued"))
                for (int i = 1; i < NAMES.length; i++) if (work[i] == null) { work[i] = "正在处理《" + topic + "》"; break; }
        }
        long minute = System.currentTimeMillis() / 60_000;
        JSONArray out = new JSONArray();
        for (int i = 0; i < NAMES.length; i++) {
            String state = work[i] != null ? "work" : IDLE[(int) ((minute + i * 3) % IDLE.length)];
            out.put(new JSONObject().put("name", NAMES[i]).put("state", state).put("isManager", i == 0)
                    .put("destination", state.equals("walk") ? IDLE[(i + 1) % 8] : "")
                    .put("lastSaid", work[i] != null ? work[i] : ""));
        }
        return out;
    }
}
