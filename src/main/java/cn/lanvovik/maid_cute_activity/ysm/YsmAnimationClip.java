package cn.lanvovik.maid_cute_activity.ysm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * A parsed GeckoLib-style animation clip: per-bone, per-property (rotation / position / scale) key times
 * mapped to per-axis MoLang expressions. Sampling looks up the surrounding keys and evaluates their
 * compiled expressions.
 */
public final class YsmAnimationClip {

    public final double length;
    public final boolean loop;
    public final List<Channel> channels;

    private YsmAnimationClip(double length, boolean loop, List<Channel> channels) {
        this.length = length;
        this.loop = loop;
        this.channels = List.copyOf(channels);
    }

    /** Parse the named clip from a model's {@code animations} object; null when absent/invalid. */
    public static YsmAnimationClip parse(JsonObject root, String name) {
        if (root == null || !root.has(name)) return null;
        JsonElement el = root.get(name);
        if (!el.isJsonObject()) return null;
        try {
            return parseClip(el.getAsJsonObject());
        } catch (RuntimeException ignored) {
            return null; // malformed clip degrades to null rather than throwing
        }
    }

    private static YsmAnimationClip parseClip(JsonObject clip) {
        double declaredLength = clip.has("animation_length") ? clip.get("animation_length").getAsDouble() : Double.NaN;
        boolean loop = false;
        if (clip.has("loop")) {
            JsonElement l = clip.get("loop");
            if (l.isJsonPrimitive()) {
                // Any other primitive, such as a number or another string, leaves loop false.
                if (l.getAsJsonPrimitive().isBoolean()) loop = l.getAsBoolean();
                // the string form "hold_on_last_frame" means loop=false
                else if ("hold_on_last_frame".equals(l.getAsString())) loop = false;
            }
        }

        List<Channel> channels = new ArrayList<>();
        double maxKeyTime = 0;
        if (clip.has("bones") && clip.get("bones").isJsonObject()) {
            JsonObject bones = clip.getAsJsonObject("bones");
            for (Map.Entry<String, JsonElement> boneEntry : bones.entrySet()) {
                if (!boneEntry.getValue().isJsonObject()) continue;
                for (Map.Entry<String, JsonElement> propEntry : boneEntry.getValue().getAsJsonObject().entrySet()) {
                    // Property names match case-sensitively; any other property is skipped.
                    int channelOffset = switch (propEntry.getKey()) {
                        case "rotation" -> 0;
                        case "position" -> 3;
                        case "scale" -> 6;
                        default -> -1;
                    };
                    if (channelOffset < 0) continue;
                    NavigableMap<Double, YsmMolang.Expr[]> keys = new TreeMap<>();
                    JsonElement channel = propEntry.getValue();
                    if (channel.isJsonObject()) {
                        // keyframed: {"time": value, ...}; the TreeMap orders the key times.
                        for (Map.Entry<String, JsonElement> keyEntry : channel.getAsJsonObject().entrySet()) {
                            double t;
                            try {
                                t = Double.parseDouble(keyEntry.getKey());
                            } catch (NumberFormatException silentlyIgnoreBadKeyTime) {
                                continue;
                            }
                            // NaN, infinite and negative times are dropped. "0" and "0.0" parse to
                            // the same time, so the later entry replaces the earlier one.
                            if (!Double.isFinite(t) || t < 0) continue;
                            maxKeyTime = Math.max(maxKeyTime, t);
                            keys.put(t, axisExprs(keyEntry.getValue()));
                        }
                    } else {
                        // constant form: the value applies for the whole clip
                        keys.put(0.0, axisExprs(channel));
                    }
                    // Only non-empty channels are kept, so sample can always read a first and last
                    // entry.
                    if (!keys.isEmpty()) channels.add(new Channel(boneEntry.getKey(), channelOffset, keys));
                }
            }
        }

        // Without a positive, finite animation_length, the length is the last key time, but never
        // below 10 when looping or 1 otherwise. A one-shot clip with keys at 0 and 0.5 gets 1.0;
        // one with a key at 2.5 gets 2.5.
        double length = (Double.isFinite(declaredLength) && declaredLength > 0)
                ? declaredLength
                : Math.max(loop ? 10.0 : 1.0, maxKeyTime);
        return new YsmAnimationClip(length, loop, channels);
    }

