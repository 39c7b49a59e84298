package com.belranor.slice.dsp;

public class DSPJni {

    static{
        // The native library must load before any native method is called, so it is loaded when
        // this class initializes.
        System.loadLibrary("dsp");
    }

    private static DSPJni dspJni = null;

    private DSPJni(){}

    /**
     * Every caller shares one instance, which is created on first use.
     */
    public static DSPJni getInstance(){
        if(null == dspJni){
            dspJni = new DSPJni();
        }
        return dspJni;
    }

    /**
     * --------------------------------------------------
     * @Description  D S P    C O M M A N D
     * --------------------------------------------------
     */

    /**
     * --------------------------------------------------
     * @param pabyData      command data
     * @param byDataLen     command data length
     * @return              command frame
     * @Description         generate output format command
     * --------------------------------------------------
     */
    public native CmdFrame DSPGenWriteDataCmd(byte[] pabyData, byte byDataLen);
}
