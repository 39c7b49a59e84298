/*
 * Reads a ten-byte device reply into the current source, main and sub volume, a position byte and
 * a position state array. The device counts volume downward from each maximum, so both values are
 * flipped into the 0 to MAX range that the sliders use. SendManager.setVolume applies the same
 * flip before it sends.
 */
package com.belranor.slice.dsp;

import com.belranor.slice.utils.ByteUtils;

import java.util.Arrays;

public class Profile {

    public static final int MAIN_MIN_VOLUME = 0;
    public static final int MAIN_MAX_VOLUME = 40;

    public static final int SUB_MIN_VOLUME = 0;
    public static final int SUB_MAX_VOLUME = 24;

    // source
    public static final byte SOURCE_SPDIF = 0x00;
    public static final byte SOURCE_DSD   = 0x01;
    public static final byte SOURCE_BT    = 0x02;
    public static final byte SOURCE_AUX   = 0x03;
    public static final byte SOURCE_CH_L  = 0x04;
    public static final byte SOURCE_CH_H  = 0x05;

    // source order
    public static final byte SOURCE_ORDER_SPDIF = 0x51;
    public static final byte SOURCE_ORDER_DSD   = 0x52;
    public static final byte SOURCE_ORDER_BT    = 0x53;
    public static final byte SOURCE_ORDER_AUX   = 0x54;
    public static final byte SOURCE_ORDER_CH_L  = 0x55;
    public static final byte SOURCE_ORDER_CH_H  = 0x56;

    public byte source;
    public int mainVolume;
    public int subVolume;
    public byte pos;
    public int[] posState;

    /**
     * Returns null for a null array or any length other than 10. Bytes 0 to 2 and byte 9 are not
     * read. Byte 8 is passed to ByteUtils.byteToBinaryArray ahead of byte 7.
     */
    public static Profile parseProfile(byte[] value) {
        Profile profile = null;
        if (value != null && value.length == 10) {
            profile = new Profile();
            profile.source = value[3];
            profile.mainVolume = value[4];
            profile.subVolume = value[5];
            profile.pos = value[6];
            profile.posState = ByteUtils.byteToBinaryArray(value[8], value[7]);
            // A raw main value of 10 becomes 40 - 10 = 30, raw 0 becomes 40, and anything above 40
            // is shown as 0.
            if (profile.mainVolume > MAIN_MAX_VOLUME) {
                profile.mainVolume = MAIN_MIN_VOLUME;
            } else {
                profile.mainVolume = MAIN_MAX_VOLUME - profile.mainVolume;
            }

            // The same flip against 24: a raw sub value of 4 becomes 20, and a value above 24
            // becomes 0.
            if (profile.subVolume > SUB_MAX_VOLUME) {
                profile.subVolume = SUB_MIN_VOLUME;
            } else {
                profile.subVolume = SUB_MAX_VOLUME - profile.subVolume;
            }
        }
        return profile;
    }

    @Override
    public String toString() {
        return "Profile{" +
                "source=" + source +
                ", mainVolume=" + mainVolume +
                ", subVolume=" + subVolume +
                ", pos=" + pos +
                ", posState=" + Arrays.toString(posState) +
                '}';
    }
}
