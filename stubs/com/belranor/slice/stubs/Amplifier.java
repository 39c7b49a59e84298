/*
 * Stand-in for the Bluetooth DSP amplifier (a device named MBT-DSP8II... or Venom...), which is a
 * device and is not rebuilt. Under Robolectric it plays the far end of the app's SPP socket: it keeps
 * its own state, reads the app's command frames and answers them as the wire protocol says.
 */
package com.belranor.slice.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.belranor.slice.utils.ByteUtils;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.robolectric.Shadows.shadowOf;

public class Amplifier {

    private static final Map<String, Amplifier> byAddress = new ConcurrentHashMap<>();

    public final String name;
    public final String address;

    // State: source 0x00..0x05, attenuations, current position 0..9, bit i = position i+1 stored.
    public volatile int source = 0x02;
    public volatile int mainAtt = 10;
    public volatile int subAtt = 4;
    public volatile int pos = 2;
    public volatile int storedMask = 0x0025;

    /** The data bytes of every frame taken, as hex text, for example "03 60". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public volatile int profilesSent;

    private volatile Link link;
    private final Queue<byte[]> outbox = new ConcurrentLinkedQueue<>();

    public Amplifier(String name, String address) {
        this.name = name;
        this.address = address;
        byAddress.put(address, this);
    }

    static Amplifier at(String address) {
        return byAddress.get(address);
    }

    public BluetoothDevice device() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        return device;
    }

    /** Makes it a bonded device of the default adapter. */
    public void pair() {
        // setBondedDevices replaces the adapter's whole bonded set with this one device, so
        // pairing a second Amplifier unpairs the first, unlike Android, where a new bond is added
        // to the existing ones.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device()));
    }

    /** Lets discovery find it: the ACTION_FOUND broadcast. */
    public void discover(Context context) {
        // The broadcast is sent whether or not discovery was started and carries only
        // EXTRA_DEVICE, unlike Android, which sends ACTION_FOUND only during discovery and always
        // adds EXTRA_CLASS.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device()));
    }

    /** Drops the link: it closes its end, so the app reads the end of the stream. */
    public void drop() {
        Link current = link;
        if (current != null) {
            current.open = false;
        }
    }

    /** Sends raw bytes on the link, as a device may send anything. */
    public void send(int... bytes) {
        byte[] raw = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            raw[i] = (byte) bytes[i];
        }
        outbox.add(raw);
    }

    public boolean isLinked() {
        Link current = link;
        return current != null && current.isAlive();
    }

    /** A new socket for the app, with this amplifier on its far end. */
    BluetoothSocket open() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        drop();
        link = new Link(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        link.start();
        return socket;
    }

    /** Answers one command (its data bytes); null when it has no answer. */
    private byte[] handle(byte[] data) {
        if (data.length == 2 && data[0] == 0x03 && data[1] == 0x08) {
            return new byte[]{(byte) (1 + Integer.bitCount(storedMask))};
        }
        if (data.length == 2 && data[0] == 0x03 && data[1] == 0x60) {
            profilesSent++;
            return frame(0x60, source, mainAtt, subAtt, pos, storedMask >> 8, storedMask);
        }
        if (data.length == 3 && data[0] == 0x03 && data[1] == 0x32) {
            pos = data[2];
        } else if (data.length == 2 && data[0] == 0x01 && data[1] >= 0x51 && data[1] <= 0x56) {
            source = data[1] - 0x51;
            return new byte[]{(byte) 0xFF};
        } else if (data.length == 3 && data[0] == 0x01 && data[1] == 0x02) {
            mainAtt = data[2];
        } else if (data.length == 3 && data[0] == 0x01 && data[1] == 0x01) {
            subAtt = data[2];
        }
        return null;
    }

    private static byte[] frame(int... data) {
        byte[] frame = new byte[data.length + 3];
        int sum = data.length;
        frame[0] = 0x55;
        frame[1] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            frame[2 + i] = (byte) data[i];
            sum += data[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    /** One connection. It reads and writes on its own thread, which lives while the link is open. */
    private class Link extends Thread {
        private final PipedInputStream fromApp;
        private final PipedOutputStream toApp;
        private volatile boolean open = true;

        Link(PipedInputStream fromApp, PipedOutputStream toApp) {
            this.fromApp = fromApp;
            this.toApp = toApp;
            setDaemon(true);
        }

        /** The next byte from the app; the app writes from short-lived threads, so it is polled. */
        private int next() throws IOException, InterruptedException {
            while (fromApp.available() == 0) {
                if (!open || at(address) != Amplifier.this) {
                    throw new InterruptedException();
                }
                for (byte[] raw; (raw = outbox.poll()) != null; ) {
                    toApp.write(raw);
                    toApp.flush();
                }
                Thread.sleep(5);
            }
            return fromApp.read();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    if (next() != 0x55) {
                        continue;
                    }
                    int length = next();
                    byte[] data = new byte[length];
                    int sum = length;
                    for (int i = 0; i < length; i++) {
                        data[i] = (byte) next();
                        sum += data[i] & 0xFF;
                    }
                    if ((sum & 0xFF) != next()) {
                        continue; // a frame with a wrong check byte is dropped
                    }
                    received.add(ByteUtils.getHexString(data));
                    byte[] reply = handle(data);
                    if (reply != null) {
                        toApp.write(reply);
                        toApp.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the link ends with this thread
            }
            try {
                toApp.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
