/*
 * Shows Bluetooth devices in a RecyclerView, with one row per device in list order. Each row shows
 * the name and address, or only the address when the name is empty. Tapping a row passes that
 * device to the listener's onSelected. The list is replaced as a whole through setDataList, which
 * redraws every row.
 */
package com.belranor.slice.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.feelert.slice.R;

import java.util.ArrayList;
import java.util.List;

public class DevicesAdapter extends RecyclerView.Adapter {

    private static final String TAG = DevicesAdapter.class.getSimpleName();

    /**
     * Starts empty, so the list shows no rows until setDataList is called.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();

    private OnDeviceListener onDeviceListener;

    /**
     * Callbacks for the host screen. Of these, the rows here raise only onSelected.
     */
    public interface OnDeviceListener {
        void onReFind();
        void onSelected(BluetoothDevice device);
        void onCancel();
    }

    public void setOnDeviceListener(OnDeviceListener onDeviceListener) {
        this.onDeviceListener = onDeviceListener;
    }

    private static final int VIEW_TYPE_DEVICE = 1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DeviceViewHolder viewHolder = null;
        Context context = parent.getContext();
        // getItemViewType always returns VIEW_TYPE_DEVICE, so a holder is always created
        // here.
        if (viewType == VIEW_TYPE_DEVICE) {
            View view = View.inflate(context, R.layout.item_device_list, null);
            viewHolder = new DeviceViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_DEVICE) {
            ((DeviceViewHolder) holder).setDataToView(devices.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_DEVICE;
    }

    /**
     * Keeps the caller's list itself rather than a copy. Later edits to that list appear only
     * after another notify call, and a null list would make getItemCount fail.
     */
    public void setDataList(List<BluetoothDevice> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {

        private TextView deviceNameText;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            deviceNameText = itemView.findViewById(R.id.deviceNameText);
        }

        /**
         * TextUtils.isEmpty is true for both a null and an empty name, so either case falls back
         * to the address alone.
         */
        public void setDataToView(final BluetoothDevice device) {
            if (TextUtils.isEmpty(device.getName())) {
                deviceNameText.setText(device.getAddress());
            } else {
                deviceNameText.setText(device.getName() + " | " + device.getAddress());
            }
            // Each bind sets a new listener that replaces the old one, so a recycled row reports
            // the device it now shows. The listener field is read at tap time, so one set after
            // binding still receives taps.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDeviceListener != null) {
                        onDeviceListener.onSelected(device);
                    }
                }
            });
        }
    }

}
