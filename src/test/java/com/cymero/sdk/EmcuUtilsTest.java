/*
 * Checks the AT+POC strings EmcuUtils builds and its hex field decoders.
 */
package com.cymero.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AT+POC commands the engine gets and the ack fields doPocMsg reads. */
@RunWith(RobolectricTestRunner.class)
public class EmcuUtilsTest {

    @Test
    public void packsCommands() {
        assertEquals("AT+POC=01000069703d312e322e332e343b69643d75313b7077643d383838383838",
                EmcuUtils.packUserPass("1.2.3.4", "u1", "888888"));
        // Command 9 with id 5: the command as two hex digits, four zero digits, then the id as
        // eight hex digits.
        assertEquals("AT+POC=09000000000005", EmcuUtils.packPocCmdWithID(9, 5));
        // A negative id is written as its 32-bit two's complement, so -1 gives ffffffff.
        assertEquals("AT+POC=090000ffffffff", EmcuUtils.packPocCmdWithID(9, -1));
        assertEquals("AT+POC=0b0000", EmcuUtils.packPocCmdSimple(11));
    }

    @Test
    public void decodesAckFields() {
        // Hex is read as UTF-16 code units, low byte first: 4300 is 'C'.
        assertEquals("Ch1", EmcuUtils.getUcd16("430068003100"));
        assertEquals("中", EmcuUtils.getUcd16("2d4e"));
        assertEquals(5, EmcuUtils.getUint32("00000005"));
        // getUint32 returns an int, so ffffffff comes back as -1.
        assertEquals(-1, EmcuUtils.getUint32("ffffffff"));
        assertEquals(-6, EmcuUtils.getSint32("fffffffa"));
        // Trailing NUL bytes are dropped from the address.
        assertEquals("10.0.2.2", EmcuUtils.ipBytes2Str("10.0.2.2\0\0".getBytes()));
    }
}
