package eu.belravia.nativeapp;

import java.util.Map;

import org.json.JSONObject;

// A field may be required only while another field has a given value. A malformed condition
// never makes the field required.
final class FormRequirements {
    /**
     * With no condition this returns true, but required() calls it only when requiredWhen exists.
     * A missing value for the named field never matches.
     */
    static boolean condition(JSONObject field, Map<String, String> fields) {
        JSONObject when = field.optJSONObject("requiredWhen");
        if (when == null) return true;
        String name = when.optString("field");
        // Example: {"field":"kind","equals":"company"} requires the field only while kind is
        // "company".
        return !name.isEmpty() && when.has("equals") &&
                when.optString("equals").equals(fields.get(name));
    }

    static boolean required(JSONObject field, Map<String, String> fields) {
        return field.optBoolean("required") ||
                (field.has("requiredWhen") && condition(field, fields));
    }
}
