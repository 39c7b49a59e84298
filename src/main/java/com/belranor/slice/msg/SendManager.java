package com.belranor.slice.msg;

import android.os.Handler;

import com.belranor.slice.dsp.CmdFrame;
import com.belranor.slice.dsp.DSPJni;
import com.belranor.slice.dsp.Profile;
import com.belranor.slice.ui.MainActivity;
import com.belranor.slice.utils.ByteUtils;
import com.belranor.slice.utils.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One shared sender. Commands are queued and only sent after the handshake completes, with at most
 * one source switch pending at a time.
 */
public class SendManager {

    private static SendManager sendManager = new SendManager();

    private String TAG = SendManager.class.getSimpleName();

    private OutputStream mOutStream;

    private List<byte[]> sendValues = new CopyOnWriteArrayList<>();

    private boolean handShake;

    public volatile boolean isChangeSource;

    /**
     * Milliseconds to wait for a source-switch confirmation before the flag is cleared and the
     * queue drained again, so the queue cannot stall forever.
     */
    private int CHANGE_SOURCE_TIME_OUT = 3000;

    private Handler mHandler = new Handler();
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "3s时间到:" + isChangeSource);
            if (isChangeSource) {
                isChangeSource = false;
                execute();
            }
        }
    };

    private SendManager() {}

    public static SendManager get() {
        return sendManager;
    }

    public void connect(OutputStream outStream) {
        mOutStream = outStream;
        sendValues.clear();
        // A new stream starts unhandshaken with an empty queue, so frames from an earlier
        // connection are never sent on it.
        handShake = false;
        isChangeSource = false;
    }

    public void disconnect() {
        // The timeout of a switch on this link must not clear the flag of one on the next.
        mHandler.removeCallbacks(timeRunnable);
        mOutStream = null;
        handShake = false;
        isChangeSource = false;
        sendValues.clear();
    }

    /**
     * 握手
     */
    public void handShakeDevice() {
        // The handshake is written directly instead of being queued, because execute only drains
        // the queue once handShake is true.
        byte[] value = new byte[]{0x03, 0x08};
        CmdFrame frame = DSPJni.getInstance().DSPGenWriteDataCmd(value, (byte)value.length);
        value = frame.getAbyData();
        LogUtil.d(TAG, "握手:" + ByteUtils.getHexString(value));
        try {
            mOutStream.write(value);
        } catch (IOException e) {
            // If the write fails, handShake stays false and queued commands are held back.
            handShake = false;
            e.printStackTrace();
        }
    }

    /**
     * 获取profile
     */
    public void getProfile() {
        byte[] value = new byte[]{0x03, 0x60};
        sendValue(value);
    }

    /**
     * 设情景模式
     * @param scene 情景模式
     */
    public void setScene(int scene) {
        byte[] value = new byte[]{0x03, 0x32, (byte) scene};
        sendValue(value);
    }

    /**
     * 音源切换
     * @param source 音源
     */
    public void changeSource(byte source) {
        byte[] value = new byte[]{0x01, source};
        sendValue(value);
    }

    /**
     * 音量控制
     * @param type    1-main volume, otherwise sub volume
     * @param progress
     */
    public void setVolume(int type, int progress) {
        byte[] value = new byte[3];
        value[0] = 0x01;
        if (type == MainActivity.SOUND_TYPE_MAIN) {
            value[1] = 0x02;
            // The device takes attenuation, the inverse of what Profile.parseProfile reads. For
            // example, main progress 30 is sent as 10.
            value[2] = (byte)(Profile.MAIN_MAX_VOLUME - progress);
        } else {
            value[1] = 0x01;
            value[2] = (byte)(Profile.SUB_MAX_VOLUME - progress);
        }
        sendValue(value);
    }

    public void handShakeComplete() {
        // This releases any commands that were queued before the handshake.
        handShake = true;
        LogUtil.d(TAG, "握手完成");
        execute();
    }

    public void changeSourceComplete() {
        isChangeSource = false;
        LogUtil.d(TAG, "changeSourceComplete");
        // Cancel the timeout so it cannot clear the flag of a later source switch.
        mHandler.removeCallbacks(timeRunnable);
        execute();
    }

    /**
     * 主动给设备发送数据
     * @param value
     */
    private void sendValue(byte[] value) {
        if (mOutStream == null) {
            return;
        }
        CmdFrame frame = DSPJni.getInstance().DSPGenWriteDataCmd(value, (byte)value.length);
        byte[] output = frame.getAbyData();
        // The frame is queued even before the handshake, and execute sends nothing until the
        // handshake is done.
        sendValues.add(output);
        execute();
    }


    private void execute() {
        if (mOutStream != null && handShake) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // One drain at a time, so that no frame is written twice. The list is copy on
                    // write, so the loop walks a snapshot: removing a sent frame skips none of those
                    // behind it, and frames added meanwhile wait for the next drain.
                    synchronized (sendValues) {
                        try {
                            // 循环发送
                            for (final byte[] command : sendValues) {
                                LogUtil.d(TAG, "发送数据:" + ByteUtils.getHexString(command));
                                if (command == null) {
                                    sendValues.remove(command);
                                    continue;
                                }
                                // A frame whose byte 2 is 0x01 and byte 3 is at least
                                // SOURCE_ORDER_SPDIF counts as a source switch. While one switch is
                                // pending, later ones stay queued until changeSourceComplete runs or
                                // the timeout fires.
                                if (command.length > 3 && command[2] == 0x01 && command[3] >= Profile.SOURCE_ORDER_SPDIF) {
                                    if (isChangeSource) {
                                        continue;
                                    }
                                    LogUtil.d(TAG, "start changeSource");
                                    isChangeSource = true;
                                    mHandler.postDelayed(timeRunnable, CHANGE_SOURCE_TIME_OUT);
                                }
                                sendValues.remove(command);
                                mOutStream.write(command);
                                // Leaves a 20 ms gap between consecutive writes.
                                Thread.sleep(20);
                            }
                        } catch (Exception e) {
                            // Any exception starts another drain pass on a new thread, so frames still
                            // in sendValues are tried again.
                            execute();
                        }
                    }
                }
            }).start();
        }
    }

}
