/*
 * Stand-in for Google Play services vision's BarcodeDetector (served only as an AndroidX build
 * that clashes with the support library). The app builds one and never detects with it; all
 * scanning goes through zxing, so it only keeps the formats it was built with.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;

public class BarcodeDetector {

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    public static class Builder {

        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
