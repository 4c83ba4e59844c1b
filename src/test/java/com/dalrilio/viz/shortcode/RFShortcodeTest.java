/*
 * Checks RFShortcode.evaluateShortcodes with no object or sandbox. Bracketed shortcodes are
 * replaced by their result while other brackets pass through, and eval does arithmetic. Bad
 * expressions, a missing expr and unknown shortcode types raise RFShortcodeException.
 */
package com.dalrilio.viz.shortcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrilio.viz.exceptions.RFShortcodeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RFShortcodeTest {

    private static String eval(String value) throws RFShortcodeException {
        return RFShortcode.evaluateShortcodes(value, null, null);
    }

    @Test
    public void parsesBothQuoteStylesNestingAndPlainBrackets() throws Exception {
        assertEquals("a 6 b", eval("a [eval expr=\"2*3\"] b"));
        assertEquals("6", eval("[eval expr='2*3']"));
        // inner first, in either quote style inside the outer value
        assertEquals("7", eval("[eval expr=\"[eval expr='2*3'] + 1\"]"));
        assertEquals("7", eval("[eval expr=\"[eval expr=\"2*3\"] + 1\"]"));
        // Brackets that do not open a complete known shortcode, such as XPath indexes, a spaced
        // list or an unclosed [eval, come back unchanged.
        assertEquals("x[1]/y[last()] [ 1, 2 ] [eval", eval("x[1]/y[last()] [ 1, 2 ] [eval"));
        // [null] evaluates to the empty string, while a null input returns null.
        assertEquals("", eval("[null]"));
        assertEquals(null, eval(null));
    }

    @Test
    public void evalArithmetic() throws Exception {
        assertEquals("14", eval("[eval expr='2 + 3 * 4']"));
        assertEquals("20", eval("[eval expr='(2 + 3) * 4']"));
        // Division is not integral, so 7 / 2 gives 3.5, while whole results print with no decimal
        // part, as 14 does.
        assertEquals("3.5", eval("[eval expr='7 / 2']"));
        assertEquals("-1", eval("[eval expr='2 - 3']"));
        // -(4 - 10) is 6, divided by 6 gives 1, and minus 0 leaves 1.
        assertEquals("1", eval("[eval expr='-(4 - 10) / 6 - 0']"));
        // A dangling operator, an unclosed bracket, division by zero and eval with no expr all
        // throw.
        for (String bad : new String[] { "[eval expr='2 +']", "[eval expr='(1']", "[eval expr='1/0']", "[eval]" }) {
            try {
                eval(bad);
                fail(bad);
            } catch (RFShortcodeException expected) {
            }
        }
    }

    @Test
    public void unknownTypeThrows() {
        try {
            eval("[nosuch id='x']");
            fail();
        } catch (RFShortcodeException e) {
            // The message must name the unknown type.
            assertTrue(e.getMessage().contains("nosuch"));
        }
    }
}
