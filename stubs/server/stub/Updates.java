/*
 * Stand-in for the update server at https://updates.example, which CloudUpdater reads:
 * /app-version.json announces the one file served under /downloads/ with that file's real size
 * and SHA-256. The announced version is a setting: stub.updateVersionCode (2) and
 * stub.updateVersionName (1.1.0). The file is a plain ZIP made here (a note and some bytes), no
 * signed package of this app, so the app's check refuses it.
 */
package stub;

import static stub.StubServer.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

final class Updates implements StubServer.Area {
    final long versionCode = Long.getLong("stub.updateVersionCode", 2);
    final String versionName = System.getProperty("stub.updateVersionName", "1.1.0");
    final String path = "/downloads/qidian-office-" + versionName + ".apk";
    final byte[] file;

    Updates() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("起点 AI 办公室 " + versionName + " 更新包的替身文件，不是可以安装的应用。\n").getBytes(StandardCharsets.UTF_8));
            byte[] filler = new byte[96 * 1024];
            new Random(versionName.hashCode()).nextBytes(filler);
            zip.putNextEntry(new ZipEntry("filler.bin"));
            zip.write(filler);
        }
        file = out.toByteArray();
    }

    @Override public Res handle(Req r) throws Exception {
        if (!r.host.equals("updates.example") || !r.method.equals("GET")) return null;
        if (r.path.equals("/app-version.json")) {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) hash.append(String.format("%02x", b & 255));
            return ok(new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                    .put("notes", "版本 " + versionName + "：优化体验与稳定性\n修复已知问题").put("url", "https://updates.example" + path)
                    .put("sha256", hash.toString()).put("size", file.length));
        }
        if (r.path.equals(path)) return new Res(file, "application/vnd.android.package-archive");
        throw new Fail(404, "没有找到这个文件");
    }
}
