package com.mx.valleria.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void hexParsesEitherCaseDropsOddDigitAndPrintsUpperCase() {
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x1f}, Utils.hexStringToBytes("0aFF1f7"));
        assertNull(Utils.hexStringToBytes(""));
        assertEquals("0AFF", Utils.byte2HexStr(new byte[]{0x0A, (byte) 0xFF}));
    }
}
