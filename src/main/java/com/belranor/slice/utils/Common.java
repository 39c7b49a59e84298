/*
 * Shared constants for a Bluetooth DSP link: the name prefixes of the devices to connect to, a
 * device search timeout, activity request codes, message codes for connection events, and
 * broadcast action names with the extra key for their data.
 */
package com.belranor.slice.utils;

public class Common {

    public static final String DSP_BASE_NAME1 = "MBT-DSP8II"; //蓝牙所连接的设备名称前缀
    public static final String DSP_BASE_NAME2 = "Venom";
    public static final long SEARCH_DEVICE_TIME_OUT = 50000;

    public static final int REQUEST_CODE_SETTINGS = 0x14;
    public static final int REQUEST_ENABLE_BLUETOOTH = 0x15;

    public static final int MESSAGE_CONNECT_SUCCEED = 0x07;//连接成功
    public static final int MESSAGE_DISCONNECTED = 0x08; //连接断开
    public static final int MESSAGE_RECEIVE = 0x0A; //接收数据
    public static final int MESSAGE_EXCEPTION_RECEIVE = 0x0B; //接收异常
    public static final int MESSAGE_CONNECT_TIME_OUT = 0x0C; //连接超时
    public static final int REQUEST_PERMISSION_ACCESS_LOCATION = 0x16;//地理位置权限

    /**
     * Actions for data received and for a receive failure; EXTRA_DATA_PACKET is the key the data
     * travels under.
     */
    public static final String ACTION_RECEIVE_DATA = "com.dsp.belranor.action.RECEIVER_DATA";
    public static final String ACTION_RECEIVE_EXCEPTION = "com.dsp.belranor.action.RECEIVER_EXCEPTION";
    public static final String EXTRA_DATA_PACKET = "data";

}
