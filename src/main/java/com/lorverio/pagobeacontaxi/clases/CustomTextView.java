/*
 * TextView that, when inflated from layout XML, applies a typeface loaded from the app's font
 * asset. It then sets a fixed hex-parsed text color, replacing any color given in XML.
 */
package com.lorverio.pagobeacontaxi.clases;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
	
	public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }
	
	private void applyStyle() {
        Typeface myTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_500.otf");
        setTypeface(myTypeFace);
        setTextColor(Color.parseColor("#747474"));
    }

}
