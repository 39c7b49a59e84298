/*
 * Holds one command frame as a byte count plus its bytes, with plain accessors; the setters do not
 * check that byteLength matches the array length, and toString prints the bytes as a signed
 * decimal list.
 */
package com.belranor.slice.dsp;

import java.util.Arrays;

public class CmdFrame {

    public byte byteLength;  // 字节长度

    public byte[] abyData;  // 字节数据

    public byte getByteLength() {
        return byteLength;
    }

    public void setByteLength(byte byteLength) {
        this.byteLength = byteLength;
    }

    public byte[] getAbyData() {
        return abyData;
    }

    public void setAbyData(byte[] abyData) {
        this.abyData = abyData;
    }

    @Override
    public String toString() {
        return "CmdFrame{" +
                "byteLength=" + byteLength +
                ", abyData=" + Arrays.toString(abyData) +
                '}';
    }
}
