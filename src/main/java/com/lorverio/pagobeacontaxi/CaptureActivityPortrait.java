/*
 * Barcode capture screen inheriting all behaviour from journeyapps CaptureActivity unchanged.
 */
package com.lorverio.pagobeacontaxi;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
