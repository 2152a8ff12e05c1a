/*
 * Checks DecimalInputFilter on an EditText by typing one character at a time and by deleting
 * spans, as a user would.
 */
package com.lorverio.pagobeacontaxi.clases;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The amount field of the transfer screens, with the filter they put on it. */
@RunWith(RobolectricTestRunner.class)
public class DecimalInputFilterTest {

    private EditText importe;

    @Before
    public void setUp() {
        importe = new EditText(RuntimeEnvironment.getApplication());
        // Allows at most six digits before the dot and two after it.
        importe.setFilters(new InputFilter[]{new DecimalInputFilter(6, 2)});
    }

    private void teclear(String teclas) {
        for (char c : teclas.toCharArray()) {
            // Appending one character at a time runs the filter once per keystroke, as typing
            // does.
            importe.getText().append(c);
        }
    }

    @Test
    public void keystrokesBeyondSixIntegerOrTwoDecimalDigitsAreDropped() {
        // The seventh integer digit "7" is dropped, the second dot is dropped, and "9", a third
        // decimal, is dropped, which leaves 123456.12.
        teclear("1234567.1.29");
        assertEquals("123456.12", importe.getText().toString());
    }

    @Test
    public void deletingTheDotIsDroppedWhenTheDigitsWouldNotFit() {
        teclear("123456.12");
        // Deleting the dot would make eight integer digits, so the deletion is dropped.
        importe.getText().delete(6, 7);
        assertEquals("123456.12", importe.getText().toString());
        importe.getText().delete(8, 9);
        // With the last decimal gone, removing the dot and the "1" leaves six integer digits,
        // which fit.
        importe.getText().delete(6, 8);
        assertEquals("123456", importe.getText().toString());
    }
}
