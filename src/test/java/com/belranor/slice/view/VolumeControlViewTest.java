/*
 * Checks VolumeControlView on its own at 200 by 200. The dial puts a volume at 5 degrees plus
 * volume times 275 / max, where max is 40 for channel 1 and 24 for channel 2. A turn adds its
 * angle, then the result is mapped back and rounded to a volume within 0 and max. Lit lamps are
 * the angle divided by 25, rounded, and all 12 are lit near the top end. litLamps counts lamp
 * bitmaps in the canvas's description, and turn is shared with MainActivityTest.
 */
package com.belranor.slice.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.feelert.slice.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dial's rules: angle to volume for each channel with its clamp, the lamps and their end snaps.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeControlViewTest {

    private VolumeControlView dial;
    private final List<String> changes = new ArrayList<>();

    @Before
    public void setUp() {
        // No parent, so measure and layout are called by hand to give the dial its size.
        dial = new VolumeControlView(RuntimeEnvironment.getApplication(), null);
        dial.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        dial.layout(0, 0, 200, 200);
        // Records each change as "channel:volume".
        dial.setOnVolumeChangeListener((type, volume) -> changes.add(type + ":" + volume));
    }

    @Test
    public void turningMapsAngleToVolumeOfEachChannelWithClamp() {
        dial.setCurrVolume(1, 20); // 20 * 275/40 + 5 = 142.5 degrees
        turn(dial, 90, 110);
        // A 20-degree turn on main; 6.875 degrees is one step of 275 / 40.
        assertEquals("1:23", last()); // (162.5 - 5) / 6.875 = 22.9
        dial.setCurrVolume(1, 40); // 280 degrees: a turn up to 285 is taken, clamped to 40
        turn(dial, 90, 94);
        // 280 + 4 = 284 would be over 40, so it is clamped.
        assertEquals("1:40", last());
        dial.setCurrVolume(2, 24); // 24 * 275/24 + 5 = 280 degrees
        turn(dial, 90, 94);
        // The sub channel clamps at its own maximum of 24.
        assertEquals("2:24", last());
        dial.setCurrVolume(2, 10); // 119.6 degrees; 20 more, less 5, / 11.46 = 11.7
        turn(dial, 90, 110);
        // One sub step is 275 / 24, about 11.46 degrees; 139.6 - 5 = 134.6, and 134.6 / 11.46 =
        // 11.7 rounds to 12.
        assertEquals("2:12", last());
        // Volume 0 sits at 5 degrees; turning back by 5 reaches 0 degrees.
        dial.setCurrVolume(2, 0); // below 0 degrees nothing is taken
        int count = changes.size();
        turn(dial, 90, 85);
        // The turn produces no callback at all.
        assertEquals(count, changes.size());
    }

    @Test
    public void lampsFollowVolumeAndSnapAtBothEnds() {
        dial.setCurrVolume(1, 20); // 142.5 / 25 = 5.7: 6 lamps
        assertEquals(6, litLamps());
        dial.setCurrVolume(2, 23); // 268.5 / 25 = 10.7: 11 lamps
        assertEquals(11, litLamps());
        dial.setCurrVolume(2, 24); // 280, within 2 degrees of the end: all 12
        assertEquals(12, litLamps());
        dial.setCurrVolume(1, 0);
        // Volume 0 is 5 degrees, 5 / 25 = 0.2, which rounds to no lamps.
        assertEquals(0, litLamps());
    }

    @Test
    public void dialIsDrawnAgainWhenAttachedAgain() {
        // The dial is detached and attached again inside a real window, and it must still draw its
        // lamps afterwards.
        FrameLayout parent = Robolectric.setupActivity(Activity.class).findViewById(android.R.id.content);
        parent.addView(dial);
        parent.removeView(dial);
        parent.addView(dial);
        dial.setCurrVolume(1, 40);
        // Main 40 is 280 degrees: all 12 lamps.
        assertEquals(12, litLamps());
    }

    private String last() {
        return changes.get(changes.size() - 1);
    }

    /** Draws the dial on a canvas and counts the lit lamps drawn. */
    private int litLamps() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        dial.draw(canvas);
        // A limit of -1 keeps trailing empty parts, so the number of parts minus one equals the
        // number of matches.
        return shadowOf(canvas).getDescription().split("icon_light_on", -1).length - 1;
    }

    /** Draws the dial, then touches down at one angle around its centre and moves to another. */
    public static void turn(VolumeControlView dial, int fromDegree, int toDegree) {
        // Drawn once first so the dial has its images before touches are mapped to angles.
        dial.draw(new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)));
        // The touch centre is half the diagonal of the knob image, the same point the dial turns
        // about.
        float centre = (float) (BitmapFactory.decodeResource(dial.getResources(), R.mipmap.nob_image).getWidth()
                * Math.sqrt(2) / 2);
        int step = toDegree > fromDegree ? 1 : -1;
        // One event per degree on a circle of radius 80, with DOWN at the start and MOVE after it.
        // No UP is sent. With y pointing down, 90 degrees is straight below the centre.
        for (int degree = fromDegree; degree != toDegree + step; degree += step) {
            double radians = Math.toRadians(degree);
            dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, degree == fromDegree ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, (float) (centre + 80 * Math.cos(radians)),
                    (float) (centre + 80 * Math.sin(radians)), 0));
        }
    }
}
