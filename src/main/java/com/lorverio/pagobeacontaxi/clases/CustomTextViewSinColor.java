/*
 * TextView whose only constructor, the XML-inflation one, loads and applies a typeface from the
 * app's font asset and keeps whatever text color the layout attributes set.
 */
package com.lorverio.pagobeacontaxi.clases;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewSinColor extends TextView {

	public CustomTextViewSinColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }
	
	private void applyTypeface() {
        Typeface myTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_500.otf");
        setTypeface(myTypeFace);
    }

}
