/* Stand-in for androidx.credentials' CredentialOption: one kind of credential a request asks for. */
package androidx.credentials;

public abstract class CredentialOption {
}
