/*
 * Stand-in for generated media: each image is a solid-colour PNG made for it, each video the one
 * small placeholder clip (stubs/server/placeholder.mp4) with a PNG poster. Served under
 * /api/image/media/<id> and /api/video/media/<id>; preview=1 gives the PNG.
 */
package stub;

import static stub.StubServer.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class Media implements StubServer.Area {
    static final class Item { String owner, kind; byte[] png; }
    static final Map<String, Item> ITEMS = new HashMap<>();

    static String url(String kind, String id) { return "https://app.example/api/" + kind + "/media/" + id; }

    /** A new image of w×h in one colour, owned by the account; answers its id. */
    static String image(Accounts.Account owner, int w, int h, int rgb) { return put(owner, "image", png(w, h, rgb)); }

    /** A new video (the placeholder clip) whose poster is w×h in one colour; answers its id. */
    static String video(Accounts.Account owner, int w, int h, int rgb) { return put(owner, "video", png(w, h, rgb)); }

    static String put(Accounts.Account owner, String kind, byte[] png) {
        Item item = new Item();
        item.owner = owner == null ? "" : owner.id;
        item.kind = kind;
        item.png = png;
        String id = uuid();
        ITEMS.put(id, item);
        return id;
    }

    /** A colour made from text, so that different inputs give different images. */
    static int colour(String text) { return 0x404040 | (text.hashCode() & 0xBFBFBF); }

    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
                byte[] row = new byte[1 + w * 3];
                for (int x = 0; x < w; x++) { row[1 + x * 3] = (byte) (rgb >> 16); row[2 + x * 3] = (byte) (rgb >> 8); row[3 + x * 3] = (byte) rgb; }
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            new DataOutputStream(ihdr).writeInt(w);
            new DataOutputStream(ihdr).writeInt(h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws Exception {
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    @Override public Res handle(Req r) throws Exception {
        String[] p = r.sub.split("/");
        if (!r.method.equals("GET") || p.length != 3 || !p[1].equals("media") || !(p[0].equals("image") || p[0].equals("video"))) return null;
        Item item = ITEMS.get(p[2]);
        // An image is also served under /api/video/media/: the studio's image loader and the archive screen read only that path.
        if (item != null && item.kind.equals("image") && p[0].equals("video")) return new Res(item.png, "image/png");
        if (item == null || !item.kind.equals(p[0])) throw new Fail(404, "作品不存在或已删除");
        if (item.kind.equals("image") || r.query.containsKey("preview")) return new Res(item.png, "image/png");
        return new Res(Files.readAllBytes(Paths.get(System.getProperty("stub.video", "stubs/server/placeholder.mp4"))), "video/mp4");
    }
}
