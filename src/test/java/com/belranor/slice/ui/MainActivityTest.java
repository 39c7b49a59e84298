/*
 * Runs MainActivity end to end under Robolectric with an Amplifier object on the far side of the
 * Bluetooth socket. The Amplifier keeps the data bytes of each frame it receives, as hex text such
 * as "03 60", answers handshake and profile requests, and counts profilesSent. Tests click views
 * and read what is shown. step() both idles the main looper and sleeps, so the socket's own
 * threads can run. waitUntil keeps stepping while it polls, but waitFor only polls, which stops
 * main-thread work such as handling an answer from happening while it waits.
 */
package com.belranor.slice.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belranor.slice.msg.SendManager;
import com.belranor.slice.stubs.Amplifier;
import com.belranor.slice.utils.Common;
import com.belranor.slice.view.VolumeControlViewTest;
import com.feelert.slice.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs, through MainActivity with the amplifier stand-in on the far end of the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ADDRESS = "00:1A:7D:DA:71:01";
    /**
     * The source buttons in layout order; assertCheckedSource expects exactly one of them checked.
     */
    private static final int[] SOURCE_IDS = {R.id.highRadioButton, R.id.lowRadioButton, R.id.spdifRadioButton,
            R.id.bluetoothRadioButton, R.id.dsdRadioButton};

    /**
     * The same default adapter the activity uses, so enabling it here or reading isDiscovering
     * reflects the activity's view.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private Amplifier amplifier;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // A name the app takes for an amplifier, unlike "Speaker" below. It is neither paired nor
        // discovered until a test does that.
        amplifier = new Amplifier("MBT-DSP8II-01", ADDRESS);
    }

    @After
    public void dropLink() {
        // A link left open would fail in a later test and disconnect its SendManager.
        if (amplifier.isLinked()) {
            amplifier.drop();
            waitUntil(() -> ShadowToast.showedToast(string(R.string.receive_exception_tip)));
        }
    }

    @Test
    public void startShowsEveryControl() {
        // With Bluetooth off and no permission the screen still comes up with its defaults.
        start();
        for (int id : SOURCE_IDS) {
            assertEquals(id == R.id.highRadioButton, radio(id).isChecked());
        }
        for (int i = 0; i < 10; i++) {
            RadioButton pos = positions().get(i);
            // Each position button is tagged with its zero-based index as a string.
            assertEquals(String.valueOf(i), pos.getTag());
            assertEquals(i == 0, pos.isChecked());
        }
        assertEquals("MAIN", text(R.id.soundTypeButton));
        assertEquals("21", text(R.id.volumeText));
        for (int id : new int[]{R.id.volumeControlView, R.id.minusImage, R.id.plusImage}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        int flags = activity.getWindow().getAttributes().flags;
        // Set by UiUtils.translucentStatusBars at start.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
    }

    @Test
    public void deniedLocationPermissionIsToldAndScansNothing() {
        // Bluetooth is on, so only the permission stands between start and a scan.
        adapter.enable();
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(string(R.string.no_location_permission_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void noBluetoothIsTold() {
        // Location is granted first so that no permission prompt stands between start and the
        // check for Bluetooth support.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        grantLocation();
        start();
        assertEquals(string(R.string.not_support_bluetooth), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffAsksToOpenIt() {
        // The adapter is never enabled, so start finds Bluetooth off.
        grantLocation();
        start();
        // Settings: back while Bluetooth is still off, the dialog comes again.
        AlertDialog first = openBluetoothDialog();
        Intent settings = clickForResult(first, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        // Bluetooth is still off after Settings, so a new dialog is built rather than the old one
        // being shown again.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        AlertDialog second = openBluetoothDialog();
        assertNotSame(first, second);

        // A refusal skips the rescan of the resume that follows, not the next one.
        Intent enable = clickForResult(second, AlertDialog.BUTTON_POSITIVE);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The result arrives between pause and resume, as on a device. That resume must not show
        // the dialog, but the next pause and resume check again.
        controller.pause();
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        controller.pause().resume();

        // OK, and Bluetooth is turned on: the scan starts.
        enable = clickForResult(openBluetoothDialog(), AlertDialog.BUTTON_POSITIVE);
        // Turned on before the result is delivered, so the activity finds it on and starts
        // scanning.
        adapter.enable();
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        // Lets the scan start and the loading dialog appear.
        step();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(string(R.string.device_connecting),
                ((TextView) loading.findViewById(R.id.loading_hint)).getText().toString());
    }

    @Test
    public void findsPairedDeviceHandShakesAndShowsProfile() {
        // Source 0x01 is shown by the DSD button.
        amplifier.source = 0x01;
        // Main attenuation 15 gives 40 - 15 = 25 on screen.
        amplifier.mainAtt = 15;
        // Sub attenuation 20 gives 24 - 20 = 4 once SUB is shown.
        amplifier.subAtt = 20;
        // Index 9 is the tenth position button.
        amplifier.pos = 9;
        amplifier.storedMask = 0x0201; // positions 1 and 10
        connect();
        assertEquals(string(R.string.device_connected_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The handshake body comes before the profile request, and nothing else is sent on
        // connect.
        assertEquals(Arrays.asList("03 08", "03 60"), amplifier.received);
        assertCheckedSource(R.id.dsdRadioButton);
        assertEquals("25", text(R.id.volumeText));
        List<String> labels = new ArrayList<>();
        for (RadioButton pos : positions()) {
            labels.add(pos.getText() + (pos.isChecked() ? "*" : ""));
        }
        // Positions whose stored bit is set show P and their number, the rest show Empty, and *
        // marks the checked one.
        assertEquals(Arrays.asList("P1", "Empty", "Empty", "Empty", "Empty", "Empty", "Empty", "Empty", "Empty", "P10*"),
                labels);
        click(R.id.soundTypeButton);
        assertEquals("4", text(R.id.volumeText));

        // Back in front, the profile is asked for again.
        amplifier.source = 0x04;
        // Resuming asks for the profile again, and the new source 0x04 is shown by the low button.
        controller.pause().resume();
        waitUntil(() -> radio(R.id.lowRadioButton).isChecked());
        assertEquals(2, amplifier.profilesSent);
    }

    @Test
    public void findsDiscoveredDeviceAndIgnoresOthers() {
        // Paired but with a name the app does not match, so it must never be linked.
        Amplifier speaker = new Amplifier("Speaker", "00:1A:7D:DA:71:02");
        speaker.pair();
        adapter.enable();
        start();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // Discovery has to be running before the found-device broadcast reaches the activity.
        waitUntil(adapter::isDiscovering);
        // The amplifier is not paired; it is found only through this discovery broadcast.
        amplifier.discover(activity);
        waitUntil(() -> amplifier.profilesSent == 1);
        assertFalse(speaker.isLinked());
    }

    @Test
    public void findsAlreadyConnectedDevice() {
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // The amplifier is neither paired nor discovered; only the A2DP proxy reports it
        // connected.
        shadowOf(a2dp).addDevice(amplifier.device(), BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        adapter.enable();
        start();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        waitUntil(() -> amplifier.profilesSent == 1);
    }

    @Test
    public void noDeviceTimesOut() {
        adapter.enable();
        start();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // The scan gives up between 49 and 51 s of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(string(R.string.connect_exception_tip), ShadowToast.getTextOfLatestToast());
        // The timeout also closes the loading dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sourceSwitchesOneAtATime() {
        connect();
        click(R.id.bluetoothRadioButton); // the amplifier's source already: nothing is sent
        click(R.id.dsdRadioButton);
        waitFor(() -> amplifier.received.contains("01 52"));
        // The amplifier has answered, but the answer is not handled yet: the next switch waits.
        click(R.id.lowRadioButton);
        sleep(200);
        // The low switch is not sent yet, though its button already shows it checked.
        assertEquals(Arrays.asList("03 08", "03 60", "01 52"), amplifier.received);
        assertCheckedSource(R.id.lowRadioButton);
        // Running the looper handles the DSD answer, which releases the low switch, body 01 55.
        waitUntil(() -> amplifier.received.contains("01 55"));
        assertEquals(0x04, amplifier.source);
    }

    @Test
    public void positionClickSendsScene() {
        connect();
        // The seventh button carries index 6, so the scene body is 03 32 06.
        click(R.id.pos7RadioButton);
        waitUntil(() -> amplifier.pos == 6);
        assertEquals("03 32 06", last(amplifier.received));
        for (int i = 0; i < 10; i++) {
            assertEquals(i == 6, positions().get(i).isChecked());
        }
    }

    @Test
    public void dialAndButtonsSendVolumeOfShownChannel() {
        connect(); // main 30, sub 20
        click(R.id.plusImage);
        click(R.id.plusImage);
        // Each plus adds one to the main volume of 30.
        assertEquals("32", text(R.id.volumeText));
        // The amplifier holds attenuation, so 32 arrives as 40 - 32 = 8.
        waitUntil(() -> amplifier.mainAtt == 40 - 32);
        click(R.id.soundTypeButton);
        click(R.id.minusImage);
        assertEquals("SUB", text(R.id.soundTypeButton));
        // Minus takes the sub volume from 20 to 19, which is attenuation 24 - 19 = 5.
        assertEquals("19", text(R.id.volumeText));
        waitUntil(() -> amplifier.subAtt == 24 - 19);

        // Turning the sub dial by about 23 degrees adds two steps of 275/24 degrees.
        VolumeControlViewTest.turn(activity.findViewById(R.id.volumeControlView), 90, 113);
        assertEquals("21", text(R.id.volumeText));
        waitUntil(() -> amplifier.subAtt == 24 - 21);
        // The sub dial leaves main at 40 - 32.
        assertEquals(8, amplifier.mainAtt);
    }

    @Test
    public void connectionLossIsToldLaterScanConnectsAgainAndScreenEndClosesIt() {
        List<Intent> broadcasts = new ArrayList<>();
        // Registered before connect, so the profile's data broadcast comes first and the exception
        // comes last.
        activityReceiver(broadcasts);
        connect();
        amplifier.drop();
        waitUntil(() -> ShadowToast.showedToast(string(R.string.receive_exception_tip)));
        assertEquals(Common.ACTION_RECEIVE_EXCEPTION, last(broadcasts).getAction());
        assertEquals(Common.ACTION_RECEIVE_DATA, broadcasts.get(0).getAction());

        // The amplifier is still paired, so the rescan on resume links it again.
        controller.pause().resume();
        waitUntil(() -> amplifier.profilesSent == 2);
        assertTrue(amplifier.isLinked());

        // The screen ends: the link is closed, and nothing more is written on it.
        controller.pause().stop().destroy();
        // The activity is destroyed, so this write must not reach the amplifier; its last body
        // stays the profile request.
        SendManager.get().setScene(1);
        sleep(200);
        assertEquals("03 60", last(amplifier.received));
        // Dropped from the amplifier side and waited for, so dropLink finds no link and does not
        // wait for a toast from a destroyed screen.
        amplifier.drop();
        waitFor(() -> !amplifier.isLinked());
    }

    @Test
    public void receivedFramesAndPacketsAreSplitAndWrongProfileIsIgnored() {
        connect();
        List<Intent> broadcasts = new ArrayList<>();
        // Registered after connect, so only the two broadcasts below are counted.
        activityReceiver(broadcasts);
        // A 9-byte profile-like frame, then a one-byte packet.
        amplifier.send(0x55, 0x06, 0x60, 0x00, 0x00, 0x00, 0x05, 0x00, 0x6B, 0x07);
        waitUntil(() -> broadcasts.size() == 2);
        // Split by its length byte: 0x55, length 6, six data bytes and check 0x6B = 0x06 + 0x60 +
        // 0x05. The leftover 0x07 goes out alone.
        assertArrayEquals(new byte[]{0x55, 0x06, 0x60, 0x00, 0x00, 0x00, 0x05, 0x00, 0x6B},
                broadcasts.get(0).getByteArrayExtra(Common.EXTRA_DATA_PACKET));
        assertArrayEquals(new byte[]{0x07}, broadcasts.get(1).getByteArrayExtra(Common.EXTRA_DATA_PACKET));
        // Nine bytes do not parse as a profile, so the defaults from connect stay: Bluetooth, main
        // 30 and the third position.
        assertCheckedSource(R.id.bluetoothRadioButton);
        assertEquals("30", text(R.id.volumeText));
        assertTrue(positions().get(2).isChecked());
    }

    @Test
    public void backGoesToBackgroundAndStopsDiscovery() {
        adapter.enable();
        start();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        waitUntil(adapter::isDiscovering);
        activity.onBackPressed();
        // Back sends the task to the background and does not finish the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        assertFalse(adapter.isDiscovering());
    }

    // --- helpers ---

    private void start() {
        // setup runs create, start and resume, and with them the permission request and the
        // Bluetooth check.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void grantLocation() {
        // Granted before start, so the activity does not ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granted before the callback, so any permission check inside it agrees with the
            // result.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    /** Paired amplifier, Bluetooth on, permission granted: waits until the profile is shown. */
    private void connect() {
        amplifier.pair();
        adapter.enable();
        start();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        waitUntil(() -> amplifier.profilesSent == 1);
        // Handles the profile answer on the main looper so the screen shows it.
        step();
    }

    private AlertDialog openBluetoothDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.open_bluetooth_message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private Intent clickForResult(AlertDialog dialog, int button) {
        // The step runs the click's work so that the started intent is recorded.
        dialog.getButton(button).performClick();
        step();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void activityReceiver(List<Intent> broadcasts) {
        // One receiver for both actions, on the application, in arrival order.
        IntentFilter filter = new IntentFilter(Common.ACTION_RECEIVE_DATA);
        filter.addAction(Common.ACTION_RECEIVE_EXCEPTION);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void assertCheckedSource(int checkedId) {
        for (int id : SOURCE_IDS) {
            assertEquals(id == checkedId, radio(id).isChecked());
        }
    }

    private List<RadioButton> positions() {
        List<RadioButton> list = new ArrayList<>();
        for (int n = 1; n <= 10; n++) {
            // The ids are looked up by the names pos1 to pos10, so list index i is the button
            // numbered i + 1.
            list.add(radio(activity.getResources().getIdentifier("pos" + n + "RadioButton", "id",
                    activity.getPackageName())));
        }
        return list;
    }

    private RadioButton radio(int id) {
        return activity.findViewById(id);
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private static String string(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private void click(int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private static void step() {
        // Main-looper time and real time both move, so timers fire and the socket threads get to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        sleep(10);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    private static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            step();
        }
        // After the deadline this fails with the condition still false.
        assertTrue(condition.getAsBoolean());
    }

    /** Waits without running the main looper. */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
