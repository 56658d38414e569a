/*
 * `action()` lists the forms that may keep drafts, and `field()` filters which inputs go into one.
 * `scope()` accepts a surface string only in the shape expected for its action and returns "" for
 * anything rejected. `FormDraftMigration` treats that "" as "no draft". `requiresReceipt()` holds
 * a separate action list.
 */
package eu.belravia.nativeapp;

import java.util.Arrays;

// Chooses which forms and fields can have local drafts. Each form surface gets its own key per
// account, so switching accounts or forms cannot inherit another draft. Password, token and CSRF
// fields are never included.
final class FormDraftPolicy {
    static boolean action(String action) {
        return Arrays.asList(
                "profile_main", "profile_work", "cv_save", "dating_profile_save", "shop_product_add", "shop_cart_checkout",
                "job", "apply", "housing_add", "shop_review_add", "shop_review_reply", "dating_filter",
                "group_create", "group_update", "group_post", "group_post_edit", "group_comment", "group_comment_edit"
        ).contains(action);
    }

    static boolean field(String name, String type, boolean readOnly) {
        // Matching is a case-insensitive substring test, so names such as "new_password2" or
        // "ApiToken" are excluded, as is any read-only field.
        if (readOnly || name.matches("(?i).*(password|csrf|nonce|token|secret).*") ||
                Arrays.asList("action", "confirm_paid").contains(name))
            return false;
        // Types outside this list, such as "password", "file" or "hidden", are never drafted.
        return Arrays.asList(
                "text", "email", "tel", "url", "number", "date", "datetime-local",
                "time", "textarea", "select", "checkbox", "radio"
        ).contains(type);
    }

    static String scope(int userId, String action, String surface) {
        if (userId <= 0 || !action(action)) return "";
        // An id is 1 to 10 digits without a leading zero: "job:42" passes, while "job:0" and
        // "job:012" return "".
        if (action.equals("apply") && (surface == null || !surface.matches("job:[1-9][0-9]{0,9}"))) return "";
        // The literal is on the left, so a null surface is rejected rather than throwing.
        if (action.equals("job") && !("new".equals(surface))) return "";
        if (action.equals("housing_add") && !("housing:new".equals(surface))) return "";
        // The CV surface must carry the caller's own id; for user 7 only "cv:7" passes.
        if (action.equals("cv_save") && !("cv:" + userId).equals(surface)) return "";
        if (action.equals("profile_work") && !("work:" + userId + ":worker").equals(surface)
                && !("work:" + userId + ":employer").equals(surface)) return "";
        if (action.equals("shop_review_add") && (surface == null || !surface.matches("order:[1-9][0-9]{0,9}"))) return "";
        if (action.equals("shop_review_reply") && (surface == null || !surface.matches("review:[1-9][0-9]{0,9}"))) return "";
        // A single digit from 0 to 3.
        if (action.equals("dating_profile_save") && (surface == null || !surface.matches("[0-3]"))) return "";
        if (action.equals("dating_filter") && !("dating:filters".equals(surface))) return "";
        if (action.startsWith("group_") && !groupScope(action, surface)) return "";
        // Actions with no check above, such as "profile_main", accept whatever surface is passed.
        return "formdraft:" + userId + ":" + SendKey.fingerprint(action, surface);
    }

    /**
     * True for the listed actions and for every "group_" action; a null action gives false.
     */
    static boolean requiresReceipt(String action) {
        return Arrays.asList("job", "apply", "housing_add", "profile_work", "cv_save", "profile_main", "dating_profile_save", "shop_review_add", "shop_review_reply")
                .contains(action) || action != null && action.startsWith("group_");
    }

    // Checks that the scope names the kind of group object this action works on.
    static boolean groupScope(String action, String surface) {
        if (surface == null) return false;
        String id = "[1-9][0-9]{0,9}";
        switch (action) {
            case "group_create": return surface.equals("group:new");
            case "group_update": return surface.matches("group:" + id);
            case "group_post": return surface.matches("group:" + id + ":post:new");
            case "group_post_edit": return surface.matches("group:" + id + ":post:" + id + ":edit");
            // For example, both "group:5:post:9:comment:new" and "group:5:post:9:comment:reply:12"
            // pass.
            case "group_comment": return surface.matches("group:" + id + ":post:" + id + ":comment:(new|reply:" + id + ")");
            case "group_comment_edit": return surface.matches("group:" + id + ":post:" + id + ":comment:" + id + ":edit");
            default: return false;
        }
    }
}
