// Stand-in for ML Kit's BarcodeScanning (see README).
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {

    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
