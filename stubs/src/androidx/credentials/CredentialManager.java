/*
 * Stand-in for androidx.credentials' CredentialManager, with the sign-in provider that a real
 * device would bring. It answers as a device with no Google account does: no credential to offer,
 * and nothing stored to clear.
 */
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import java.util.concurrent.Executor;

public final class CredentialManager {
    private CredentialManager() {}

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request,
            CancellationSignal cancellation, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> {
            if (cancellation != null && cancellation.isCanceled())
                callback.onError(new GetCredentialCancellationException("cancelled"));
            else callback.onError(new NoCredentialException("No credentials available"));
        });
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request,
            CancellationSignal cancellation, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
