/*
 * EditText that, when inflated from layout XML, switches to a typeface loaded from the app's font
 * asset. It also sets a fixed text color parsed from a hex string, overriding any color from XML.
 */
package com.lorverio.pagobeacontaxi.clases;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {
	
	public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }
	
	private void applyStyle() {
        Typeface myTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_500.otf");
        setTypeface(myTypeFace);
        setTextColor(Color.parseColor("#747474"));
    }

}
