/*
 * Runs the main control screen for an audio device reached over Bluetooth SPP: the user picks an
 * input source, one of ten scene positions and a main or sub volume, and each change is sent
 * through the SendManager singleton. Device replies arrive through BluetoothSppService listeners
 * in handleDataPacket, and a 10-byte profile packet redraws the source, volumes and positions in
 * handleProfile. The connection chain runs onResume, then requestPermission, findDevices and
 * either a scan or the enable-Bluetooth dialog. After connecting, a handshake and a profile
 * request are posted 200 ms later. currSoundType, the two volume fields and
 * currSource/currSourceIndex are shared by the click handlers and the profile handler, and must
 * stay in step with the buttons.
 */
package com.belranor.slice.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belranor.slice.bluetooth.BluetoothSppService;
import com.belranor.slice.dsp.Profile;
import com.belranor.slice.msg.SendManager;
import com.belranor.slice.utils.AppUtils;
import com.belranor.slice.utils.Common;
import com.belranor.slice.utils.LogUtil;
import com.belranor.slice.utils.ToastUtil;
import com.belranor.slice.utils.UiUtils;
import com.belranor.slice.view.VolumeControlView;
import com.feelert.slice.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    private String TAG = MainActivity.class.getSimpleName();

    /**
     * Channel ids passed as soundType to VolumeControlView.setCurrVolume and
     * SendManager.setVolume; changeSoundType only ever toggles between these two.
     */
    public static final int SOUND_TYPE_MAIN = 1;
    public static final int SOUND_TYPE_SUB = 2;

    /**
     * Selects which volume field the plus and minus buttons, the dial and volumeText act on.
     */
    private int currSoundType = SOUND_TYPE_MAIN;
    /**
     * Start-up values shown until a profile arrives; handleProfile overwrites both with the
     * device's values.
     */
    private int mainSoundVolume = 21;
    private int subSoundVolume = 2;
    /**
     * Replaced as a whole by each profile packet that parses; until then it is a default Profile.
     */
    private Profile mProfile = new Profile();

    /**
     * Source code as the device reports it. It starts at SOURCE_CH_H, which matches index 0 (high)
     * being checked in initValue.
     */
    private byte currSource = Profile.SOURCE_CH_H;
    /**
     * Index into sourceButtonList: 0 high, 1 low, 2 S/PDIF, 3 Bluetooth, 4 DSD, following the add
     * order in initView.
     */
    private int currSourceIndex = 0;

    private RadioButton spdifRadioButton;
    private RadioButton lowRadioButton;
    private RadioButton dsdRadioButton;
    private RadioButton bluetoothRadioButton;
    private RadioButton highRadioButton;
    private Button soundTypeButton;
    private ImageView minusImage, plusImage;
    private TextView volumeText;

    private VolumeControlView volumeControlView;

    private List<RadioButton> posButtonList;
    private List<RadioButton> sourceButtonList;
    private BluetoothSppService bluetoothSppService;

    private boolean isBtDialogOpen = false; //是否有蓝牙弹窗开启
    private boolean isRejectOpenBT = false; //拒绝打开蓝牙

    /**
     * Created in initValue on the thread running onCreate; used only to delay the handshake after
     * connecting.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initEvent and initValue, because both use the views and lists
        // it fills. initValue creates bluetoothSppService, which onResume uses later.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UiUtils.translucentStatusBars(this);
        UiUtils.flymeSetStatusBarLightMode(this);
        initView();
        initEvent();
        initValue();
    }

    private void initView() {
        posButtonList = new ArrayList<>();
        sourceButtonList = new ArrayList<>();

        spdifRadioButton = findViewById(R.id.spdifRadioButton);
        lowRadioButton = findViewById(R.id.lowRadioButton);
        dsdRadioButton = findViewById(R.id.dsdRadioButton);
        bluetoothRadioButton = findViewById(R.id.bluetoothRadioButton);
        highRadioButton = findViewById(R.id.highRadioButton);

        soundTypeButton = findViewById(R.id.soundTypeButton);

        volumeControlView = findViewById(R.id.volumeControlView);

        volumeText = findViewById(R.id.volumeText);
        plusImage = findViewById(R.id.plusImage);
        minusImage = findViewById(R.id.minusImage);

        // The add order sets the indices that the source listener and handleProfile write into
        // currSourceIndex; reordering these lines would check the wrong buttons.
        sourceButtonList.add(highRadioButton);
        sourceButtonList.add(lowRadioButton);
        sourceButtonList.add(spdifRadioButton);
        sourceButtonList.add(bluetoothRadioButton);
        sourceButtonList.add(dsdRadioButton);

        // List index i matches posState[i] and mProfile.pos in handleProfile, while the scene
        // number sent on click comes from each button's tag.
        posButtonList.add(findViewById(R.id.pos1RadioButton));
        posButtonList.add(findViewById(R.id.pos2RadioButton));
        posButtonList.add(findViewById(R.id.pos3RadioButton));
        posButtonList.add(findViewById(R.id.pos4RadioButton));
        posButtonList.add(findViewById(R.id.pos5RadioButton));
        posButtonList.add(findViewById(R.id.pos6RadioButton));
        posButtonList.add(findViewById(R.id.pos7RadioButton));
        posButtonList.add(findViewById(R.id.pos8RadioButton));
        posButtonList.add(findViewById(R.id.pos9RadioButton));
        posButtonList.add(findViewById(R.id.pos10RadioButton));
    }

    private void initEvent() {
        // One shared listener per group; the source listener tells buttons apart by view id and
        // the position listener by tag.
        for (RadioButton radioButton : sourceButtonList) {
            radioButton.setOnClickListener(onSourcesChangeListener);
        }
        for (RadioButton radioButton : posButtonList) {
            radioButton.setOnClickListener(posOnClickListener);
        }

        soundTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSoundType();
            }
        });

        volumeControlView.setOnVolumeChangeListener(new VolumeControlView.OnVolumeChangeListener() {
            @Override
            public void onVolumeChange(int soundType, int volume) {
                // Switches channel before storing, so the dial's value lands in the matching
                // field.
                currSoundType = soundType;
                // Passing true makes the dial's value go to the device as well as into the field
                // and the text.
                handleSoundTypeVolume(volume,true);
            }
        });

        minusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleMinusVolume();
            }
        });

        plusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePlusVolume();
            }
        });
    }

    private void initValue() {
        mHandler = new Handler();

        // Marks high and position 1 as selected before any device data. notifyVolume then shows
        // main volume 21 without sending it, because it passes notifyDevice false.
        sourceButtonList.get(0).setChecked(true);
        posButtonList.get(0).setChecked(true);

        notifyVolume();

        bluetoothSppService = new BluetoothSppService(this);
        bluetoothSppService.setDataReceivedListener(onDataReceivedListener);
        bluetoothSppService.setBluetoothConnectionListener(bluetoothConnectionListener);
    }

    private BluetoothSppService.OnDataReceivedListener onDataReceivedListener = new BluetoothSppService.OnDataReceivedListener() {
        @Override
        public void onDataReceived(byte[] data) {
            handleDataPacket(data);
        }

        @Override
        public void receivedException() {
            LogUtil.e(TAG, getString(R.string.receive_exception_tip));
            // Shows the toast only while the service still reports a connection, then hides the
            // progress dialog and has SendManager drop its link.
            if (bluetoothSppService.isDeviceConnected())
                ToastUtil.ToastLong(mContext, R.string.receive_exception_tip);
            dismissProcess();
            SendManager.get().disconnect();
        }
    };

    private BluetoothSppService.BluetoothConnectionListener bluetoothConnectionListener = new BluetoothSppService.BluetoothConnectionListener() {
        @Override
        public void startConnect() {
            showProcess(R.string.device_connecting);
        }

        @Override
        public void onConnected() {
            LogUtil.d(TAG, "连接成功 deviceName=" + bluetoothSppService.getDeviceName());
            dismissProcess();

            // The handshake is posted 200 ms after the connected callback instead of being sent
            // inside it. Discovery is cancelled because the link is already up.
            mHandler.postDelayed(handShakeRunnable, 200);

            ToastUtil.ToastLong(mContext, R.string.device_connected_tip);
            bluetoothSppService.cancelDiscovery();
        }

        @Override
        public void onDisconnected() {
            SendManager.get().disconnect();
            // As in receivedException, the toast appears only if the service still reports a
            // connection after SendManager has disconnected.
            if (bluetoothSppService.isDeviceConnected())
                ToastUtil.ToastLong(mContext, R.string.receive_exception_tip);
            dismissProcess();
        }

        @Override
        public void onConnectTimeOut() {
            dismissProcess();
            //连接超时
            LogUtil.e(TAG, "50s 连接时间到");
            ToastUtil.ToastLong(mContext, R.string.connect_exception_tip);
        }
    };

    private Runnable handShakeRunnable = new Runnable() {
        @Override
        public void run() {
            // Handshake first, then the profile request. The reply to getProfile is the 10-byte
            // packet that handleDataPacket parses.
            SendManager.get().handShakeDevice();
            SendManager.get().getProfile();
        }
    };

    private void changeSoundType() {
        //更改音乐声道
        if (currSoundType == SOUND_TYPE_MAIN) {
            currSoundType = SOUND_TYPE_SUB;
        } else {
            currSoundType = SOUND_TYPE_MAIN;
        }
        notifyVolume();
    }

    //更新音量显示
    private void notifyVolume() {
        // Pushes the active channel's stored volume to the dial and text. With false, refreshing
        // the display never sends a command; handleSoundTypeVolume writes the same value back into
        // its field.
        if (currSoundType == SOUND_TYPE_MAIN) {
            soundTypeButton.setText(R.string.sound_type_main);
            volumeControlView.setCurrVolume(currSoundType, mainSoundVolume);
            handleSoundTypeVolume(mainSoundVolume, false);
        } else {
            soundTypeButton.setText(R.string.sound_type_sub);
            volumeControlView.setCurrVolume(currSoundType, subSoundVolume);
            handleSoundTypeVolume(subSoundVolume, false);
        }

    }

    //处理加号
    private void handlePlusVolume() {
        // Steps the active channel up and clamps it to Profile's maximum. Example: at
        // MAIN_MAX_VOLUME, ++ goes one over and is reset, so the value is unchanged but setVolume
        // below still resends it.
        if (currSoundType == SOUND_TYPE_MAIN) {
            mainSoundVolume++;
            if (mainSoundVolume > Profile.MAIN_MAX_VOLUME) {
                mainSoundVolume = Profile.MAIN_MAX_VOLUME;
            }
        } else {
            subSoundVolume++;
            if (subSoundVolume > Profile.SUB_MAX_VOLUME) {
                subSoundVolume = Profile.SUB_MAX_VOLUME;
            }
        }
        notifyVolume();
        // Sent after notifyVolume, so the screen already shows the clamped value being sent.
        SendManager.get().setVolume(currSoundType, currSoundType == SOUND_TYPE_MAIN ? mainSoundVolume : subSoundVolume);
    }

    //处理减号
    private void handleMinusVolume() {
        // Mirror of handlePlusVolume, clamping to Profile's minimum; a press at the minimum still
        // resends the same value.
        if (currSoundType == SOUND_TYPE_MAIN) {
            mainSoundVolume--;
            if (mainSoundVolume < Profile.MAIN_MIN_VOLUME) {
                mainSoundVolume = Profile.MAIN_MIN_VOLUME;
            }
        } else {
            subSoundVolume--;
            if (subSoundVolume < Profile.SUB_MIN_VOLUME) {
                subSoundVolume = Profile.SUB_MIN_VOLUME;
            }
        }
        notifyVolume();
        SendManager.get().setVolume(currSoundType, currSoundType == SOUND_TYPE_MAIN ? mainSoundVolume : subSoundVolume);
    }

    //处理音量变化
    private void handleSoundTypeVolume(int volume,boolean notifyDevice) {

        // Stores the value in the active channel's field without clamping; the text shows the raw
        // argument. The dial's value is taken as it is.
        if (currSoundType == SOUND_TYPE_MAIN) {
            mainSoundVolume = volume;
            if (notifyDevice) SendManager.get().setVolume(currSoundType, mainSoundVolume);

        } else {
            subSoundVolume = volume;
            if (notifyDevice) SendManager.get().setVolume(currSoundType, subSoundVolume);

        }

        volumeText.setText(String.valueOf(volume));
    }

    /**
     * Sends changeSource only when the source actually changes, so a repeated click sends nothing.
     * The command bytes (SOURCE_ORDER_*) differ from the source codes stored in currSource, and the
     * code-to-index mapping must match handleProfile.
     */
    private View.OnClickListener onSourcesChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An id matching no case leaves currSourceIndex as it was and re-checks the previous
            // button. Example: currSource is SOURCE_SPDIF and S/PDIF is clicked: nothing is sent,
            // index 2 is set again and S/PDIF stays checked.
            switch (v.getId()) {
                case R.id.spdifRadioButton:
                    if (currSource != Profile.SOURCE_SPDIF)
                    {
                        currSource = Profile.SOURCE_SPDIF;
                        SendManager.get().changeSource(Profile.SOURCE_ORDER_SPDIF);
                    }
                    currSourceIndex = 2;
                    break;
                case R.id.lowRadioButton:
                    if (currSource != Profile.SOURCE_CH_L)
                    {
                        currSource = Profile.SOURCE_CH_L;
                        SendManager.get().changeSource(Profile.SOURCE_ORDER_CH_L);
                    }
                    currSourceIndex = 1;
                    break;
                case R.id.dsdRadioButton:
                    if (currSource != Profile.SOURCE_DSD)
                    {
                        currSource = Profile.SOURCE_DSD;
                        SendManager.get().changeSource(Profile.SOURCE_ORDER_DSD);
                    }
                    currSourceIndex = 4;
                    break;
                case R.id.bluetoothRadioButton:
                    if (currSource != Profile.SOURCE_BT)
                    {
                        currSource = Profile.SOURCE_BT;
                        SendManager.get().changeSource(Profile.SOURCE_ORDER_BT);
                    }
                    currSourceIndex = 3;
                    break;
                case R.id.highRadioButton:
                    if (currSource != Profile.SOURCE_CH_H)
                    {
                        currSource = Profile.SOURCE_CH_H;
                        SendManager.get().changeSource(Profile.SOURCE_ORDER_CH_H);
                    }
                    currSourceIndex = 0;
                    break;
            }
            // Unchecks every source button, then checks the one at currSourceIndex, so only the
            // selected source stays checked.
            for (RadioButton radioButton : sourceButtonList) {
                radioButton.setChecked(false);
            }
            sourceButtonList.get(currSourceIndex).setChecked(true);
        }
    };

    private View.OnClickListener posOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same uncheck-then-check pattern as the source buttons.
            for (RadioButton radioButton : posButtonList) {
                radioButton.setChecked(false);
            }
            RadioButton r = (RadioButton) v;
            r.setChecked(true);

            // The tag must be a numeric String; any other tag throws here before anything is sent.
            // Unlike sources, clicking the already selected position sends setScene again.
            int posIndex = Integer.valueOf((String) r.getTag());
            SendManager.get().setScene(posIndex);
        }
    };

    private void requestPermission(boolean delayed) {
        // From Android 6 on, Bluetooth scanning needs location permission. The request is
        // answered in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasAccessFinePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

            // When not yet granted, scanning waits for onRequestPermissionsResult, which calls
            // findDevices(true) whatever delayed was here.
            if (hasAccessFinePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Common.REQUEST_PERMISSION_ACCESS_LOCATION);
                LogUtil.d(TAG, "没有权限，请求权限");
            } else {
                LogUtil.d(TAG, "已有定位权限");
                findDevices(delayed);
            }
        } else
            findDevices(delayed);
    }

    //查找连接设备
    private void findDevices(boolean delayed) {
        // A null adapter means the device has no Bluetooth; a toast is shown and no scan starts.
        // If Bluetooth is off, the dialog asks to turn it on, and a successful enable result calls
        // findDevices(false).
        if (bluetoothSppService.getBluetoothAdapter() == null)
            ToastUtil.ToastLong(this, R.string.not_support_bluetooth);
        else {
            if (bluetoothSppService.getBluetoothAdapter().isEnabled()) {
                bluetoothSppService.scanDevice(delayed);
            } else {
                toOpenBluetooth();
            }
        }
    }

    private void toOpenBluetooth() {
        // The flag stops a second dialog from stacking when this is reached again, for example
        // from onActivityResult; each button clears it.
        if (!isBtDialogOpen) {
            isBtDialogOpen = true;
            // Not cancelable: the user must pick a button. REQUEST_ENABLE_BLUETOOTH is the enable
            // request and REQUEST_CODE_SETTINGS the settings screen; both are handled in
            // onActivityResult.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            builder.setMessage(R.string.open_bluetooth_message);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, Common.REQUEST_ENABLE_BLUETOOTH);
                    isBtDialogOpen = false;
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivityForResult(intent, Common.REQUEST_CODE_SETTINGS);
                    dialog.dismiss();
                    isBtDialogOpen = false;
                }
            });
            builder.show();
        }
    }

    private void handleDataPacket(byte[] data) {
        // Packets are told apart by length alone. A single byte from 1 to 17 completes the
        // handshake. A single -1 (0xFF as a signed byte) completes a source change, but only while
        // SendManager.isChangeSource is set. Ten bytes are a profile. Null and other lengths are
        // ignored.
        if (data != null) {
            int len = data.length;
            if (len == 1 && (data[0] >= 1 && data[0] <= 17)) {
                //握手
                SendManager.get().handShakeComplete();
            }
            if (len == 1 && data[0] == -1 && SendManager.get().isChangeSource) {
                SendManager.get().changeSourceComplete();
            }
            if (len == 10) {
                //Profile
                Profile profile = Profile.parseProfile(data);
                // If parsing returns null, mProfile and the screen keep their previous state; the
                // log line below still runs and prints null.
                if (profile != null) {
                    mProfile = profile;
                    //解析数据正确
                    handleProfile();
                }

                LogUtil.d(TAG, "Profile:" + profile);
            }
        }
    }

    private void handleProfile() {
        // Unchecks all source buttons so only the reported source ends up checked.
        for (RadioButton radioButton : sourceButtonList) {
            radioButton.setChecked(false);
        }
        // The raw code is kept even when it maps to the default. Example: with SOURCE_AUX, high
        // is checked, but clicking high still sends SOURCE_ORDER_CH_H because SOURCE_AUX is not
        // SOURCE_CH_H.
        currSource = mProfile.source;
        switch (currSource) {
            case Profile.SOURCE_SPDIF:
                currSourceIndex = 2;
                break;
            case Profile.SOURCE_DSD:
                currSourceIndex = 4;
                break;
            case Profile.SOURCE_BT:
                currSourceIndex = 3;
                break;
            case Profile.SOURCE_AUX:
                currSourceIndex = 0;
                break;
            case Profile.SOURCE_CH_L:
                currSourceIndex = 1;
                break;
            case Profile.SOURCE_CH_H:
                currSourceIndex = 0;
                break;
            default:
                currSourceIndex = 0;
                break;
        }
        sourceButtonList.get(currSourceIndex).setChecked(true);

        //更改音量显示
        mainSoundVolume = mProfile.mainVolume;
        subSoundVolume = mProfile.subVolume;
        notifyVolume();

        for (RadioButton radioButton : posButtonList) {
            radioButton.setChecked(false);
        }
        // Reads posState[0] to posState[9], one per position button. Example: posState[2] = 1
        // labels the third button with position 3; 0 or less gives the empty label.
        for (int i =0;i<10; i++)
        {
            if (mProfile.posState[i] > 0)
                posButtonList.get(i).setText(getString(R.string.pos_position,(i+1)));
            else
                posButtonList.get(i).setText(getString(R.string.pos_empty));
        }
        // mProfile.pos is used directly as a list index, from 0 to 9.
        posButtonList.get(mProfile.pos).setChecked(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "requestCode=" + requestCode);

        // Coming back from Bluetooth settings with Bluetooth still off reopens the dialog. The
        // adapter is non-null here because the dialog is only reached after findDevices' null
        // check.
        if (requestCode == Common.REQUEST_CODE_SETTINGS) {
            if (!bluetoothSppService.getBluetoothAdapter().isEnabled()) {
                toOpenBluetooth();
            }
        } else if (requestCode == Common.REQUEST_ENABLE_BLUETOOTH) {
            //开启蓝牙
            if (resultCode == RESULT_OK) {
                //开启蓝牙成功
                findDevices(false);
            } else {
                //拒绝打开蓝牙
                LogUtil.d(TAG, "拒绝蓝牙打开");
                // Makes the next onResume, which follows the return from the enable request, skip
                // one scan attempt. Otherwise it would go straight back through requestPermission
                // and reopen the dialog.
                isRejectOpenBT = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Common.REQUEST_PERMISSION_ACCESS_LOCATION:
                // An empty grantResults array, as when the request is interrupted, is treated the
                // same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtil.d(TAG, "开启权限permission granted!");
                    findDevices(true);
                } else {
                    LogUtil.d(TAG, "没有权限!");
                    ToastUtil.ToastLong(this, R.string.no_location_permission_tip);
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key does not finish the activity. Instead
        // AppUtils.hideFromForeground is called, discovery is stopped and any progress dialog is
        // hidden.
        AppUtils.hideFromForeground(this);
        bluetoothSppService.cancelDiscovery();
        dismissProcess();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume()");
        // The skip flag is cleared after one use. When connected, the profile is refreshed so the
        // screen matches the device; otherwise the permission and scan chain starts with delayed
        // true.
        if (isRejectOpenBT) {
            isRejectOpenBT = false;
        } else {
            if (bluetoothSppService.isDeviceConnected())
                SendManager.get().getProfile();
            else
                requestPermission(true);
        }
    }

    @Override
    protected void onStop() {
        // Stops discovery and hides progress whenever the screen is no longer visible.
        dismissProcess();
        LogUtil.d(TAG, "onStop()");
        bluetoothSppService.cancelDiscovery();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The SPP service is stopped only when the activity is destroyed, so onStop leaves the
        // connection open.
        bluetoothSppService.stopService();
    }
}
