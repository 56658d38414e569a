/*
 * Builds the header block of one multipart/form-data file part and turns given names and MIME
 * types into values that fit inside a header. headers joins parameter for the field name, filename
 * for the file name, and mime for the content type.
 */
package eu.belravia.nativeapp;

import java.util.Locale;

final class UploadPart {
  /**
   * Keeps only a bare type/subtype built from the listed token characters and lowercases it, so
   * "Image/PNG" becomes "image/png". null, parameters such as "; charset", or spaces give
   * application/octet-stream.
   */
  static String mime(String declared) {
    return declared != null && declared.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")
        ? declared.toLowerCase(Locale.ROOT) : "application/octet-stream";
  }

  /**
   * Replaces control characters, double quotes and backslashes with underscores, so a value cannot
   * end the quoted string or start a new header line. For example, a"b becomes a_b.
   */
  static String parameter(String value) {
    return value == null ? "" : value.replaceAll("[\\p{Cntrl}\\\"\\\\]", "_");
  }

  /**
   * Treats backslashes as separators and keeps the last path segment, so "C:\pics\cat.png" becomes
   * "cat.png". An empty result, ".", or ".." falls back to a generic name chosen by MIME type.
   */
  static String filename(String value, String declared) {
    String normalized = (value == null ? "" : value).replace('\\', '/');
    String candidate = normalized.substring(normalized.lastIndexOf('/') + 1);
    candidate = parameter(candidate).trim();
    if (!candidate.isEmpty() && !candidate.equals(".") && !candidate.equals("..")) return candidate;
    switch (mime(declared)) {
      case "image/png": return "upload.png";
      case "image/webp": return "upload.webp";
      case "image/gif": return "upload.gif";
      case "image/jpeg": return "upload.jpg";
      case "application/pdf": return "upload.pdf";
      case "text/plain": return "upload.txt";
      case "application/msword": return "upload.doc";
      case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
        return "upload.docx";
      case "audio/mpeg": return "upload.mp3";
      case "video/mp4": return "upload.mp4";
      default: return "upload.bin";
    }
  }

  /**
   * Every line ends in CRLF, and the block ends with a blank line so the part's bytes can follow
   * directly.
   */
  static String headers(String field, String value, String declared) {
    return "Content-Disposition: form-data; name=\"" + parameter(field) + "\"; filename=\""
        + filename(value, declared) + "\"\r\nContent-Type: " + mime(declared) + "\r\n\r\n";
  }
}
