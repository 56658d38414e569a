package eu.belravia.nativeapp;

import org.json.JSONObject;

/**
 * Null-tolerant message flags. Like NativeMailPolicy.read, an explicit boolean wins, otherwise the
 * snake_case number must be exactly 1; a missing message, a JSON null or any other value is false.
 */
final class MailNulls {
    static boolean deleted(JSONObject message) {
        return message != null && message.optBoolean("deleted", message.optInt("is_deleted") == 1);
    }

    static boolean delivered(JSONObject message) {
        return message != null && message.optBoolean("delivered", message.optInt("is_delivered") == 1);
    }
}
