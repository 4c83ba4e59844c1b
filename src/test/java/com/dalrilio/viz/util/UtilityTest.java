/*
 * Checks the string helpers in Utility and StringUtil: booleans and YES/NO text, colour parsing,
 * floats and percentages, soft HTML wrappers, and resource URL schemes.
 */
package com.dalrilio.viz.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void booleans() {
        // Case and surrounding blanks are ignored, and 1 also counts as true.
        for (String yes : new String[] { "YES", "yes", " true ", "TRUE", "1" }) {
            assertTrue(yes, Utility.getBoolean(yes));
        }
        // Anything else is false, including empty, null and words such as on.
        for (String no : new String[] { "NO", "false", "0", "", "on", null }) {
            assertFalse(no, Utility.getBoolean(no));
        }
        assertEquals("YES", Utility.toYesNo(true));
        assertEquals("NO", Utility.toYesNo(false));
    }

    @Test
    public void colours() {
        // Six hex digits get a full alpha of FF, eight keep their own alpha, blanks and lowercase
        // are accepted, and a colour name maps to its value.
        assertEquals(0xFF3366CC, Utility.getColorHexValue("#3366CC"));
        assertEquals(0x803366CC, Utility.getColorHexValue(" #803366cc "));
        assertEquals(0xFFFF0000, Utility.getColorHexValue("red"));
        // A wrong length, an unknown name and null all give 0 rather than throwing.
        assertEquals(0, Utility.getColorHexValue("#12"));
        assertEquals(0, Utility.getColorHexValue("nocolour"));
        assertEquals(0, Utility.getColorHexValue(null));
    }

    @Test
    public void numbersPercentagesAndResources() {
        assertEquals(12.5f, Utility.parseFloat(" 12.5 "), 0.0f);
        try {
            // A unit suffix is not stripped, so parseFloat throws.
            Utility.parseFloat("12px");
            fail();
        } catch (NumberFormatException expected) {
        }
        assertEquals(50, Utility.getPercentageValue("50%"));
        // A fractional percentage is truncated, so 12.5% gives 12.
        assertEquals(12, Utility.getPercentageValue(" 12.5% "));
        assertTrue(StringUtil.isPercentage("50% "));
        assertFalse(StringUtil.isPercentage("50"));
        // The header and trailer match despite the uppercase HTML, the leading blank and the
        // trailing newline.
        assertTrue(StringUtil.hasSoftHeaderAndTrailer("<html><body>", "</html></body>", " <HTML><body>x</html></body>\n"));
        assertFalse(StringUtil.hasSoftHeaderAndTrailer("<html><body>", "</html></body>", "<p>x</p>"));

        assertTrue(Utility.isFileResource("file:///sdcard/a.png"));
        assertTrue(Utility.isDeviceResource("device://a.png"));
        assertTrue(Utility.isDocsResource("docs://a.png"));
        assertTrue(Utility.isCacheResource("cache://a.png"));
        assertFalse(Utility.isFileResource("http://host/a.png"));
        // A null URL is not a resource of any kind and does not throw.
        assertFalse(Utility.isDocsResource(null));
    }
}
