/*
 * Finds a Bluetooth device whose name passes a check in AppUtils, opens an RFCOMM serial link to
 * it, and turns the incoming byte stream into packets. Each scan first offers devices that a
 * profile proxy reports as connected, then bonded devices a second later, then starts discovery;
 * every candidate goes through handleFoundDevice, which starts a ConnectThread. The first connect
 * thread to succeed publishes its streams under a lock and posts a message to SppHandler, which
 * hands the output stream to SendManager and starts a ReceiveThread. Listener calls and broadcasts
 * come from SppHandler on its looper thread, while connect and receive work runs on worker threads
 * that share deviceConnected and the stream fields.
 */
package com.belranor.slice.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.belranor.slice.msg.SendManager;
import com.belranor.slice.utils.AppUtils;
import com.belranor.slice.utils.Common;
import com.belranor.slice.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothSppService {

    private static final String TAG = BluetoothSppService.class.getSimpleName();
    /**
     * The well-known Serial Port Profile service UUID; the first socket of each connect attempt is
     * created for this service record.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothAdapter mBluetoothAdapter;

    private OnDataReceivedListener dataReceivedListener;
    private BluetoothConnectionListener bluetoothConnectionListener;

    private InputStream mInStream;
    private OutputStream mOutStream;
    /**
     * Set by the first connect thread to publish and cleared by closeConnection; it blocks new
     * connect attempts, ends the connect loops of other threads and keeps ReceiveThread reading.
     * Both the handler thread and worker threads read and write it.
     */
    private boolean deviceConnected = false;
    private Context mContext;
    /**
     * Devices already handed to a connect thread in the current scan, so a device that shows up as
     * connected, bonded and discovered still gets only one thread. It is cleared at the start of
     * each scan.
     */
    private List<BluetoothDevice> matchedDeviceList = new ArrayList<>();
    private String connectedDeviceName = "";
    private SppHandler mHandler;
    /**
     * Created on each MESSAGE_CONNECT_SUCCEED and never reset to null here, so once any connection
     * has been made, stopService always disconnects SendManager and runs closeConnection.
     */
    private ReceiveThread receiveThread;

    /**
     * 设置数据接收回调
     */
    public void setDataReceivedListener(OnDataReceivedListener onDataReceivedListener) {
        this.dataReceivedListener = onDataReceivedListener;
    }

    /**
     * 设置蓝牙连接状态回调
     */
    public void setBluetoothConnectionListener(BluetoothConnectionListener bluetoothConnectionListener) {
        this.bluetoothConnectionListener = bluetoothConnectionListener;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean isDeviceConnected() {
        String des = "\u5f97\u5230\u8bbe\u5907\u8fde\u63a5\u72b6\u6001:" + (deviceConnected ? "\u5df2\u8fde\u63a5" : "\u672a\u8fde\u63a5");
        LogUtil.d(TAG, des);
        return deviceConnected;
    }

    /**
     * Empty until a connection is published; closeConnection does not reset it, so it keeps the
     * last name after the link closes.
     */
    public String getDeviceName() {
        return connectedDeviceName;
    }

    /**
     * Runs on the handler thread for each scan; clearing the matched list lets devices from an
     * earlier scan be tried again.
     */
    private Runnable scanDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            if (bluetoothConnectionListener != null) {
                bluetoothConnectionListener.startConnect();
            }
            matchedDeviceList.clear();
            // Removing before posting keeps at most one timeout pending, so a second scan restarts
            // the Common.SEARCH_DEVICE_TIME_OUT countdown instead of adding another.
            mHandler.removeCallbacks(timeOutRunnable);
            mHandler.postDelayed(timeOutRunnable, Common.SEARCH_DEVICE_TIME_OUT);
            // 先找已连接设备
            addConnectedDevice();
            // 再找已配对设备
            mHandler.postDelayed(addPairedRunnable, 1000);
        }
    };

    /**
     * Both paths post the same runnable; with isNeedDelay the scan starts about 300 ms later,
     * otherwise on the handler's next turn. Repeated calls are not merged, so each posted run
     * performs a full scan.
     */
    public void scanDevice(boolean isNeedDelay) {
        if (isNeedDelay) {
            mHandler.postDelayed(scanDeviceRunnable, 300);
        } else {
            mHandler.post(scanDeviceRunnable);
        }
    }

    /**
     * Fires once Common.SEARCH_DEVICE_TIME_OUT passes without a connection or a cancelDiscovery
     * call.
     */
    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // 连接超时
            mHandler.sendEmptyMessage(Common.MESSAGE_CONNECT_TIME_OUT);
        }
    };

    /**
     * Posted one second after the profile check starts, so bonded devices and then discovery
     * follow it; discovery results arrive later as ACTION_FOUND broadcasts.
     */
    private Runnable addPairedRunnable = new Runnable() {
        @Override
        public void run() {
            addPairedDevice();
            // 最后开启搜索将附近设备
            mBluetoothAdapter.startDiscovery();
        }
    };

    /**
     * Clearing the pending timeout means onConnectTimeOut is not reported afterwards; connect
     * threads already started keep running.
     */
    public void cancelDiscovery() {
        mBluetoothAdapter.cancelDiscovery();
        mHandler.removeCallbacks(timeOutRunnable);
    }

    /**
     * Builds the handler and registers the receiver at once, so it must run on a thread that has a
     * looper.
     */
    public BluetoothSppService(Activity context) {
        mContext = context;
        initValue();
    }

    /**
     * This unregisters the receiver that the constructor registers, so it should be called once
     * per instance. A link that is open is closed, and SendManager stops writing to it.
     */
    public void stopService() {
        // Discovery and the timeout are stopped first so no new device is offered while the link
        // is torn down.
        cancelDiscovery();
        mContext.unregisterReceiver(bluetoothReceiver);
        if (receiveThread != null) {
            SendManager.get().disconnect();
            closeConnection();
        }
    }

    private void initValue() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The handler is bound to the looper of the thread that builds this service, and every
        // callback and message runs there.
        mHandler = new SppHandler();

        // 注册广播信号接收
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_FOUND);// 用BroadcastReceiver来取得搜索结果
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Only ACTION_FOUND can lead to a connection; the other three actions are only logged or
        // ignored.
        mContext.registerReceiver(bluetoothReceiver, intent);
    }

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case BluetoothDevice.ACTION_FOUND: // 找到设备
                        // Found devices are filtered by name in handleFoundDevice. Connecting is
                        // left to that method.
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        LogUtil.d(TAG, "\u641c\u7d22\u5230\u8bbe\u5907:" + device.getName());
                        handleFoundDevice(device);
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        LogUtil.d(TAG, "\u641c\u7d22\u8bbe\u5907\u5b8c\u6210");
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // -1 is the default when the extra is missing; it matches no state, so
                        // nothing is logged.
                        int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        if (blueState == BluetoothAdapter.STATE_ON) {
                            LogUtil.d(TAG, "\u7cfb\u7edf\u84dd\u7259\u6253\u5f00");
                        }
                        break;
                }
            }
        }
    };

    /**
     * The packet bytes travel in the extra EXTRA_DATA_PACKET of the broadcast.
     */
    private void broadcastUpdate(String action, byte[] nPacket) {
        final Intent intent = new Intent(action);
        intent.putExtra(Common.EXTRA_DATA_PACKET, nPacket);
        mContext.sendBroadcast(intent);
    }

    /**
     * Used for events with no payload, such as a receive failure.
     */
    private void broadcastUpdate(String action) {
        final Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }

    /**
     * Checks A2DP, headset and health in that order and stops at the first that reports
     * STATE_CONNECTED; if none does, flag stays -1, no proxy is requested and the scan relies on
     * bonded and discovered devices.
     */
    private void addConnectedDevice() {
        LogUtil.d(TAG, "搜索已连接设备");
        int a2dp = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        int health = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
        int flag = -1;
        if (a2dp == BluetoothProfile.STATE_CONNECTED) {
            flag = a2dp;
        } else if (headset == BluetoothProfile.STATE_CONNECTED) {
            flag = headset;
        } else if (health == BluetoothProfile.STATE_CONNECTED) {
            flag = health;
        }

        if (flag != -1) {
            mBluetoothAdapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {

                @Override
                public void onServiceDisconnected(int profile) {

                }

                @SuppressLint("NewApi")
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // The proxy answers asynchronously, so these devices may reach
                    // handleFoundDevice after bonded ones; repeats are dropped there through
                    // matchedDeviceList.
                    List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                    if (mDevices != null && mDevices.size() > 0) {
                        for (BluetoothDevice device : mDevices) {
                            LogUtil.d(TAG, "connected device name:" + device.getName());
                            handleFoundDevice(device);
                        }
                    } else {
                        LogUtil.d(TAG, "\u6ca1\u6709\u5df2\u8fde\u63a5\u7684\u8bbe\u5907");
                    }
                    // The proxy is closed inside the callback once its devices have been handed
                    // over.
                    mBluetoothAdapter.closeProfileProxy(profile, proxy);
                }
            }, flag);
        }
    }

    /**
     * 连接设备
     *
     * @param device 设备
     */
    private void toConnectDevice(BluetoothDevice device) {
        // Each accepted device gets its own thread, so several attempts can run at once;
        // publishConnection decides which one is kept.
        ConnectThread connectThread = new ConnectThread(device);
        connectThread.start();
    }

    private class ConnectThread extends Thread {
        /**
         * connectTimes counts attempts against tryConnectTimes; each attempt may open two sockets,
         * so one thread makes at most four connect calls.
         */
        int connectTimes = 0;
        BluetoothDevice mDevice = null;
        BluetoothDevice device = null;
        BluetoothSocket mBluetoothSocket = null;
        int tryConnectTimes = 2;
        InputStream tmpIn;
        OutputStream tmpOut;
        /**
         * This thread's own success flag; deviceConnected also ends the loop when another thread
         * succeeds first.
         */
        boolean connected = false;

        public ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            connectTimes = 0;
            // Sockets are created on the device fetched again by address, while mDevice still
            // supplies the name for logs and connectedDeviceName.
            device = mBluetoothAdapter.getRemoteDevice(mDevice.getAddress());
            // With tryConnectTimes 2: if attempt 1 fails both sockets, connectTimes is 1 and
            // attempt 2 runs; if that also fails, connectTimes is 2, the loop ends and no message
            // is sent, leaving the timeout to report.
            while (!deviceConnected && !connected && connectTimes < tryConnectTimes) {
                connectDevice();
            }
        }

        @SuppressLint("NewApi")
        private void connectDevice() {
            connectTimes++;
            try {
                LogUtil.d(TAG, "try " + connectTimes + " times connected to: " + mDevice.getName());
                mBluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                if (!mBluetoothSocket.isConnected()) {
                    mBluetoothSocket.connect();
                }
                tmpIn = mBluetoothSocket.getInputStream();
                tmpOut = mBluetoothSocket.getOutputStream();

                // The socket may still be closed there if another thread has already published a
                // connection.
                publishConnection();
            } catch (Exception e) {
                // The failed socket is closed before the fallback so it does not stay open
                // alongside the second one.
                closeSocket();
                // 失败后以反射方式在通道1上连接
                try {
                    // A half-second pause separates the closed first socket from the fallback
                    // attempt.
                    Thread.sleep(500);
                    LogUtil.d(TAG, "try2 " + connectTimes + " times connected to: " + mDevice.getName());
                    @SuppressWarnings("JavaReflectionMemberAccess") Method m = device.getClass().getMethod("createRfcommSocket",
                            int.class);
                    mBluetoothSocket = (BluetoothSocket) m.invoke(device, 1);
                    if (!mBluetoothSocket.isConnected()) {
                        mBluetoothSocket.connect();
                    }
                    tmpIn = mBluetoothSocket.getInputStream();
                    tmpOut = mBluetoothSocket.getOutputStream();
                    publishConnection();
                } catch (Exception e1) {
                    // If the fallback fails too, the socket is closed and only the stack trace
                    // records it; the loop in run decides whether to try again.
                    closeSocket();
                    e1.printStackTrace();
                }
            }
        }

        /**
         * Several connect threads may succeed, but only the first one to reach this check
         * publishes its streams and posts MESSAGE_CONNECT_SUCCEED; the others close their sockets.
         */
        private void publishConnection() {
            // The lock is the service instance, so the check and the writes to the shared fields
            // happen as one step for all connect threads.
            synchronized (BluetoothSppService.this) {
                if (!deviceConnected) {
                    connected = true;
                    // Set here, before the handler message runs, so other connect loops stop and
                    // handleFoundDevice ignores later devices at once.
                    deviceConnected = true;
                    mInStream = tmpIn;
                    mOutStream = tmpOut;
                    connectedDeviceName = mDevice.getName();
                    // 设备已连接
                    mHandler.sendEmptyMessage(Common.MESSAGE_CONNECT_SUCCEED);
                } else {
                    closeSocket();
                }
            }
        }

        private void closeSocket() {
            try {
                if (mBluetoothSocket != null) {
                    mBluetoothSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the handler thread and needs receiveThread to be non-null; deviceConnected is
     * cleared through cancel and again in finally, and both stream fields end up null even if a
     * close throws.
     */
    private void closeConnection() {
        mHandler.removeCallbacks(timeOutRunnable);
        receiveThread.cancel();
        try {
            if (mInStream != null) {
                mInStream.close();
            }
            if (mOutStream != null) {
                mOutStream.close();
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "Close Error");
            e.printStackTrace();
        } finally {
            mInStream = null;
            mOutStream = null;
            deviceConnected = false;
        }
    }

    private class ReceiveThread extends Thread {

        @Override
        public void run() {
            // Holds one packet as the int values returned by read; it is cleared after each packet
            // is posted.
            ArrayList<Integer> arr_byte = new ArrayList<>();
            while (deviceConnected) {
                try {
                    arr_byte.add(readByte());
                    // A packet starting with 0x55 is read as header, length byte, that many
                    // payload bytes and one final byte; any other first byte is posted alone.
                    // Example: 55 02 A1 B2 C3 gives length 2, reads A1 and B2, then C3, and posts
                    // five bytes.
                    if (arr_byte.get(0).byteValue() == 0x55) {//如果第一个字节是0x55
                        arr_byte.add(readByte());
                        // byteValue makes the length signed, so a length byte of 0x80 to 0xFF
                        // gives a negative count, the loop reads no payload and only the final
                        // byte follows.
                        int length = arr_byte.get(1).byteValue();//第二个字节是数据长度，并获取此长度值
                        for (int i = 0; i < length; i++)/*提取接下来的length个字节*/ {
                            arr_byte.add(readByte());
                        }
                        arr_byte.add(readByte());
                    }
                    byte[] buffer = new byte[arr_byte.size()];
                    for (int i = 0; i < arr_byte.size(); i++) {
                        buffer[i] = arr_byte.get(i).byteValue();
                    }
                    LogUtil.i(TAG, "接收数据: length=" + buffer.length + "," + AppUtils.getHexString(buffer));
                    // 收到数据
                    mHandler.obtainMessage(Common.MESSAGE_RECEIVE, buffer.length, -1, buffer).sendToTarget();
                    arr_byte.clear();
                } catch (Exception e) {
                    LogUtil.e(TAG, "接收异常:" + e.getMessage());
                    // 接收异常
                    mHandler.sendEmptyMessage(Common.MESSAGE_EXCEPTION_RECEIVE);
                    break;
                }
            }
        }

        /**
         * The end of the stream means the far end closed the link, so it fails like a broken read.
         */
        private int readByte() throws IOException {
            int value = mInStream.read();
            if (value == -1) {
                throw new IOException("end of stream");
            }
            return value;
        }

        /**
         * It does not interrupt a read already in progress; the loop ends at its next check of the
         * flag.
         */
        private void cancel() {
            deviceConnected = false;
        }
    }

    /**
     * Every bonded device goes through handleFoundDevice, so only names that
     * AppUtils.isMatchDevice accepts lead to a connect thread.
     */
    private void addPairedDevice() {
        // 取得所有曾经配对过的device对象
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        LogUtil.d(TAG, "\u641c\u7d22\u5230\u5df2\u914d\u5bf9\u8bbe\u5907\u6570:" + pairedDevices.size());

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                LogUtil.d(TAG, "\u5df2\u914d\u5bf9\u8bbe\u5907:" + device.getName());
                handleFoundDevice(device);
            }
        }
    }

    /**
     * Accepts a device only while no link is up, when AppUtils.isMatchDevice accepts its name, and
     * when it is not yet in matchedDeviceList for this scan.
     */
    private void handleFoundDevice(BluetoothDevice device) {
        if (device != null) {
            String deviceName = device.getName();
            if (!deviceConnected && AppUtils.isMatchDevice(deviceName) &&
                    matchedDeviceList.indexOf(device) == -1) {
                matchedDeviceList.add(device);
                toConnectDevice(device);
            }
        }
    }

    /**
     * Runs every listener call and broadcast on its looper thread; worker threads only post
     * messages here.
     */
    private class SppHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Common.MESSAGE_CONNECT_SUCCEED: // 设备已连接
                    // The output stream published by the first successful connect thread goes to
                    // SendManager before reading starts.
                    SendManager.get().connect(mOutStream);
                    receiveThread = new ReceiveThread();
                    receiveThread.start();
                    if (bluetoothConnectionListener != null) {
                        bluetoothConnectionListener.onConnected();
                    }
                    deviceConnected = true;
                    // Together with cancelDiscovery this means onConnectTimeOut is not reported
                    // for this scan once a link is up.
                    mHandler.removeCallbacks(timeOutRunnable);
                    cancelDiscovery();
                    break;

                case Common.MESSAGE_RECEIVE: // 收到数据
                    // The same array goes into the broadcast extra and to the listener.
                    byte[] nPacket = (byte[]) msg.obj;
                    broadcastUpdate(Common.ACTION_RECEIVE_DATA, nPacket);
                    if (dataReceivedListener != null) {
                        dataReceivedListener.onDataReceived(nPacket);
                    }
                    break;

                // Both streams are closed and deviceConnected is cleared, so a later scan can
                // connect again; then the connection listener is told.
                case Common.MESSAGE_EXCEPTION_RECEIVE: // 接收异常
                    SendManager.get().disconnect();
                    broadcastUpdate(Common.ACTION_RECEIVE_EXCEPTION);
                    if (dataReceivedListener != null) {
                        dataReceivedListener.receivedException();
                    }
                    cancelDiscovery();
                    closeConnection();
                    if (bluetoothConnectionListener != null) {
                        bluetoothConnectionListener.onDisconnected();
                    }
                    break;

                // Only reported: nothing is closed or cancelled, so discovery and connect threads
                // started by the scan keep going.
                case Common.MESSAGE_CONNECT_TIME_OUT: // 连接超时
                    if (bluetoothConnectionListener != null) {
                        bluetoothConnectionListener.onConnectTimeOut();
                    }
                    break;
            }
        }
    }

    /**
     * Both callbacks run on the handler thread; onDataReceived gets one framed packet per call,
     * and receivedException comes once per failed link, before its streams are closed.
     */
    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data);

        void receivedException();
    }

    /**
     * Called on the handler thread: startConnect each time a scan runs, onConnected once per
     * published link, onDisconnected after a receive failure, and onConnectTimeOut when the scan
     * timeout fires.
     */
    public interface BluetoothConnectionListener {
        void startConnect();

        void onConnected();

        void onDisconnected();

        void onConnectTimeOut();
    }
}
