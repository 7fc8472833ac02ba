/*
 * Expects hexStringToBytes to read either case, drop a trailing odd digit ("0aFF1f7" gives three
 * bytes) and return null for empty input.
 */
package com.mx.valleria.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void hexParsesEitherCaseDropsOddDigitAndGivesNullForEmpty() {
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x1f}, Utils.hexStringToBytes("0aFF1f7"));
        assertNull(Utils.hexStringToBytes(""));
    }
}
