/*
 * Stand-in for the GoogleSignInButton of com.shobhitpuri.custombuttons:google-signin (not
 * served): a plain button, inflated from layouts by this class name, that reads "Sign in with
 * Google" unless the layout gives it a text.
 */
package com.shobhitpuri.custombuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class GoogleSignInButton extends Button {

    public GoogleSignInButton(Context context, AttributeSet attrs) {
        // The library's own attributes, such as its dark theme, are ignored here.
        super(context, attrs);
        if (getText() == null || getText().length() == 0) {
            setText("Sign in with Google");
        }
    }
}
