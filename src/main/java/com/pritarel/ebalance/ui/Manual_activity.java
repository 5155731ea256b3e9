/*
 * Shows a PDF bundled in the app's assets, named by the "service" intent extra, with the "title"
 * extra as the screen title. initViews reads both extras, and initData then finds the PDFView and
 * loads that asset, so initViews must run first. Page changes are stored in pageNumber, which
 * loadPdf passes as the default page.
 */
package com.pritarel.ebalance.ui;

import android.os.Bundle;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.pritarel.ebalance.R;
import com.pritarel.ebalance.app.BaseActivity;

public class Manual_activity extends BaseActivity implements OnPageChangeListener {
    private PDFView pdfView;
    private Integer pageNumber = 1;
    private String serviceName;
    private String title;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_activity);
    }

    @Override
    public void initViews() {
        serviceName = getIntent().getStringExtra("service");
        title = getIntent().getStringExtra("title");
        setTitleText(title);
    }

    @Override
    public void initData() {
        pdfView = (PDFView)findViewById(R.id.pdfView);
        loadPdf(serviceName, true);
    }

    @Override
    public void initListeners() {

    }

    /**
     * Opens the asset at pageNumber with swipe and double-tap turned on, and registers this
     * activity to hear page changes.
     */
    private void loadPdf(String serviceName, boolean enableSwipe) {
        pdfView.fromAsset(serviceName)
                .defaultPage(pageNumber.intValue())
                .enableSwipe(true)
                .enableDoubletap(true)
                .onPageChange(this)
                .load();
    }

    // Remembers the current page so a reload opens where the user left off
    @Override
    public void onPageChanged(int page, int pageCount) {
        pageNumber = page;
    }
}
