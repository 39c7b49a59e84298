/*
 * Shows found Bluetooth devices in a RecyclerView through DevicesAdapter, with a progress bar and
 * cancel and re-find buttons. One listener, given by the caller, serves both the dialog's buttons
 * and the adapter's per-device callbacks. Callers push each new device list through updateData.
 */
package com.belranor.slice.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.feelert.slice.R;

import java.util.List;

public class ShowDevicesDialog extends Dialog {
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private DevicesAdapter adapter;
    private DevicesAdapter.OnDeviceListener onDeviceListener;

    public ShowDevicesDialog(Context context) {
        // initUI runs in the constructor, so the views and adapter exist before any setter is
        // called.
        super(context,R.style.AppDialog);
        initUI();
    }

    private void initUI()
    {
        setContentView(R.layout.dialog_device_list);
        // The back key and outside taps do not close the dialog; closing goes through the
        // listener's onCancel.
        setCancelable(false);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        adapter = new DevicesAdapter();
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until setOnDeviceListener is called, these buttons do nothing.
                if (onDeviceListener != null)
                    onDeviceListener.onCancel();
            }
        });

        findViewById(R.id.buttonReFind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeviceListener != null)
                    onDeviceListener.onReFind();
            }
        });
    }

    public void setOnDeviceListener(DevicesAdapter.OnDeviceListener onDeviceListener)
    {
        this.onDeviceListener = onDeviceListener;
        // The same listener is handed to the adapter, which uses it for per-device callbacks.
        adapter.setOnDeviceListener(onDeviceListener);
    }

    public void setProgressBarVisible(boolean visible)
    {
        if (visible)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void updateData(List<BluetoothDevice> deviceList)
    {
        // A null list would throw on size() in the next line. After the list is handed over, the
        // view scrolls toward its end.
        adapter.setDataList(deviceList);
        recyclerView.smoothScrollToPosition(deviceList.size());
    }
}
