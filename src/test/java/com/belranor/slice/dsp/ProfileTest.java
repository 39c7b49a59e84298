/*
 * Checks Profile.parseProfile. Only an array of exactly ten bytes parses. Attenuation is turned
 * into volume as 40 minus attenuation on the main channel and 24 minus attenuation on the sub
 * channel. An out-of-range attenuation falls to the channel minimum.
 */
package com.belranor.slice.dsp;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ProfileTest {

    @Test
    public void onlyTenBytesParse() {
        // Null and arrays one byte too short or one byte too long all give null instead of
        // throwing.
        assertNull(Profile.parseProfile(null));
        assertNull(Profile.parseProfile(new byte[9]));
        assertNull(Profile.parseProfile(new byte[11]));
    }

    @Test
    public void readsSourceInvertedAttenuationPositionAndStoredMask() {
        // 55 07 60 source main sub pos maskHigh maskLow check
        Profile profile = Profile.parseProfile(new byte[]{0x55, 0x07, 0x60, 0x04, 10, 4, 9, 0x02, (byte) 0x81, 0});
        assertEquals(0x04, profile.source);
        // Main attenuation 10 gives 40 - 10 = 30.
        assertEquals(30, profile.mainVolume);
        // Sub attenuation 4 gives 24 - 4 = 20.
        assertEquals(20, profile.subVolume);
        // pos is kept as read; elsewhere the screens treat it as a zero-based index.
        assertEquals(9, profile.pos);
        // bit i of the mask 0x0281 is position i+1: 1, 8 and 10
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0}, profile.posState);
    }

    @Test
    public void outOfRangeAttenuationReadsAsMinimum() {
        // Attenuation 40 on main and 24 on sub are still in range and give volume 0.
        Profile edge = Profile.parseProfile(new byte[]{0x55, 0x07, 0x60, 0, 40, 24, 0, 0, 0, 0});
        assertEquals(0, edge.mainVolume);
        assertEquals(0, edge.subVolume);
        // One step past each range, 41 and 25, falls to the named minimums instead of going
        // negative.
        Profile over = Profile.parseProfile(new byte[]{0x55, 0x07, 0x60, 0, 41, 25, 0, 0, 0, 0});
        assertEquals(Profile.MAIN_MIN_VOLUME, over.mainVolume);
        assertEquals(Profile.SUB_MIN_VOLUME, over.subVolume);
    }
}
