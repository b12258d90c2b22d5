// Stand-in for pdfium-android's Size (the native PDF renderer cannot load on the host): a page
// size in whole units, as PdfiumCore gives it and the PDF viewer computes with it.
package com.shockwave.pdfium.util;

public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
