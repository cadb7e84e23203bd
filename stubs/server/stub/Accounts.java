/*
 * Stand-in for the account server: sign-in by SMS or e-mail code (the codes are written to this
 * server's log, where a person or a test reads them), password sign-in and reset, sessions,
 * identity, account details and their changes, status and production/status, app/config.
 */
package stub;

import static stub.StubServer.*;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class Accounts implements StubServer.Area {
    static final class Account {
        String id = uuid(), username, displayName, phone = "", email = "", passwordHash = "";
        String realm = "public", role = "member";
        /** The points balance; every change is a ledger entry {amount, createdAt, note}. */
        long points;
        final org.json.JSONArray ledger = new org.json.JSONArray();

        /** Adds (or, negative, takes) points; a charge the balance can't pay is refused. */
        void points(long amount, String note) {
            if (points + amount < 0) throw new Fail(402, "积分不足，请先充值");
            points += amount;
            ledger.put(new JSONObject().put("amount", amount).put("createdAt", System.currentTimeMillis()).put("note", note));
        }
    }

    /** A code sent to one contact for one purpose. */
    static final class Code { String value; long sentAt, expiresAt; }

    static final List<Account> ACCOUNTS = new ArrayList<>();
    static final Map<String, Account> SESSIONS = new HashMap<>();
    static final Map<String, Code> CODES = new HashMap<>();
    static final long COOLDOWN = 60;
    static final SecureRandom RANDOM = new SecureRandom();

    static Account bySession(String session) { return session.isEmpty() ? null : SESSIONS.get(session); }

    static Account find(String contact) {
        for (Account a : ACCOUNTS)
            if (contact.equals(a.username) || contact.equals(a.phone) || contact.equals(a.email)) return a;
        return null;
    }

    static JSONObject identity(Account a) {
        return new JSONObject().put("id", a.id).put("realm", a.realm).put("role", a.role)
                .put("username", a.username).put("displayName", a.displayName);
    }

    static String hash(String password) { return sha256("pw|" + password); }

    /** Writes a new code for contact+purpose to the log, unless the last one is still cooling down. */
    static JSONObject sendCode(String contact, String purpose) {
        long now = System.currentTimeMillis();
        Code old = CODES.get(purpose + ":" + contact);
        if (old != null && now - old.sentAt < COOLDOWN * 1000) throw new Fail(429, "验证码发送太频繁，请稍后再试");
        Code code = new Code();
        code.value = String.format("%06d", RANDOM.nextInt(1_000_000));
        code.sentAt = now;
        code.expiresAt = now + 10 * 60_000;
        CODES.put(purpose + ":" + contact, code);
        log("[code] " + purpose + " " + contact + " " + code.value);
        return new JSONObject().put("cooldown", COOLDOWN);
    }

    /** Checks a code; consume=false leaves it usable for a second call. */
    static void checkCode(String contact, String purpose, String value, boolean consume) {
        Code code = CODES.get(purpose + ":" + contact);
        if (code == null || code.expiresAt < System.currentTimeMillis() || !code.value.equals(value))
            throw new Fail(400, "验证码错误或已过期");
        if (consume) CODES.remove(purpose + ":" + contact);
    }

    static Res signIn(Account a) {
        String session = uuid().replace("-", "") + uuid().replace("-", "");
        SESSIONS.put(session, a);
        Res res = ok(new JSONObject().put("ok", true).put("identity", identity(a)));
        res.cookies.add("qidian_session=" + session + "; Path=/; HttpOnly; Secure");
        return res;
    }

    static String contactOf(JSONObject body) {
        String phone = body.optString("phone"), email = body.optString("email");
        if (!phone.isEmpty()) {
            if (!phone.matches("1[3-9]\\d{9}")) throw new Fail(400, "请输入正确的手机号");
            return phone;
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "请输入正确的邮箱");
        return email.toLowerCase();
    }

    static void checkPassword(String password, String confirm) {
        if (password.length() < 10 || password.length() > 128) throw new Fail(400, "密码需为 10-128 位");
        if (!password.equals(confirm)) throw new Fail(400, "两次输入的密码不一致");
    }

    static Account create(String username, String contact) {
        if (!username.matches("[\\p{L}\\p{N}_-]{3,32}")) throw new Fail(400, "用户名需3—32位文字、数字或下划线");
        if (find(username) != null) throw new Fail(409, "用户名已被使用");
        Account a = new Account();
        a.username = username;
        a.displayName = username;
        if (contact.contains("@")) a.email = contact; else if (!contact.isEmpty()) a.phone = contact;
        a.points(Long.getLong("stub.welcomePoints", 200), "新用户赠送积分");
        ACCOUNTS.add(a);
        return a;
    }

    @Override public Res handle(Req r) throws Exception {
        JSONObject b;
        switch (r.method + " " + r.sub) {
            case "GET app/config":
                return ok(new JSONObject().put("config", new JSONObject().put("brand", "起点 AI 办公室")));
            case "POST auth/sms-code":
                b = r.json();
                if (b.optString("purpose").equals("reset") && find(contactOf(b)) == null) throw new Fail(404, "该手机号尚未注册");
                return ok(sendCode(contactOf(b), b.optString("purpose", "login")));
            case "POST auth/email-code":
                b = r.json();
                if (b.optString("purpose").equals("reset") && find(contactOf(b)) == null) throw new Fail(404, "该邮箱尚未注册");
                return ok(sendCode(contactOf(b), b.optString("purpose", "login")));
            case "POST auth/quick-login": {
                b = r.json();
                String contact = contactOf(b);
                Account a = find(contact);
                checkCode(contact, "login", b.optString("code"), false);
                if (a == null) {
                    String name = b.optString("username").trim();
                    if (name.isEmpty()) return ok(new JSONObject().put("needsUsername", true));
                    a = create(name, contact);
                }
                CODES.remove("login:" + contact);
                return signIn(a);
            }
            case "POST auth/login": {
                b = r.json();
                Account a = find(b.optString("username").trim());
                if (a == null || a.passwordHash.isEmpty() || !a.passwordHash.equals(hash(b.optString("password"))))
                    throw new Fail(400, "账号或密码错误");
                return signIn(a);
            }
            case "POST auth/register": {
                b = r.json();
                checkPassword(b.optString("password"), b.optString("confirmPassword", b.optString("password")));
                Account a = create(b.optString("username").trim(), "");
                a.passwordHash = hash(b.optString("password"));
                return signIn(a);
            }
            case "POST auth/reset": {
                b = r.json();
                String contact = contactOf(b);
                Account a = find(contact);
                if (a == null) throw new Fail(404, "账号不存在");
                checkPassword(b.optString("password"), b.optString("confirmPassword"));
                checkCode(contact, "reset", b.optString(b.has("phone") ? "phoneCode" : "emailCode"), true);
                a.passwordHash = hash(b.optString("password"));
                return ok();
            }
            case "GET auth/identity":
                return ok(identity(r.me()));
            case "POST auth/logout": {
                SESSIONS.remove(r.session);
                Res res = ok();
                res.cookies.add("qidian_session=; Path=/; Max-Age=0");
                return res;
            }
            case "GET account": {
                Account a = r.me();
                JSONObject out = new JSONObject().put("username", a.username).put("displayName", a.displayName)
                        .put("passwordRequired", !a.passwordHash.isEmpty())
                        .put("verificationChannel", a.phone.isEmpty() ? "email" : "phone");
                if (!a.phone.isEmpty()) out.put("phone", a.phone);
                if (!a.email.isEmpty()) out.put("email", a.email);
                return ok(out);
            }
            case "POST account/code": {
                Account a = r.me();
                String contact = r.json().optString("channel").equals("email") ? a.email : a.phone;
                if (contact.isEmpty()) throw new Fail(400, "当前账号未绑定该联系方式");
                return ok(sendCode(contact, "verify"));
            }
            case "POST account/binding-code": {
                r.me();
                String contact = contactOf(r.json());
                if (find(contact) != null) throw new Fail(409, "该联系方式已被其他账号使用");
                return ok(sendCode(contact, "bind"));
            }
            case "POST account":
                return ok(update(r.me(), r.json()));
            case "GET status":
            case "GET production/status": {
                Account a = r.me();
                JSONObject status = new JSONObject().put("available", true)
                        .put("account", new JSONObject().put("displayName", a.displayName).put("realm", a.realm).put("role", a.role));
                if (a.realm.equals("team")) status.put("agents", Team.agents(a));
                return ok(status);
            }
            default:
                return null;
        }
    }

    /** Profile changes need nothing more; contact and password changes prove the current owner, whose code is used up only by a change made. */
    static JSONObject update(Account a, JSONObject b) {
        String kind = b.optString("kind"), owner = a.phone.isEmpty() ? a.email : a.phone;
        boolean byCode = !kind.equals("profile") && a.passwordHash.isEmpty();
        if (!kind.equals("profile")) {
            if (!a.passwordHash.isEmpty()) {
                if (!a.passwordHash.equals(hash(b.optString("currentPassword")))) throw new Fail(400, "当前密码不正确");
            } else {
                checkCode(owner, "verify", b.optString("currentCode"), false);
            }
        }
        switch (kind) {
            case "profile": {
                String name = b.optString("displayName").trim();
                if (name.isEmpty() || name.length() > 20) throw new Fail(400, "昵称需为 1-20 个字符");
                a.displayName = name;
                break;
            }
            case "phone": {
                String phone = contactOf(new JSONObject().put("phone", b.optString("phone")));
                checkCode(phone, "bind", b.optString("phoneCode"), true);
                a.phone = phone;
                break;
            }
            case "email": {
                String email = contactOf(new JSONObject().put("email", b.optString("email")));
                checkCode(email, "bind", b.optString("emailCode"), true);
                a.email = email;
                break;
            }
            case "password":
                checkPassword(b.optString("password"), b.optString("confirmPassword"));
                a.passwordHash = hash(b.optString("password"));
                break;
            default:
                throw new Fail(400, "不支持的修改");
        }
        if (byCode) CODES.remove("verify:" + owner);
        return new JSONObject().put("ok", true);
    }
}
