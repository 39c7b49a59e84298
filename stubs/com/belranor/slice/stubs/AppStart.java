/*
 * The start: launches MainActivity under Robolectric as a phone would, doing only the host's part
 * (Bluetooth on, the user's answer to the location request, the amplifier stand-in paired). Once the
 * app has shown the amplifier's profile it prints what the screen shows and what the amplifier
 * received, and saves a plain drawing of the screen (boxes, texts, checks and images; Robolectric
 * draws no pixels itself) to target/screen.png. Run with: mvn -q test -Dtest=AppStart
 */
package com.belranor.slice.stubs;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belranor.slice.ui.MainActivity;
import com.belranor.slice.view.VolumeControlView;
import com.feelert.slice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Amplifier amplifier = new Amplifier("MBT-DSP8II-01", "00:1A:7D:DA:71:01");
        amplifier.pair();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Every requested permission is granted at once and the result is passed straight to
            // the activity, unlike Android, where the system shows a dialog and the user may deny.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] answers = new int[request.requestedPermissions.length];
            Arrays.fill(answers, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
        }

        long deadline = System.currentTimeMillis() + 30000;
        while (amplifier.profilesSent == 0 && System.currentTimeMillis() < deadline) {
            step();
        }
        for (int i = 0; i < 10; i++) {
            step();
        }

        View root = activity.getWindow().getDecorView();
        BufferedImage image = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        StringBuilder screen = new StringBuilder();
        show(root, g, screen);
        File png = new File("target/screen.png");
        ImageIO.write(image, "png", png);

        System.out.println("== screen ==\n" + screen
                + "== toasts: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast()
                + "\n== the amplifier received: " + amplifier.received
                + "\n== drawing saved to " + png.getAbsolutePath());
    }

    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
    }

    /** Prints and draws a view and its children. */
    private static void show(View view, Graphics2D g, StringBuilder screen) throws Exception {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int x = at[0], y = at[1], w = view.getWidth(), h = view.getHeight();
        if (view instanceof VolumeControlView) {
            screen.append("(volume dial)\n");
            drawImage(view, R.mipmap.nob_image, g, x, y, w, h);
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            screen.append("[" + view.getResources().getResourceEntryName(id) + "]\n");
            drawImage(view, id, g, x, y, w, h);
        } else if (view instanceof TextView) {
            String text = String.valueOf(((TextView) view).getText());
            g.setColor(Color.DARK_GRAY);
            if (view instanceof CompoundButton) {
                boolean checked = ((CompoundButton) view).isChecked();
                screen.append(checked ? "(x) " : "( ) ");
                g.drawOval(x + 2, y + h / 2 - 7, 14, 14);
                if (checked) {
                    g.fillOval(x + 5, y + h / 2 - 4, 8, 8);
                }
                x += 20;
            } else if (view instanceof Button) {
                screen.append("[button] ");
                g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 8, 8);
                x += (w - g.getFontMetrics().stringWidth(text)) / 2;
            }
            screen.append(text).append('\n');
            g.setColor(new Color(((TextView) view).getCurrentTextColor()));
            g.drawString(text, x + 2, y + h / 2 + 5);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), g, screen);
            }
        }
    }

    private static void drawImage(View view, int id, Graphics2D g, int x, int y, int w, int h) throws Exception {
        String file = "src/main/res/" + view.getResources().getResourceTypeName(id) + "/"
                + view.getResources().getResourceEntryName(id) + ".png";
        BufferedImage picture = ImageIO.read(new File(file));
        int side = Math.min(w, h);
        g.drawImage(picture, x + (w - side) / 2, y + (h - side) / 2, side, side, null);
    }
}
