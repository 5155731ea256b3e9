// Stand-in for the PDFView library (not served here): its page-change listener.
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {
    /** The page shown changed. */
    void onPageChanged(int page, int pageCount);
}
