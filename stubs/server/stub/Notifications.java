/*
 * Stand-in for the notification feed the message centre and the background reminders read: an
 * account's items from the Notices store (newest first), marking items read, and deleting items;
 * with deleteCreation the area that owns an item's creation deletes it too (Notices.DELETERS, by
 * item kind), and every item under the prefixes it reports goes with it.
 */
package stub;

import static stub.StubServer.*;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Notifications implements StubServer.Area {
    static JSONObject feed(Accounts.Account a) {
        List<JSONObject> items = Notices.of(a);
        JSONArray out = new JSONArray();
        int unread = 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            out.put(items.get(i));
            if (!items.get(i).optBoolean("read")) unread++;
        }
        return new JSONObject().put("accountId", a.id).put("unread", unread).put("items", out);
    }

    static JSONObject item(Accounts.Account a, String id) {
        for (JSONObject item : Notices.of(a)) if (item.optString("id").equals(id)) return item;
        return null;
    }

    @Override public Res handle(Req r) throws Exception {
        if (r.is("GET", "notifications")) return ok(feed(r.me()));
        if (r.is("POST", "notifications/read")) {
            Accounts.Account a = r.me();
            JSONArray ids = r.json().optJSONArray("ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject item = item(a, ids.optString(i));
                if (item != null) item.put("read", true);
            }
            return ok();
        }
        if (r.is("POST", "notifications/delete")) {
            Accounts.Account a = r.me();
            JSONArray ids = r.json().optJSONArray("ids"), prefixes = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject item = item(a, ids.optString(i));
                if (item == null) continue;
                Notices.of(a).remove(item);
                var deleter = Notices.DELETERS.get(item.optString("kind"));
                if (r.json().optBoolean("deleteCreation") && deleter != null && !item.optString("ref").isEmpty()) {
                    JSONArray gone = deleter.apply(a, item.optString("ref"));
                    for (int j = 0; j < gone.length(); j++) prefixes.put(gone.getString(j));
                }
            }
            Notices.of(a).removeIf(item -> {
                for (int j = 0; j < prefixes.length(); j++) if (item.optString("id").startsWith(prefixes.getString(j))) return true;
                return false;
            });
            return ok(new JSONObject().put("deletedPrefixes", prefixes));
        }
        return null;
    }
}
