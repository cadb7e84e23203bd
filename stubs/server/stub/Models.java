/*
 * Stand-in for the generation model catalogue: the video and image models the studios, the
 * generation settings and the creative flows offer, with the fields they read (durations, ratios,
 * pointsCost, reference limits, referenceSyntax, parameters, enabled). Studio.java serves them as
 * video/models and image/models.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

final class Models {
    static final JSONArray VIDEO = new JSONArray()
            .put(model("vid-swift-2", "灵动极速 视频", new int[]{5, 10, 15}, new String[]{"16:9", "9:16", "1:1"}, 20, 1, 0, 0, false)
                    .put("parameters", new JSONArray().put(parameter("resolution", "分辨率", "720p", "720p", "1080p"))))
            .put(model("vid-director-1", "灵动导演 多素材", new int[]{5, 8, 12}, new String[]{"16:9", "9:16", "4:3", "1:1"}, 60, 4, 2, 1, true)
                    .put("parameters", new JSONArray().put(parameter("motion", "运动幅度", "medium", "low", "medium", "high"))))
            .put(model("vid-cinema-1", "灵动影院 电影级", new int[]{10, 15}, new String[]{"21:9", "16:9"}, 260, 2, 0, 0, false)
                    .put("parameters", new JSONArray()))
            .put(model("vid-standard", "标准视频", new int[]{5, 10, 15}, new String[]{"4:3", "16:9", "9:16", "1:1"}, 20, 4, 1, 1, false)
                    .put("parameters", new JSONArray()))
            .put(model("vid-pro", "高清视频", new int[]{5, 10}, new String[]{"16:9", "9:16"}, 40, 4, 1, 1, false)
                    .put("parameters", new JSONArray()));

    /** Image models have no length: their one duration is 0, which the studio sends back. */
    static final JSONArray IMAGE = new JSONArray()
            .put(model("img-paint-3", "灵动绘图", new int[]{0}, new String[]{"1:1", "3:4", "4:3", "9:16", "16:9"}, 10, 2, 0, 0, false)
                    .put("parameters", new JSONArray().put(parameter("quality", "画质", "standard", "standard", "hd"))
                            .put(parameter("style", "风格", "natural", "natural", "vivid"))))
            .put(model("img-studio-2", "灵动精绘 多图参考", new int[]{0}, new String[]{"1:1", "3:4", "4:3", "2:3", "3:2"}, 30, 4, 0, 0, true)
                    .put("parameters", new JSONArray().put(parameter("stylize", "风格化", "medium", "low", "medium", "high"))))
            .put(model("img-sketch-1", "灵动速写 免费体验", new int[]{0}, new String[]{"1:1", "4:3"}, 0, 0, 0, 0, false)
                    .put("parameters", new JSONArray()))
            .put(model("img-basic", "基础图片", new int[]{0}, new String[]{"4:3", "3:4", "1:1", "16:9", "9:16"}, 4, 4, 0, 0, false)
                    .put("parameters", new JSONArray()))
            .put(model("img-fine", "精细图片", new int[]{0}, new String[]{"4:3", "3:4", "1:1"}, 8, 4, 0, 0, false)
                    .put("parameters", new JSONArray()));

    static JSONObject model(String id, String name, int[] durations, String[] ratios, int cost, int images, int videos, int audios, boolean syntax) {
        return new JSONObject().put("id", id).put("name", name).put("enabled", true).put("durations", new JSONArray(durations))
                .put("ratios", new JSONArray(ratios)).put("pointsCost", cost).put("maxImages", images).put("maxVideos", videos)
                .put("maxAudios", audios).put("referenceSyntax", syntax);
    }

    static JSONObject parameter(String name, String label, String fallback, String... values) {
        return new JSONObject().put("name", name).put("label", label).put("values", new JSONArray(values)).put("default", fallback);
    }

    /** The model with this id in the list, or null. */
    static JSONObject find(JSONArray models, String id) {
        for (int i = 0; i < models.length(); i++) if (models.getJSONObject(i).getString("id").equals(id)) return models.getJSONObject(i);
        return null;
    }

    /** The chosen enabled model, else the first enabled one. */
    static JSONObject pick(JSONArray list, String... ids) {
        for (String id : ids) {
            JSONObject m = id == null ? null : find(list, id);
            if (m != null && m.getBoolean("enabled")) return m;
        }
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
