package com.apps.ips.teachernotes3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws a loaded WebView into a PDF, one 1000 x 1400 page per page height of its content, the
 * size the callers lay the WebView out at.
 */
public class PdfExporter {

    interface PdfExportCallback {
        void onSuccess(String filePath);
        void onFailure();
    }

    static final int PAGE_WIDTH = 1000, PAGE_HEIGHT = 1400;

    // The flag is not read: both callers pass false.
    static void export(Context context, WebView webView, File dir, String fileTitle, boolean flag, PdfExportCallback callback) {
        File pdfFile = new File(dir, fileTitle);
        // fileTitle may contain subfolders. mkdirs returns false when they already exist, and the
        // result is ignored.
        pdfFile.getParentFile().mkdirs();

        // Content height in view pixels; a page that reports none still gets one page.
        int contentHeight = (int) (webView.getContentHeight() * webView.getScale());
        // Ceiling division: 3000 px gives (3000 + 1399) / 1400 = 3 pages, and 0 px gives 1 page.
        int pageCount = Math.max(1, (contentHeight + PAGE_HEIGHT - 1) / PAGE_HEIGHT);

        PdfDocument document = new PdfDocument();
        for (int p = 0; p < pageCount; p++) {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, p + 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();
            // Each page shows the next page height of the content.
            webView.scrollTo(0, p * PAGE_HEIGHT);
            canvas.translate(0, -p * PAGE_HEIGHT);
            webView.draw(canvas);
            document.finishPage(page);
        }

        // The callback runs on the caller's thread before export returns. onFailure is called only
        // for an IOException.
        try {
            FileOutputStream out = new FileOutputStream(pdfFile);
            document.writeTo(out);
            out.close();
            document.close();
            callback.onSuccess(pdfFile.getAbsolutePath());
        } catch (IOException e) {
            document.close();
            callback.onFailure();
        }
    }
}
