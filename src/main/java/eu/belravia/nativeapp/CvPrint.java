/*
 * Prints a CV held as JSON through the Android print framework as an A4 PDF. print copies the JSON
 * and hands it to a PrintDocumentAdapter. Its onLayout wraps the CV's fields into sized text lines
 * and splits them into pages, and onWrite later draws the chosen pages on a background executor.
 * The adapter remembers the user id current when it was built, and both phases fail once the
 * activity is destroyed or Api.prefs shows a different or signed-out account. onWrite depends on
 * the pages and attributes stored by the most recent onLayout.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class CvPrint {
    static void print(Activity activity, JSONObject cv) {
        try {
            // Parsing the serialized text yields an independent copy, so edits the caller makes to
            // cv after this call do not reach the print job, which lays out and writes later.
            JSONObject fixed = new JSONObject(cv.toString());
            PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            if (manager == null) throw new IOException("Друк недоступний.");
            // Margins are in thousandths of an inch, so 400 asks for at least 0.4 inch on each
            // side.
            manager.print("CV — " + fixed.optString("name"), new Adapter(activity, fixed), new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setMinMargins(new PrintAttributes.Margins(400, 400, 400, 400)).build());
        } catch (Exception ignored) {
            // Any failure above, including a missing print service or malformed JSON, only shows
            // this toast; nothing is rethrown to the caller.
            Toast.makeText(activity, "Не вдалося відкрити друк CV.", Toast.LENGTH_LONG).show();
        }
    }

    private static final class Adapter extends PrintDocumentAdapter {
        /**
         * pages holds the latest onLayout result as pages of lines, and attributes is the page
         * setup it used; account is the user id read once at construction and compared on every
         * validity check.
         */
        final Activity activity; final JSONObject cv; final int account; final List<List<Line>> pages = new ArrayList<>(); PrintAttributes attributes;
        Adapter(Activity activity, JSONObject cv) { this.activity = activity; this.cv = cv; account = Api.prefs.getInt("userId", 0); }
        // The account that opened the print job must still be the signed-in one.
        private boolean valid() { return !activity.isDestroyed() && account > 0 && account == Api.prefs.getInt("userId", 0) && Api.prefs.getBoolean("signedIn", false); }
        @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellation, LayoutResultCallback callback, Bundle metadata) {
            if (cancellation.isCanceled()) { callback.onLayoutCancelled(); return; }
            if (!valid()) { callback.onLayoutFailed("Акаунт змінився. Відкрийте CV знову."); return; }
            // The framework may call onLayout again when print settings change, so earlier pages
            // are discarded before rebuilding; the document here only supplies the content
            // rectangle for these attributes and is closed in finally.
            attributes = newAttributes; pages.clear(); PrintedPdfDocument document = null;
            try {
                document = new PrintedPdfDocument(activity, newAttributes);
                Rect contentRect = document.getPageContentRect();
                // 22 points are kept free at the bottom for the page-number footer that onWrite
                // draws 3 points above the content bottom.
                float maxWidth = contentRect.width(), pageHeight = contentRect.height() - 22;
                // A content area narrower than 40 or with under 50 usable height is rejected and
                // ends in onLayoutFailed.
                if (maxWidth < 40 || pageHeight < 50) throw new IOException("Надто мала сторінка.");
                List<Line> lines = new ArrayList<>(); append(lines, cv.optString("name"), 22, true, maxWidth);
                append(lines, cv.optString("occupation"), 15, false, maxWidth);
                append(lines, cv.optString("city") + " · " + cv.optString("countryLabel"), 12, false, maxWidth);
                append(lines, cv.optString("phone") + " · " + cv.optString("email"), 12, false, maxWidth);
                append(lines, "Досвід: " + cv.optInt("experienceYears") + " р.", 12, false, maxWidth);
                // Each section gets an empty spacer line, then a bold size-15 label and its text;
                // entries that are not objects are skipped.
                JSONArray sections = cv.optJSONArray("sections"); if (sections != null) for (int i = 0; i < sections.length(); i++) {
                    JSONObject section = sections.optJSONObject(i); if (section == null) continue;
                    append(lines, "", 12, false, maxWidth); append(lines, section.optString("label"), 15, true, maxWidth); append(lines, section.optString("text"), 12, false, maxWidth);
                }
                List<Line> page = new ArrayList<>(); float used = 0;
                for (Line line : lines) {
                    // Greedy pagination: with pageHeight 100 and lines of height 30, three fit
                    // (90) and the fourth (120) starts page two. The non-empty check places a line
                    // taller than a page alone on its own page instead of producing empty pages.
                    if (used + line.height > pageHeight && !page.isEmpty()) { pages.add(page); page = new ArrayList<>(); used = 0; }
                    page.add(line); used += line.height;
                }
                if (!page.isEmpty()) pages.add(page);
                // The second argument reports changed content whenever the attributes differ from
                // the previous ones, so the system requests a fresh write.
                if (cancellation.isCanceled()) callback.onLayoutCancelled();
                else callback.onLayoutFinished(new PrintDocumentInfo.Builder("CV.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages.size()).build(), !newAttributes.equals(oldAttributes));
            } catch (Exception | OutOfMemoryError ignored) {
                callback.onLayoutFailed("Не вдалося підготувати PDF.");
            } finally { if (document != null) document.close(); }
        }
        private void append(List<Line> output, String text, float size, boolean bold, float width) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setTextSize(size); paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // ascent is negative, so descent minus ascent is the full glyph height; with ascent
            // -11.2 and descent 2.9 the height is ceil(14.1) + 4 = 19. This one value drives both
            // pagination and the line advance in onWrite.
            Paint.FontMetrics fm = paint.getFontMetrics(); float height = (float) Math.ceil(fm.descent - fm.ascent) + 4;
            // breakText with measureForwards true returns how many leading characters fit in the
            // width, which is the count wrap expects from its measure.
            for (String part : CvPrintText.wrap(text, width, (value, maxWidth) -> paint.breakText(value, true, maxWidth, null))) output.add(new Line(part, size, bold, height));
        }
        @Override public void onWrite(PageRange[] requestedPages, ParcelFileDescriptor descriptor, CancellationSignal cancellation, WriteResultCallback callback) {
            // Pages, their line lists and the requested ranges are copied on the calling thread,
            // so a later onLayout that clears pages cannot change what this write renders.
            PrintAttributes printAttributes = attributes; List<List<Line>> producedPages = new ArrayList<>();
            for (List<Line> page : pages) producedPages.add(new ArrayList<>(page));
            PageRange[] selectedPages = requestedPages.clone();
            // Rendering and file output run on Api.IO, and every outcome is reported to the
            // callback from that thread.
            Api.IO.execute(() -> {
                PrintedPdfDocument document = null;
                try {
                    // written collects a single-page range for each drawn page and is what
                    // onWriteFinished reports.
                    document = new PrintedPdfDocument(activity, printAttributes); List<PageRange> written = new ArrayList<>();
                    for (int pageIndex = 0; pageIndex < producedPages.size(); pageIndex++) {
                        if (cancellation.isCanceled()) { callback.onWriteCancelled(); return; }
                        if (!valid()) throw new IOException("Акаунт змінився.");
                        // PageRange bounds are inclusive zero-based indices; unselected pages are
                        // skipped but keep their place in the numbering.
                        boolean selected = false; for (PageRange range : selectedPages) if (pageIndex >= range.getStart() && pageIndex <= range.getEnd()) { selected = true; break; }
                        if (!selected) continue;
                        // startPage takes a one-based page number, hence the + 1.
                        PdfDocument.Page page = document.startPage(pageIndex + 1);
                        try {
                            Canvas canvas = page.getCanvas(); Rect content = page.getInfo().getContentRect(); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(Color.BLACK); float y = content.top;
                            // Each line's top sits at y, so the baseline is y minus the negative
                            // ascent; y then advances by the height computed in append.
                            for (Line line : producedPages.get(pageIndex)) { paint.setTextSize(line.size); paint.setTypeface(line.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT); Paint.FontMetrics fm = paint.getFontMetrics(); canvas.drawText(line.text, content.left, y - fm.ascent, paint); y += line.height; }
                            // The footer shows page number over total, such as 2 / 3, even when
                            // only some pages are written.
                            paint.setTextSize(10); paint.setTypeface(Typeface.DEFAULT); canvas.drawText((pageIndex + 1) + " / " + producedPages.size(), content.left, content.bottom - 3, paint);
                        } finally { document.finishPage(page); } written.add(new PageRange(pageIndex, pageIndex));
                    }
                    // Cancellation and the account are checked again before writing the file and
                    // once more after it, so a sign-out during the write still ends in failure.
                    if (cancellation.isCanceled()) { callback.onWriteCancelled(); return; }
                    if (!valid()) throw new IOException("Акаунт змінився.");
                    try (OutputStream output = new FileOutputStream(descriptor.getFileDescriptor())) { document.writeTo(output); }
                    if (cancellation.isCanceled()) callback.onWriteCancelled();
                    else if (valid()) callback.onWriteFinished(written.toArray(new PageRange[0]));
                    else callback.onWriteFailed("Акаунт змінився.");
                } catch (Exception | OutOfMemoryError ignored) {
                    callback.onWriteFailed("Не вдалося записати PDF.");
                } finally { if (document != null) document.close(); }
            });
        }
    }
    /**
     * One wrapped text line, with the font size and weight to draw it in and the vertical space it
     * takes.
     */
    private static final class Line {
        final String text; final float size, height; final boolean bold; Line(String text, float size, boolean bold, float height) { this.text = text; this.size = size; this.bold = bold; this.height = height; }
    }
}
