/* Stand-in for Google ID's GetSignInWithGoogleOption: the server client id and the nonce asked for. */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

/**
 * This stub keeps only the client id and nonce; the library's option also offers a hosted-domain
 * filter.
 */
public final class GetSignInWithGoogleOption extends CredentialOption {
    private final String serverClientId, nonce;

    private GetSignInWithGoogleOption(String serverClientId, String nonce) {
        this.serverClientId = serverClientId;
        this.nonce = nonce;
    }

    public String getServerClientId() { return serverClientId; }

    public String getNonce() { return nonce; }

    public static final class Builder {
        private final String serverClientId;
        private String nonce;

        public Builder(String serverClientId) {
            this.serverClientId = serverClientId;
        }

        public Builder setNonce(String value) {
            nonce = value;
            return this;
        }

        public GetSignInWithGoogleOption build() {
            return new GetSignInWithGoogleOption(serverClientId, nonce);
        }
    }
}
