package eu.belravia.nativeapp;

import java.net.URI;
import java.util.Locale;

final class ResumeUrl {
    static boolean allowed(String source, String base) {
        try {
            URI uri = new URI(source);
            URI host = new URI(base);
            String path = uri.getPath();
            int port = uri.getPort() == -1 ? 443 : uri.getPort();
            int basePort = host.getPort() == -1 ? 443 : host.getPort();
            return "https".equals(uri.getScheme())
                    && host.getHost() != null
                    && host.getHost().equalsIgnoreCase(uri.getHost())
                    && port == basePort
                    && uri.getUserInfo() == null
                    && path != null
                    && path.startsWith("/uploads/")
                    && path.toLowerCase(Locale.ROOT).endsWith(".pdf")
                    && !path.contains("/../")
                    && !path.contains("/./")
                    && !path.contains("\\")
                    && !path.contains("\u0000");
        } catch (Exception ignored) {
            return false;
        }
    }
}
