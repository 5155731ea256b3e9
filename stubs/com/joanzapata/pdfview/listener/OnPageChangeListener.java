// Stand-in for the PDFView library (not served here): its page-change listener.
package com.joanzapata.pdfview.a;

public interface c {
    /** The page shown changed. */
    void a(int page, int pageCount);
}
