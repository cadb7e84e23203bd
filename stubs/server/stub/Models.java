/*
 * Stand-in for the generation back end's model lists, shared by the areas that read them (creative
 * flows, the video and image studio): GET image/models and video/models answer {models: …}.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

final class Models {
    static final JSONArray IMAGE = new JSONArray()
            .put(model("img-basic", "基础图片", 4, true, new int[]{1}, "4:3", "3:4", "1:1", "16:9", "9:16"))
            .put(model("img-fine", "精细图片", 8, true, new int[]{1}, "4:3", "3:4", "1:1"))
            .put(model("img-legacy", "旧版图片", 2, false, new int[]{1}, "1:1"));
    static final JSONArray VIDEO = new JSONArray()
            .put(model("vid-standard", "标准视频", 20, true, new int[]{5, 10, 15}, "4:3", "16:9", "9:16", "1:1"))
            .put(model("vid-pro", "高清视频", 40, true, new int[]{5, 10}, "16:9", "9:16"))
            .put(model("vid-legacy", "旧版视频", 10, false, new int[]{5}, "4:3"));

    static JSONObject model(String id, String name, int pointsCost, boolean enabled, int[] durations, String... ratios) {
        return new JSONObject().put("id", id).put("name", name).put("pointsCost", pointsCost).put("enabled", enabled)
                .put("durations", new JSONArray(durations)).put("ratios", new JSONArray(ratios))
                .put("maxImages", 4).put("maxVideos", 1).put("maxAudios", 1).put("referenceSyntax", false)
                .put("parameters", new JSONArray());
    }

    /** The enabled model with this id, or null. */
    static JSONObject find(JSONArray list, String id) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            if (m.getString("id").equals(id) && m.getBoolean("enabled")) return m;
        }
        return null;
    }

    /** The chosen enabled model, else the first enabled one. */
    static JSONObject pick(JSONArray list, String... ids) {
        for (String id : ids) if (id != null && find(list, id) != null) return find(list, id);
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getBoolean("enabled")) return list.getJSONObject(i);
        return null;
    }

    /** The longest clip the model makes, in seconds. */
    static int longest(JSONObject model) {
        int max = 0;
        JSONArray d = model.getJSONArray("durations");
        for (int i = 0; i < d.length(); i++) max = Math.max(max, d.getInt(i));
        return max;
    }
}
