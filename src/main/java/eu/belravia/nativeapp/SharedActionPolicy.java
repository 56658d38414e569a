package eu.belravia.nativeapp;

/** Pure rules for notification actions on shell push events. */
final class SharedActionPolicy {
    private SharedActionPolicy() {
    }

    /**
     * A message from a known sender in a direct or group thread, with positive ids throughout.
     */
    static boolean messageTarget(String kind, long senderId, String threadType,
            long threadId, long messageId) {
        return "message".equals(kind) && senderId > 0 && threadId > 0 && messageId > 0
                && ("direct".equals(threadType) || "group".equals(threadType));
    }

    /**
     * A read through readMsg in one thread covers every positive message id up to it in that same
     * thread.
     */
    static boolean readCovers(String readType, long readThread, long readMsg,
            String itemType, long itemThread, long itemMsg) {
        return readType != null && readType.equals(itemType) && readThread > 0
                && readThread == itemThread && itemMsg > 0 && itemMsg <= readMsg;
    }

    /** A reply holds 1 to 3000 characters. */
    static boolean reply(String body) {
        return body != null && !body.isEmpty() && body.length() <= 3000;
    }

    static boolean messageAction(String action) {
        return "reply".equals(action) || "mark-read".equals(action);
    }

    /** Highest message read in one thread, kept for one binding until it expires. */
    static final class ReadWatermark {
        final long recipient;
        final String installation;
        final long bindingGeneration;
        final String type;
        final long thread;
        final long through;
        final long createdAt;
        final long expiresAt;

        ReadWatermark(long recipient, String installation, long bindingGeneration,
                String threadType, long threadId, long messageId, long createdAt, long expiresAt) {
            this.recipient = recipient;
            this.installation = installation;
            this.bindingGeneration = bindingGeneration;
            this.type = threadType;
            this.thread = threadId;
            this.through = messageId;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
        }

        boolean validFor(long account, String installation, long generation, long now) {
            return account > 0 && recipient == account && bindingGeneration == generation
                    && this.installation != null && this.installation.equals(installation)
                    && createdAt <= now && now < expiresAt;
        }

        boolean covers(String type, long thread, long messageId) {
            return readCovers(this.type, this.thread, through, type, thread, messageId);
        }
    }
}
