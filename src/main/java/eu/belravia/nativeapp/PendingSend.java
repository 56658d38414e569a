package eu.belravia.nativeapp;

import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

/** Persisted send nonces that survive an unknown network outcome. */
final class PendingSend {
    /** Persists the nonce and the fingerprint before delivery. */
    static synchronized String prepare(String key, String fingerprint) throws Exception {
        String oldData = Api.prefs.getString(key, "");
        JSONObject old = new JSONObject();
        try {
            if (!oldData.isEmpty()) old = new JSONObject(Api.decrypt(oldData));
        } catch (Exception e) {
            // An entry that can no longer be read is replaced by a fresh nonce.
        }
        // SendKey.choose decides from the old nonce and both fingerprints whether the nonce is
        // reused.
        String nonce = SendKey.choose(old.optString("nonce"), old.optString("fingerprint"), fingerprint);
        String data = Api.encrypt(new JSONObject().put("nonce", nonce)
            .put("fingerprint", fingerprint).toString());
        // The nonce is committed before it is returned, so a retry after an unknown outcome finds
        // it. On failure nothing is sent.
        if (!Api.prefs.edit().putString(key, data).commit()) throw new IOException(
            "Не вдалося зберегти запит на пристрої. Надсилання не розпочато.");
        return nonce;
    }

    /** Drops the pending entry and the given keys only when the stored nonce matches. */
    static synchronized boolean confirmed(String key, String nonce, String... unsentKeys) {
        // Any failure, including decryption, returns false and leaves every entry in place.
        try {
            String data = Api.prefs.getString(key, "");
            if (data.isEmpty()) return false;
            JSONObject pending = new JSONObject(Api.decrypt(data));
            if (!pending.optString("nonce").equals(nonce)) return false; // never erase another edit
            // The unsent keys are removed in the same commit as the pending entry.
            SharedPreferences.Editor edit = Api.prefs.edit().remove(key);
            for (String unsent: unsentKeys) edit.remove(unsent);
            return edit.commit();
        } catch (Exception e) {
            return false;
        }
    }
}
