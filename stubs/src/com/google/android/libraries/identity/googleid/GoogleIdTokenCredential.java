/* Stand-in for Google ID's GoogleIdTokenCredential: the ID token carried in a custom credential. */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;
import androidx.credentials.CustomCredential;

public final class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private static final String ID_TOKEN = "id_token";

    private GoogleIdTokenCredential(Bundle data) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        // Bad data throws IllegalArgumentException in this stub, whereas the real library throws
        // GoogleIdTokenParsingException.
        if (data == null || data.getString(ID_TOKEN) == null) throw new IllegalArgumentException();
        return new GoogleIdTokenCredential(data);
    }

    public String getIdToken() {
        return getData().getString(ID_TOKEN);
    }
}
