/*
 * Stand-in for the customer-service chat: each account's messages with a growing seq, pages of
 * older messages by beforeCursor, the unread count of service replies and read receipts. The
 * service side answers every user message with a plain acknowledgement naming what was asked; the
 * answer arrives with the next fetch after the message (as the app polls), and a "support" notice
 * goes to the message centre with it.
 */
package stub;

import static stub.StubServer.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Support implements StubServer.Area {
    static final int PAGE = 20;

    static final class Chat {
        final List<JSONObject> messages = new ArrayList<>();
        final List<String> unanswered = new ArrayList<>();
        final Set<String> requests = new HashSet<>();
        long readSeq;
    }

    static final Map<String, Chat> CHATS = new HashMap<>();

    static Chat of(Accounts.Account a) { return CHATS.computeIfAbsent(a.id, k -> new Chat()); }

    static JSONObject add(Chat chat, String role, String text) {
        JSONObject message = new JSONObject().put("seq", chat.messages.size() + 1).put("at", System.currentTimeMillis())
                .put("role", role).put("text", text);
        chat.messages.add(message);
        return message;
    }

    /** The service's answer to each message that has none yet. */
    static void answer(Accounts.Account a, Chat chat) {
        for (String question : chat.unanswered) {
            String topic = question.length() > 40 ? question.substring(0, 40) + "…" : question;
            String reply = "你好，已收到你关于「" + topic + "」的留言，我们会尽快处理，并在这里回复你。";
            long seq = add(chat, "admin", reply).getLong("seq");
            Notices.add(a, "support:" + seq, "support", "done", "客服回复了你的留言", reply, "", false);
        }
        chat.unanswered.clear();
    }

    /** The newest page, or the page before cursor. */
    static JSONObject page(Chat chat, long before) {
        int end = chat.messages.size();
        if (before > 0) end = (int) Math.min(end, before - 1);
        int start = Math.max(0, end - PAGE);
        long unread = 0;
        for (JSONObject m : chat.messages) if (m.getString("role").equals("admin") && m.getLong("seq") > chat.readSeq) unread++;
        return new JSONObject().put("messages", new JSONArray(chat.messages.subList(start, end)))
                .put("beforeCursor", start > 0 ? start + 1 : 0).put("unread", unread).put("lastSeq", chat.messages.size());
    }

    @Override public Res handle(Req r) throws Exception {
        if (r.is("GET", "support")) {
            Accounts.Account a = r.me();
            Chat chat = of(a);
            answer(a, chat);
            long before;
            try { before = Long.parseLong(r.q("before", "0")); } catch (NumberFormatException e) { throw new Fail(400, "请求内容有误"); }
            return ok(page(chat, before));
        }
        if (r.is("POST", "support")) {
            Accounts.Account a = r.me();
            Chat chat = of(a);
            String text = r.json().optString("text").trim(), requestId = r.json().optString("requestId");
            if (text.isEmpty()) throw new Fail(400, "请输入留言内容");
            if (text.length() > 3000) throw new Fail(400, "留言最多 3000 字");
            if (requestId.isEmpty() || chat.requests.add(requestId)) {
                add(chat, "user", text);
                chat.unanswered.add(text);
            }
            return ok(page(chat, 0));
        }
        if (r.is("POST", "support/read")) {
            Accounts.Account a = r.me();
            Chat chat = of(a);
            chat.readSeq = Math.max(chat.readSeq, Math.min(r.json().optLong("lastSeq"), chat.messages.size()));
            for (JSONObject item : Notices.of(a)) {
                String id = item.optString("id");
                if (item.optString("kind").equals("support") && id.startsWith("support:")
                        && Long.parseLong(id.substring(8)) <= chat.readSeq) item.put("read", true);
            }
            return ok();
        }
        return null;
    }
}
