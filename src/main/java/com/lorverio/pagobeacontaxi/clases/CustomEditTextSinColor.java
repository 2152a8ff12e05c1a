/*
 * EditText whose only constructor, the one used for XML inflation, applies a typeface loaded from
 * the app's font asset and keeps the text color set by layout attributes.
 */
package com.lorverio.pagobeacontaxi.clases;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditTextSinColor extends EditText {

	public CustomEditTextSinColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }
	
	private void applyTypeface() {
        Typeface myTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_500.otf");
        setTypeface(myTypeFace);
    }

}
