/*
 * Checks the command frames that DSPJni builds for a data payload, using one ordinary case and one
 * where the check byte overflows. Each frame is header, length, the payload and a check byte, so
 * the byte length is the payload length plus 3.
 */
package com.belranor.slice.dsp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The native library's frame: 0x55, len, the data, then the low 8 bits of len plus the data.
 */
@RunWith(RobolectricTestRunner.class)
public class DSPJniTest {

    @Test
    public void buildsFramesWithCheckByte() {
        // A payload of three bytes, length 3, makes the check byte 0x03 + 0x03 + 0x32 + 0x05 =
        // 0x3D.
        CmdFrame scene = DSPJni.getInstance().DSPGenWriteDataCmd(new byte[]{0x03, 0x32, 0x05}, (byte) 3);
        assertArrayEquals(new byte[]{0x55, 0x03, 0x03, 0x32, 0x05, 0x3D}, scene.getAbyData());
        // Six bytes: header, length, three data bytes and the check byte.
        assertEquals(6, scene.getByteLength());
        // The check byte keeps only the low 8 bits: 2 + 0xFF + 0xFF = 0x200.
        CmdFrame wrap = DSPJni.getInstance().DSPGenWriteDataCmd(new byte[]{(byte) 0xFF, (byte) 0xFF}, (byte) 2);
        assertArrayEquals(new byte[]{0x55, 0x02, (byte) 0xFF, (byte) 0xFF, 0x00}, wrap.getAbyData());
    }
}
