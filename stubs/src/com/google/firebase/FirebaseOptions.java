/*
 * Stand-in for Firebase's FirebaseOptions (the real library is not served by the registries here).
 * Holds the four values the app sets; nothing else.
 */
package com.google.firebase;

public final class FirebaseOptions {
    final String apiKey, applicationId, projectId, gcmSenderId;

    private FirebaseOptions(Builder builder) {
        apiKey = builder.apiKey;
        applicationId = builder.applicationId;
        projectId = builder.projectId;
        gcmSenderId = builder.gcmSenderId;
    }

    public static final class Builder {
        private String apiKey, applicationId, projectId, gcmSenderId;

        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }

        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty())
                throw new IllegalArgumentException("ApplicationId must be set.");
            return new FirebaseOptions(this);
        }
    }
}
