/*
 * Stand-in for the notification store behind the message centre: the items every other area
 * adds when something happens for an account (a job awaiting review, finished media, a deal
 * reviewed, a support reply). The notifications area serves them; the areas that own a creation
 * register how to delete it, for notifications/delete with deleteCreation.
 */
package stub;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.json.JSONArray;
import org.json.JSONObject;

final class Notices {
    /** accountId → items, newest last. */
    static final Map<String, List<JSONObject>> ITEMS = new HashMap<>();
    /** kind → (account, ref) → the deleted prefixes (notification ids and cached app paths). */
    static final Map<String, BiFunction<Accounts.Account, String, JSONArray>> DELETERS = new HashMap<>();

    static List<JSONObject> of(Accounts.Account a) { return ITEMS.computeIfAbsent(a.id, k -> new ArrayList<>()); }

    /**
     * Adds or replaces the item with this id, unread and newest. pending marks an item that waits
     * for the user's review.
     */
    static JSONObject add(Accounts.Account a, String id, String kind, String status, String title, String summary, String ref, boolean pending) {
        List<JSONObject> items = of(a);
        items.removeIf(item -> item.optString("id").equals(id));
        JSONObject item = new JSONObject().put("id", id).put("kind", kind).put("status", status).put("title", title)
                .put("summary", summary).put("ref", ref).put("pending", pending).put("notify", true).put("read", false)
                .put("createdAt", Instant.now().toString()).put("accountId", a.id);
        items.add(item);
        return item;
    }
}
