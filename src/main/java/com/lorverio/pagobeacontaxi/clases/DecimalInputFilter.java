/*
 * Builds the digit pattern once in the constructor, then on every edit checks the whole text the
 * field would hold against it and keeps the old text when it does not match.
 */
package com.lorverio.pagobeacontaxi.clases;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Keeps an amount field to at most the given number of integer and decimal digits, with a dot
 * as decimal separator. An edit whose result would not fit is dropped.
 */
public class DecimalInputFilter implements InputFilter {

    private Pattern patron;

    public DecimalInputFilter(int digitosEnteros, int digitosDecimales) {
        // With 5 and 2 the pattern accepts "12345.67", ".5", "." and the empty text, but not
        // "123456" or "1.234"; a comma never matches.
        patron = Pattern.compile("[0-9]{0," + digitosEnteros + "}(\\.[0-9]{0," + digitosDecimales + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Rebuilds the text as it would be after the edit: the untouched head, then the inserted
        // slice, then the untouched tail.
        String resultado = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        // Returning the replaced part of dest unchanged drops the edit, deletions included
        return patron.matcher(resultado).matches() ? null : dest.subSequence(dstart, dend);
    }
}
