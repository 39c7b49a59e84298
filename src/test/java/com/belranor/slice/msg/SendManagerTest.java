/*
 * Drives the singleton SendManager against a byte stream and compares everything written, as
 * spaced hex. Each frame's last byte is the low 8 bits of its length plus its data; for "55 02 03
 * 08 0D" that is 0x02 + 0x03 + 0x08 = 0x0D. Writes happen off the test thread, so waitForSent
 * polls. The source-switch timeout runs on the main looper, so the tests move that clock with
 * idleFor and sleep briefly before it so the switch has been taken up first.
 */
package com.belranor.slice.msg;

import android.os.Looper;

import com.belranor.slice.dsp.Profile;
import com.belranor.slice.utils.ByteUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The queue: nothing is sent before the handshake answer, and one source switch is pending at a
 * time until the 0xFF answer or the 3 s timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class SendManagerTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * One shared instance across tests, so tearDown must disconnect it or state would carry into
     * the next test.
     */
    private final SendManager sender = SendManager.get();

    @After
    public void tearDown() {
        sender.disconnect();
    }

    @Test
    public void nothingIsSentBeforeHandshakeAnswer() throws Exception {
        sender.connect(out);
        sender.handShakeDevice();
        // The scene and profile requests are queued behind the handshake, not dropped.
        sender.setScene(4);
        sender.getProfile();
        Thread.sleep(100);
        // Only the handshake frame is written while its answer is still awaited.
        assertEquals("55 02 03 08 0D", sent());
        sender.handShakeComplete();
        // After the answer the queued frames follow in call order: scene 4 (check 0x3C) and the
        // profile request (check 0x65).
        waitForSent("55 02 03 08 0D 55 03 03 32 04 3C 55 02 03 60 65");
    }

    @Test
    public void oneSourceSwitchIsPendingAtATime() throws Exception {
        sender.connect(out);
        sender.handShakeComplete();
        sender.changeSource(Profile.SOURCE_ORDER_DSD);
        // The DSD switch body is 01 52, with check 0x02 + 0x01 + 0x52 = 0x55.
        waitForSent("55 02 01 52 55");
        sender.changeSource(Profile.SOURCE_ORDER_BT);
        // Main volume 30 goes out as attenuation 40 - 30 = 10 (0x0A) after the selector 02.
        sender.setVolume(1, 30);
        // The volume passes; the second switch waits for the answer to the first.
        String sent = "55 02 01 52 55 55 03 01 02 0A 10";
        waitForSent(sent);
        sender.changeSourceComplete();
        // The answer releases the waiting Bluetooth switch, body 01 53.
        waitForSent(sent += " 55 02 01 53 56");

        // That switch has no answer: the next one waits 3 s, then goes.
        sender.changeSource(Profile.SOURCE_ORDER_AUX);
        Thread.sleep(100);
        // Total main-looper time is now 2.9 s, just short of the 3 s wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        sender.setVolume(2, 24);
        // Sub volume 24 goes out as selector 01 and attenuation 0, with check 0x03 + 0x01 + 0x01 +
        // 0x00 = 0x05.
        waitForSent(sent += " 55 03 01 01 00 05");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // At exactly 3 s the AUX switch, body 01 54, goes out without an answer.
        waitForSent(sent += " 55 02 01 54 57");

        // The link ends 2 s into that switch's wait; on the next link a switch waits its own 3 s.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        sender.disconnect();
        sender.connect(out);
        sender.handShakeComplete();
        // This switch goes out at once, so the disconnect cleared the pending AUX switch.
        sender.changeSource(Profile.SOURCE_ORDER_BT);
        sender.changeSource(Profile.SOURCE_ORDER_DSD);
        waitForSent(sent += " 55 02 01 53 56");
        // This puts 3.5 s after the AUX switch but only 1.5 s after the new one, so the old wait
        // must not release the DSD switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Thread.sleep(100);
        // Checked without polling: nothing more may have been written.
        assertEquals(sent, sent());
    }

    private String sent() {
        return ByteUtils.getHexString(out.toByteArray());
    }

    private void waitForSent(String expected) throws InterruptedException {
        // Five seconds of wall-clock time for the writer thread before the final assert reports
        // what was actually sent.
        long deadline = System.currentTimeMillis() + 5000;
        while (!expected.equals(sent()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(expected, sent());
    }
}
