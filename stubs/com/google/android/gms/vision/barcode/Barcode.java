/*
 * Stand-in for Google Play services vision's Barcode (served only as an AndroidX build that
 * clashes with the support library). Only the format constant the app passes is here.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int ALL_FORMATS = 0;
}
