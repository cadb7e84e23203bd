/*
 * An encrypted on-disk cache of response bodies and their ETags, keyed by a scope and a request
 * path. scope maps a session to a key: a fixed public scope for app/config, an account scope once
 * bind has linked the session's hash, a per-session hash otherwise, and empty with no session,
 * which get and put treat as uncached. put keeps only whitelisted paths, encrypts them with an
 * AES-GCM key from the Android keystore, then evicts rows. get decrypts and drops any row it
 * cannot read. Every instance shares one connection, and every query here is serialized on LOCK.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class NativeCache {
    static final class Entry {
        final String body; final String etag;
        Entry(String b,String t) { body=b; etag=t; }
    }
    /**
     * Guards sharedDb creation and every query, because all instances share one connection.
     */
    static final Object LOCK = new Object();
    static SQLiteDatabase sharedDb;        // 所有实例共享的连接, 不关闭
    final SQLiteDatabase db;
    /**
     * Returns the SHA-256 of the UTF-8 text as 64 lowercase hex characters; sessions and accounts
     * are stored only in this form.
     */
    static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            // Masking with 255 makes negative bytes print as two hex digits, e.g. -1 becomes ff.
            for (byte b : hash) out.append(String.format("%02x", b & 255));
            return out.toString();
        } catch (Exception ex) { throw new IllegalStateException(ex); }
    }
    NativeCache(Context ctx) {
        // 进程内只打开一次数据库连接, 后续实例共用.
        synchronized (LOCK) {
            if (null == sharedDb) {
                File file = new File(ctx.getNoBackupFilesDir(), "content-cache.sqlite");
                sharedDb = SQLiteDatabase.openOrCreateDatabase(file, null);
            }
            db = sharedDb;
            // The primary key (scope, path) makes INSERT OR REPLACE overwrite the earlier copy of
            // a response.
            db.execSQL("CREATE TABLE IF NOT EXISTS responses(scope TEXT,path TEXT,iv TEXT,body " +
                    "BLOB,etag TEXT,touched INTEGER,PRIMARY KEY(scope,path))");
            db.execSQL("CREATE TABLE IF NOT EXISTS bindings(session_hash TEXT PRIMARY KEY,scope TEXT)");
        }
    }
    static boolean eligible(String path) {
        // Only these paths are cached. The id forms need exactly 36 characters of lowercase hex
        // and hyphens, and paged support results count only with a before= query.
        return path.equals("app/config") || path.equals("local-ai/skills") ||
                path.equals("local-ai/chats") ||
                path.matches("local-ai/chats/[a-f0-9-]{36}") ||
                path.matches("local-ai/attachments/[a-f0-9-]{36}") ||
                path.equals("support") || path.startsWith("support?before=") ||
                path.equals("notifications");
    }
    String scope(String session, String path) {
        if (path.equals("app/config")) return "public";
        // An empty scope turns off caching in both get and put.
        if (session.isEmpty()) return "";
        synchronized (LOCK) {
            try (android.database.Cursor cursor = db.rawQuery(
                    "SELECT scope FROM bindings WHERE session_hash=?", new String[]{hash(session)})) {
                // Without a binding each session gets its own scope; after bind, sessions of the
                // same account share one.
                return cursor.moveToFirst() ? cursor.getString(0) :
                        "session-" + hash(session);
            }
        }
    }
    void bind(String session, String account) {
        if (session.isEmpty() || account.isEmpty()) return;
        synchronized (LOCK) {
            db.execSQL("INSERT OR REPLACE INTO bindings VALUES(?,?)",
                    new Object[]{hash(session), "account-" + hash(account)});
        }
    }
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is created on first use and found again through its alias after that.
        if (!store.containsAlias("lingdong_content_cache")) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("lingdong_content_cache",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("lingdong_content_cache", null);
    }
    Entry get(String scope, String path) {
        if (scope.isEmpty()) return null;
        synchronized (LOCK) {
            try (android.database.Cursor cursor = db.rawQuery("SELECT iv,body,etag FROM responses " +
                    "WHERE scope=? AND path=?", new String[]{scope, path})) {
                if (!cursor.moveToFirst()) return null;
                // Any failure, such as a lost key or an altered row, goes to the catch, which
                // deletes the row and reports a miss.
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                        Base64.decode(cursor.getString(0), Base64.NO_WRAP)));
                return new Entry(new String(cipher.doFinal(cursor.getBlob(1)), "UTF-8"),
                        cursor.getString(2));
            } catch (Exception ex) { remove(scope, path); return null; }
        }
    }
    void put(String scope, String path, String body, String etag) {
        // Empty scopes, paths off the whitelist and bodies over 12,000,000 chars are skipped
        // without notice.
        if (scope.isEmpty() || !eligible(path) || body.length() > 12_000_000) return;
        synchronized (LOCK) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Encrypting without a parameter spec lets the cipher pick a fresh IV, which is
                // stored in base64 next to the row.
                cipher.init(Cipher.ENCRYPT_MODE, key());
                db.execSQL("INSERT OR REPLACE INTO responses VALUES(?,?,?,?,?,?)",
                        new Object[]{scope, path, Base64.encodeToString(cipher.getIV(),
                                Base64.NO_WRAP), cipher.doFinal(body.getBytes("UTF-8")),
                                etag == null ? "" : etag, System.currentTimeMillis()});
                // Deletes the row with the oldest touched value until there are at most 200 rows
                // and 67,108,864 body bytes (64 MiB); only put sets touched, so the entry written
                // longest ago goes first.
                while (true) {
                    try (android.database.Cursor cursor = db.rawQuery(
                            "SELECT count(*),COALESCE(sum(length(body)),0) FROM responses", null)) {
                        cursor.moveToFirst();
                        if (cursor.getLong(0) <= 200 && cursor.getLong(1) <= 67_108_864) break;
                    }
                    db.execSQL("DELETE FROM responses WHERE rowid=(SELECT rowid FROM responses " +
                            "ORDER BY touched LIMIT 1)");
                }
            } catch (Exception ignored) {}
        }
    }
    void remove(String scope, String path) {
        synchronized (LOCK) {
            db.delete("responses", "scope=? AND path=?", new String[]{scope, path});
        }
    }
}
