/*
 * Checks a JSON call-state payload against an account and exposes predicates for call controls,
 * wakefulness and a short label. parse() accepts an object or a JSON string that holds one, checks
 * version, uid, id format, status, kind and flag types, then builds the instance. legacyAwake()
 * reads an older version-0 payload that carries only a legacyActive flag. live(), controls(),
 * keepAwake() and miniLabel() combine status with the owned and pending flags.
 */
package eu.belravia.nativeapp;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Call status parsed from JSON; parse() returns null for anything that fails validation. */
final class NativeCallState {
    final String id, status, kind, name, label;
    final boolean owned, outgoing, pending, remoteVideo;

    private NativeCallState(JSONObject value) {
        id = value.optString("id", "");
        status = value.optString("status", "");
        kind = value.optString("kind", "audio");
        name = copy(value.optString("name", ""));
        label = copy(value.optString("label", ""));
        owned = value.optBoolean("owned");
        outgoing = value.optBoolean("outgoing");
        pending = value.optBoolean("pending");
        remoteVideo = value.optBoolean("remoteVideo");
    }

    static NativeCallState parse(String json, int account) {
        try {
            Object parsed = new JSONTokener(json).nextValue();
            // Unwraps one level of string encoding, so "\"{...}\"" is parsed as the inner object.
            if (parsed instanceof String) parsed = new JSONTokener((String)parsed).nextValue();
            if (!(parsed instanceof JSONObject)) return null;
            JSONObject value = (JSONObject)parsed;
            // The uid is compared as a double, so 5 and 5.0 both match account 5. The account must
            // be positive.
            if (value.optInt("version") != 1 || account < 1 || !(value.opt("uid") instanceof Number) || ((Number)value.opt("uid")).doubleValue() != account) return null;
            String id = value.optString("id", ""), status = value.optString("status", "");
            // An empty id or status is allowed. Otherwise the id must be 32 lowercase hex
            // characters and the status one of the listed values.
            if ((!id.isEmpty() && !id.matches("[a-f0-9]{32}")) || (!status.isEmpty() && !status.matches("ringing|connecting|active|ended|rejected|cancelled|missed|failed"))) return null;
            if (!value.optString("kind", "audio").matches("audio|video")) return null;
            // Each of the four flags must be a real JSON boolean, so the string "true" fails.
            for (String key : new String[]{"owned", "outgoing", "pending", "remoteVideo"}) {
                if (!(value.opt(key) instanceof Boolean)) return null;
            }
            // Without an id, a status, owned or remoteVideo are rejected, while pending or
            // outgoing alone still pass.
            if (id.isEmpty() && (!status.isEmpty() || value.optBoolean("owned") || value.optBoolean("remoteVideo"))) return null;
            return new NativeCallState(value);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns true only for a version-0 payload whose uid matches a positive account and whose
     * legacyActive is boolean true.
     */
    static boolean legacyAwake(String json, int account) {
        try {
            Object parsed = new JSONTokener(json).nextValue();
            if (parsed instanceof String) parsed = new JSONTokener((String)parsed).nextValue();
            if (!(parsed instanceof JSONObject)) return false;
            JSONObject value = (JSONObject)parsed;
            return value.optInt("version") == 0
                    && value.opt("uid") instanceof Number && ((Number)value.opt("uid")).doubleValue() == account
                    && account > 0
                    && value.opt("legacyActive") instanceof Boolean && value.optBoolean("legacyActive");
        } catch (Exception exception) {
            return false;
        }
    }

    boolean live() {
        return !id.isEmpty() && (status.equals("ringing") || status.equals("connecting") || status.equals("active"));
    }

    boolean controls() {
        return owned && (status.equals("connecting") || status.equals("active"));
    }

    /**
     * A pending call keeps the device awake even before it has an id.
     */
    boolean keepAwake() {
        return pending || (owned && live());
    }

    String miniLabel() {
        String person = name.isEmpty() ? "Дзвінки" : name;
        // A non-empty label wins. Otherwise the phase text depends on pending first, then on
        // live().
        String phase = label.isEmpty() ? (pending ? "Підготовка дзвінка" : live() ? "Дзвінок" : "Відкрити дзвінки") : label;
        return "↗ " + person + "\n" + phase;
    }

    /** Flattens line breaks and caps the text at 500 characters. */
    private static String copy(String value) {
        // Replacing characters keeps the length, so a 600-character value is cut to its first 500
        // characters.
        return value.replace('\r', ' ').replace('\n', ' ').substring(0, Math.min(value.length(), 500));
    }
}
