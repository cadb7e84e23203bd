/*
 * Joins between the stand-in's areas, so that one area can act on what another does without
 * knowing it: each is set by the area that reacts, and does nothing until then.
 */
package stub;

import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;

final class Hooks {
    interface ScriptApproved { void run(Accounts.Account a, JSONObject job); }
    interface StoryboardReady { void run(Accounts.Account a, String chatId, String title, String storyboard); }

    /** A production job's script was approved (agent-mode jobs start a creative flow). */
    static ScriptApproved scriptApproved = (a, job) -> {};
    /** A storyboard chat's reply is done (it becomes a creative flow linked by chatId). */
    static StoryboardReady storyboardReady = (a, chatId, title, storyboard) -> {};
    /** An account's production jobs as the app reads them (the team's agents work on them). */
    static Function<Accounts.Account, List<JSONObject>> productionJobs = a -> List.of();
}
