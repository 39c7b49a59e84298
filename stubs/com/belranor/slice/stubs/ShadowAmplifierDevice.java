/*
 * Part of the amplifier stand-in: a shadow of BluetoothDevice that gives each SPP connection to an
 * Amplifier's address a socket of its own, with that Amplifier on the far end.
 */
package com.belranor.slice.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowAmplifierDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // For an Amplifier's address the uuid is ignored, unlike Android, which uses it to find
        // the service.
        Amplifier amplifier = Amplifier.at(realDevice.getAddress());
        return amplifier != null ? amplifier.open() : super.createRfcommSocketToServiceRecord(uuid);
    }
}
