package com.galravo.app.qrcode;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 扫码页面. The zxing capture screen, declared in the manifest in portrait; MainActivity starts it
 * through IntentIntegrator and gets the scanned text back in onActivityResult.
 */
public class QrCodeScanActivity extends CaptureActivity {
}
