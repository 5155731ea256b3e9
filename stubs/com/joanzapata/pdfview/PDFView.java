// Stand-in for the PDFView library (not served here; a renderer, not rebuilt). A plain view that
// opens the named asset, counts its pages, shows which page is open and reports it to the listener.
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends TextView {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page[^s]");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts loading the asset of this name. */
    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public class Configurator {
        private final String assetName;
        private int defaultPage = 1;
        private OnPageChangeListener onPageChangeListener;

        Configurator(String assetName) {
            this.assetName = assetName;
        }

        /** The page to open at. */
        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        /** Swipe between pages; this stand-in shows one page. */
        public Configurator enableSwipe(boolean enabled) {
            return this;
        }

        /** Double-tap zoom; this stand-in does not zoom. */
        public Configurator enableDoubletap(boolean enabled) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChangeListener = listener;
            return this;
        }

        /** Opens the document. */
        public void load() {
            try {
                InputStream in = getContext().getAssets().open(assetName);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                Matcher m = PAGE.matcher(out.toString("ISO-8859-1"));
                int pageCount = 0;
                while (m.find()) {
                    pageCount++;
                }
                int page = Math.max(1, Math.min(defaultPage, pageCount));
                setText(assetName + "  " + page + "/" + pageCount);
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageChanged(page, pageCount);
                }
            } catch (IOException e) {
                setText(e.toString());
            }
        }
    }
}
