/*
 * Checks ShowDevicesDialog on a plain activity. Rows show "name | address", or only the address
 * when a device has no name. A tap on a row reports that device to the listener, and the cancel
 * and re-find buttons only call the listener, so the dialog stays open. setProgressBarVisible
 * switches the bar between GONE and VISIBLE.
 */
package com.belranor.slice.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.feelert.slice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowDevicesDialogTest {

    @Test
    public void listsDevicesReportsTapAndForwardsButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Records listener calls in order, so the final list checks both which callbacks ran and
        // their order.
        List<String> calls = new ArrayList<>();
        ShowDevicesDialog dialog = new ShowDevicesDialog(activity);
        dialog.setOnDeviceListener(new DevicesAdapter.OnDeviceListener() {
            @Override
            public void onReFind() {
                calls.add("reFind");
            }

            @Override
            public void onSelected(BluetoothDevice device) {
                calls.add(device.getAddress());
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        });
        dialog.show();
        assertTrue(dialog.isShowing());

        BluetoothDevice named = ShadowBluetoothDevice.newInstance("00:1A:7D:DA:71:01");
        shadowOf(named).setName("MBT-DSP8II-01");
        BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("00:1A:7D:DA:71:02");
        // A mutable list, in case the dialog keeps it.
        dialog.updateData(new ArrayList<>(Arrays.asList(named, unnamed)));
        // Lets the RecyclerView lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        assertEquals("MBT-DSP8II-01 | 00:1A:7D:DA:71:01", ((TextView) list.getChildAt(0)).getText().toString());
        // A device with no name set shows its address alone.
        assertEquals("00:1A:7D:DA:71:02", ((TextView) list.getChildAt(1)).getText().toString());

        // The second row reports its own device, not the first.
        list.getChildAt(1).performClick();
        dialog.findViewById(R.id.buttonCancel).performClick();
        dialog.findViewById(R.id.buttonReFind).performClick();
        assertEquals(Arrays.asList("00:1A:7D:DA:71:02", "cancel", "reFind"), calls);
        // Neither button closes the dialog; closing is left to the listener.
        assertTrue(dialog.isShowing());

        dialog.setProgressBarVisible(false);
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());
        dialog.setProgressBarVisible(true);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressBar).getVisibility());
    }
}
