/*
 * Runs only for "cv_save" and "profile_work" and a positive user id that equals the stored
 * "userId". Returns false whenever the scoped key is invalid or already in use, or no legacy key
 * exists. The decrypted draft's "values.fields" keys must each have the form name:index and agree
 * with `definitions`. Any parse error or mismatch returns false and leaves both keys untouched.
 */
package eu.belravia.nativeapp;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

// Moves a legacy unscoped CV or work-profile draft to the current scoped key, but only when every
// stored field still matches the form definitions and at least one field belongs to that form.
final class FormDraftMigration {
    static boolean migrate(int userId, String action, String scope, JSONArray definitions) {
        if (!Arrays.asList("cv_save", "profile_work").contains(action) || userId <= 0) return false;
        String current = FormDraftPolicy.scope(userId, action, scope);
        // Same "formdraft:" prefix that `FormDraftPolicy.scope` builds, but fingerprinted with an
        // empty surface.
        String legacy = "formdraft:" + userId + ":" + SendKey.fingerprint(action, "");
        // A draft already stored under the scoped key wins, and the legacy draft stays where it
        // is.
        if (current.isEmpty() || Api.prefs.contains(current)
                || !Api.prefs.contains(legacy) || userId != Api.prefs.getInt("userId", 0)) return false;
        try {
            String stored = Api.prefs.getString(legacy, "");
            JSONObject data = new JSONObject(Api.decrypt(stored));
            JSONObject fields = data.getJSONObject("values").getJSONObject("fields");
            boolean any = false;
            Iterator<String> rows = fields.keys();
            while (rows.hasNext()) {
                String row = rows.next();
                // For "cv_title:3" this gives name "cv_title" and index 3. `lastIndexOf` keeps any
                // earlier colons in the name, and `separator <= 0` rejects keys with no colon or
                // an empty name.
                int separator = row.lastIndexOf(':');
                if (separator <= 0) return false;
                String name = row.substring(0, separator);
                // A non-numeric index throws and is caught, so the migration returns false.
                int index = Integer.parseInt(row.substring(separator + 1));
                // An index past the array's end yields null and rejects the whole draft.
                JSONObject definition = definitions.optJSONObject(index);
                if (definition == null || !name.equals(definition.optString("name"))
                        || !FormDraftPolicy.field(name, definition.optString("type"), definition.optBoolean("readOnly"))) {
                    return false;
                }
                if (action.equals("cv_save")) {
                    any |= name.startsWith("cv_") || name.equals("job_search_status");
                } else if (scope.endsWith(":worker")) {
                    any |= Arrays.asList("occupation", "languages", "bio", "work_preferences", "experience_years").contains(name);
                } else {
                    any |= Arrays.asList("company_name", "company_description", "company_website").contains(name);
                }
            }
            // An empty field set leaves `any` false. Otherwise the decrypted data is encrypted
            // again under the new key, and the put and removal go out in one commit.
            return any && Api.prefs.edit().putString(current, Api.encrypt(data.toString())).remove(legacy).commit();
        } catch (Exception e) { return false; }
    }
}
