/*
 * Pins which strings PatternMatchUtil accepts as an e-mail address and as a dotted IPv4 address,
 * with one or two accepted examples and several rejected ones for each.
 */
package com.velravik.ipcpad.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PatternMatchUtilTest {

    @Test
    public void emailMustBeWholeAddress() {
        assertTrue(PatternMatchUtil.isEmailAddress("john.doe@mail.example.com"));
        // Surrounding spaces must make the check fail, so matching only part of the string is not
        // enough.
        assertFalse(PatternMatchUtil.isEmailAddress(" john@mail.example "));
        assertFalse(PatternMatchUtil.isEmailAddress("john"));
        // A domain part without a dot is rejected.
        assertFalse(PatternMatchUtil.isEmailAddress("john@mail"));
    }

    @Test
    public void ipMustBeDottedIpv4() {
        assertTrue(PatternMatchUtil.isIpAddress("192.168.1.254"));
        // an unset second DNS is shown as 0.0.0.0 and is then checked
        assertTrue(PatternMatchUtil.isIpAddress("0.0.0.0"));
        assertFalse(PatternMatchUtil.isIpAddress(""));
        // Each part must stay within 0 to 255, so 256 fails.
        assertFalse(PatternMatchUtil.isIpAddress("192.168.1.256"));
        // Three parts are too few.
        assertFalse(PatternMatchUtil.isIpAddress("192.168.1"));
    }
}