    /** A key's value is either a vector array ([x,y,z]) or a scalar (one expression replicated to all axes). */
    private static YsmMolang.Expr[] axisExprs(JsonElement value) {
        // If a key object has neither post nor pre, getAsString below throws, and parse returns
        // null for the whole clip.
        if (value.isJsonObject()) {
            // pre/post form (e.g. {"post":[…]}); use post, falling back to pre
            JsonObject o = value.getAsJsonObject();
            if (o.has("post")) value = o.get("post");
            else if (o.has("pre")) value = o.get("pre");
        }
        if (value.isJsonArray()) {
            JsonArray arr = value.getAsJsonArray();
            YsmMolang.Expr[] out = new YsmMolang.Expr[3];
            // Missing axes default to 0 and entries after the third are ignored, so [5] becomes
            // [5, 0, 0].
            for (int i = 0; i < 3; i++) out[i] = i < arr.size() ? axisExpr(arr.get(i)) : YsmMolang.compile("0");
            return out;
        }
        YsmMolang.Expr e = axisExpr(value);
        // One compiled expression serves all three axes, so 2 becomes [2, 2, 2].
        return new YsmMolang.Expr[]{e, e, e};
    }

    private static YsmMolang.Expr axisExpr(JsonElement el) {
        if (el == null || el.isJsonNull()) return YsmMolang.compile("0");
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber())
            return YsmMolang.compile(el.getAsString());
        // other values are compiled as MoLang source
        return YsmMolang.compile(el.getAsString());
    }

    /** One bone property channel: keyframes with per-axis expressions; the offset identifies the property. */
    public static final class Channel {
        public final String bone;
        public final int offset; // 0 = rotation, 3 = position, 6 = scale
        public final NavigableMap<Double, YsmMolang.Expr[]> keys;

        Channel(String bone, int offset, NavigableMap<Double, YsmMolang.Expr[]> keys) {
            this.bone = bone;
            this.offset = offset;
            // The key map is stored as given, not copied.
            this.keys = keys;
        }

        /** Sample the three axis values at {@code t} (linear lerp between keys, held at the ends). */
        public float[] sample(double t, YsmMolang.Ctx ctx) {
            Map.Entry<Double, YsmMolang.Expr[]> floor = keys.floorEntry(t);
            Map.Entry<Double, YsmMolang.Expr[]> ceil = keys.ceilingEntry(t);
            float[] out = new float[3];
            // Before the first key the first value holds, and past the last key the last value
            // holds.
            if (floor == null) return eval(keys.firstEntry().getValue(), ctx, out);
            if (ceil == null) return eval(keys.lastEntry().getValue(), ctx, out);
            // An exact hit on a key returns that key directly, which also keeps span from being
            // zero below.
            if (floor.getKey().equals(ceil.getKey())) return eval(floor.getValue(), ctx, out);
            double span = ceil.getKey() - floor.getKey();
            // Example: with keys at 1.0 and 3.0, t = 1.5 gives f = 0.25.
            double f = (t - floor.getKey()) / span;
            // Both end keys are re-evaluated on every call, so keys using random give a new value
            // each sample.
            float[] a = eval(floor.getValue(), ctx, new float[3]);
            float[] b = eval(ceil.getValue(), ctx, new float[3]);
            for (int i = 0; i < 3; i++) out[i] = (float) (a[i] + f * (b[i] - a[i]));
            return out;
        }

        private static float[] eval(YsmMolang.Expr[] ch, YsmMolang.Ctx ctx, float[] out) {
            for (int i = 0; i < 3; i++) {
                double v;
                try {
                    // A failing axis reads as 0 without affecting the other two.
                    v = ch[i].eval(ctx);
                } catch (RuntimeException ignored) {
                    v = 0;
                }
                out[i] = (float) v;
            }
            return out;
        }
    }
}
