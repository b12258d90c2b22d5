// Stand-in for pdfium-android's PdfiumCore (the native PDF renderer cannot load on the host): it
// opens the PDF with Apache PDFBox, which reads the page count and each page's size (its crop box
// in points, turned by the page's rotation) from the file, and draws each page plain: white, with
// its number in the middle. The document has no table of contents, no links and an empty Meta.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PdfiumCore {
    public PdfiumCore(Context context) {
    }

    /** Reads the whole file; the descriptor is closed once read. */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            return newDocument(in.readAllBytes(), password);
        }
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        try (PDDocument pdf = PDDocument.load(data, password == null ? "" : password)) {
            List<Size> sizes = new ArrayList<>();
            for (PDPage page : pdf.getPages()) {
                PDRectangle box = page.getCropBox();
                int width = Math.round(box.getWidth());
                int height = Math.round(box.getHeight());
                sizes.add(page.getRotation() % 180 == 0 ? new Size(width, height) : new Size(height, width));
            }
            return new PdfDocument(sizes);
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageSizes.size();
    }

    /** The page's index, once it is known to be in the document. */
    public long openPage(PdfDocument doc, int pageIndex) {
        return Objects.checkIndex(pageIndex, doc.pageSizes.size());
    }

    public Size getPageSize(PdfDocument doc, int index) {
        return doc.pageSizes.get(index);
    }

    /** The page, drawn sizeX by sizeY with its top left corner at (startX, startY) of the bitmap. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int sizeX, int sizeY, boolean annotation) {
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(startX, startY, startX + sizeX, startY + sizeY);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(sizeY / 10f);
        canvas.drawText(String.valueOf(pageIndex + 1), startX + sizeX / 2f, startY + sizeY / 2f, paint);
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return Collections.emptyList();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return Collections.emptyList();
    }

    /**
     * The rectangle in page points (origin bottom left) on the device, where the page is drawn
     * sizeX by sizeY at (startX, startY); the viewer passes rotate 0 only.
     */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX, int sizeY,
                                 int rotate, RectF coords) {
        Size page = doc.pageSizes.get(pageIndex);
        float scaleX = (float) sizeX / page.getWidth();
        float scaleY = (float) sizeY / page.getHeight();
        float left = startX + coords.left * scaleX;
        float right = startX + coords.right * scaleX;
        float top = startY + (page.getHeight() - coords.top) * scaleY;
        float bottom = startY + (page.getHeight() - coords.bottom) * scaleY;
        return new RectF(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
    }

    public void closeDocument(PdfDocument doc) {
    }
}
