/*
 * Turns a token-provider failure into one fixed Reason by walking the throwable and its cause
 * chain. At each link it first looks for a Firebase Installations exception by class name and
 * reads its status through reflection. If that gives nothing, it checks the timeout exception
 * types and then an exact provider code in the message. A link that yields a reason overrides what
 * outer links gave, and UNKNOWN stays when none does. labelForStage maps a stored stage string
 * back to its label.
 */
package eu.belravia.nativeapp;

import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.IdentityHashMap;
import java.util.concurrent.TimeoutException;

/** Maps token provider failures to fixed reasons with Ukrainian labels. */
public final class SharedTokenError {
    /**
     * Caps the cause walk at 8 links, so a very long chain still ends.
     */
    private static final int MAX_CAUSES = 8;
    /**
     * These types are compared by name rather than referenced directly, and installationsStatus
     * reaches getStatus only through reflection.
     */
    private static final String FIS_EXCEPTION = "com.google.firebase.installations.FirebaseInstallationsException";
    private static final String FIS_STATUS = "com.google.firebase.installations.FirebaseInstallationsException$Status";

    /**
     * Each reason pairs a stage identifier, which is what labelForStage searches by, with a
     * Ukrainian user-facing label.
     */
    public enum Reason {
        FIS_AUTH_ERROR("token_fis_auth_error",
                "Google відхилив підтвердження Firebase Installations. Потрібна перевірка конфігурації застосунку."),
        AUTHENTICATION_FAILED("token_authentication_failed",
                "Google не підтвердив реєстрацію пристрою. Потрібна перевірка Firebase та Google Play Services."),
        SERVICE_NOT_AVAILABLE("token_service_not_available",
                "Сервіс отримання токена недоступний. Сам цей код не визначає причину."),
        MISSING_INSTANCEID_SERVICE("token_missing_instanceid_service",
                "На пристрої недоступна служба реєстрації Google Play Services."),
        INVALID_SENDER("token_invalid_sender",
                "Google відхилив Sender ID Firebase. Потрібна перевірка конфігурації проєкту."),
        TIMEOUT("token_timeout", "Час очікування токена вичерпано. Повторимо автоматично."),
        TOO_MANY_REGISTRATIONS("token_too_many_registrations",
                "Google повідомив про забагато реєстрацій на пристрої. Повторимо пізніше."),
        FIS_BAD_CONFIG("token_fis_bad_config",
                "Google відхилив конфігурацію Firebase Installations."),
        FIS_UNAVAILABLE("token_fis_unavailable",
                "Firebase Installations недоступний. Повторимо автоматично."),
        FIS_TOO_MANY_REQUESTS("token_fis_too_many_requests",
                "Firebase Installations обмежив частоту запитів. Повторимо пізніше."),
        UNKNOWN("token_provider_error",
                "Google не видав токен; точна причина ще невідома.");

        private final String stage;
        private final String label;

        Reason(String stage, String label) {
            this.stage = stage;
            this.label = label;
        }

        public String stage() { return stage; }
        public String labelUa() { return label; }
    }

    private SharedTokenError() {}

    public static Reason classify(Throwable error) {
        // Each link's candidate overwrites this, so deeper causes win. Example: a wrapper with
        // message "TIMEOUT" whose cause has message "INVALID_SENDER" yields INVALID_SENDER.
        Reason reason = Reason.UNKNOWN;
        IdentityHashMap<Throwable, Boolean> seen = new IdentityHashMap<>();
        Throwable current = error;
        int depth = 0;
        // The walk stops at a null cause, after MAX_CAUSES links, or when put returns non-null
        // because the same throwable instance appeared before, which ends a cyclic cause chain.
        while (current != null && depth < MAX_CAUSES && seen.put(current, Boolean.TRUE) == null) {
            Reason candidate = installationsStatus(current);
            if (candidate == null) {
                // getMessage can be overridden and throw; such a link then just contributes no
                // candidate.
                try {
                    if (current instanceof TimeoutException || current instanceof SocketTimeoutException) {
                        candidate = Reason.TIMEOUT;
                    } else {
                        candidate = exactProviderCode(current.getMessage());
                    }
                } catch (RuntimeException ignored) {
                    candidate = null;
                }
            }
            if (candidate != null) reason = candidate;
            try {
                // If getCause throws, the walk stops and the reason found so far is kept.
                current = current.getCause();
            } catch (RuntimeException ignored) {
                break;
            }
            depth += 1;
        }
        return reason;
    }

    /**
     * Returns an empty string for an unknown stage; a null stage also gives "" because
     * equals(null) is false.
     */
    public static String labelForStage(String stage) {
        for (Reason reason : Reason.values()) if (reason.stage.equals(stage)) return reason.label;
        return "";
    }

    private static Reason exactProviderCode(String raw) {
        // Only an exact, case-sensitive message matches, and anything over 32 characters is
        // rejected before the switch. The longest code, MISSING_INSTANCEID_SERVICE, has 26
        // characters.
        if (raw == null || raw.length() > 32) return null;
        switch (raw) {
            case "SERVICE_NOT_AVAILABLE": return Reason.SERVICE_NOT_AVAILABLE;
            case "MISSING_INSTANCEID_SERVICE": return Reason.MISSING_INSTANCEID_SERVICE;
            case "INVALID_SENDER": return Reason.INVALID_SENDER;
            case "TIMEOUT": return Reason.TIMEOUT;
            case "TOO_MANY_REGISTRATIONS": return Reason.TOO_MANY_REGISTRATIONS;
            case "FIS_AUTH_ERROR": return Reason.FIS_AUTH_ERROR;
            case "AUTHENTICATION_FAILED": return Reason.AUTHENTICATION_FAILED;
            default: return null;
        }
    }

    /**
     * Matches only the exact class name, so subclasses are not matched. It also requires getStatus
     * to return the named Status enum and the value to be a constant of it. Only three status
     * names map; any other status returns null, so classify falls back to the timeout and message
     * checks.
     */
    private static Reason installationsStatus(Throwable error) {
        if (!FIS_EXCEPTION.equals(error.getClass().getName())) return null;
        try {
            Method getter = error.getClass().getMethod("getStatus");
            if (!FIS_STATUS.equals(getter.getReturnType().getName())) return null;
            Object value = getter.invoke(error);
            if (!(value instanceof Enum<?>)) return null;
            Enum<?> status = (Enum<?>) value;
            if (!FIS_STATUS.equals(status.getDeclaringClass().getName())) return null;
            switch (status.name()) {
                case "BAD_CONFIG": return Reason.FIS_BAD_CONFIG;
                case "UNAVAILABLE": return Reason.FIS_UNAVAILABLE;
                case "TOO_MANY_REQUESTS": return Reason.FIS_TOO_MANY_REQUESTS;
                default: return null;
            }
        } catch (ReflectiveOperationException | SecurityException | LinkageError ignored) {
            return null;
        }
    }
}
