package com.dalrovo.activity;

import com.dalrovo.tourling_for_work.R;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * QR capture screen that TL_MainActivity.startScan names as the capture activity. The library's
 * capture flow, with a scanner layout whose viewfinder is TL_CustomViewfinderView.
 */
public class TL_ScanActivity extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_scan);
        return findViewById(R.id.zxing_barcode_scanner);
    }
}
