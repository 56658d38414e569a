package eu.belravia.nativeapp;

import android.util.Log;

/** Records a diagnostic in the system log: a visible one as an error, a non-fatal one as a warning. */
final class MailDiagnostics {
    static void record(Throwable error, boolean visible) {
        Log.println(visible ? Log.ERROR : Log.WARN, "BelraviaMail", Log.getStackTraceString(error));
    }
}
