/*
 * Tests the app's custom views on their own, without a screen. The scrim layouts must paint their
 * inset bands and leave the content alone. The sliding panel must read its duration and hide when
 * its animation ends, and the recycler must drop its adapter when detached. The test also checks
 * that the Glide configuration is declared and how the column grid chooses its column count.
 * Native graphics mode makes drawing produce real pixels, so the tests can read colours back from
 * a bitmap.
 */
package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void theViewsReadTheirAttributesAndDoWhatTheirCommentsSay() {
        // Gives each scrim layout an opaque blue inset colour through its attributes.
        AttributeSet scrim = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FF0000FF").build();
        for (View view : new View[] { new ScrimInsetsFrameLayout(context, scrim), new ScrimInsetsLinearLayout(context, scrim),
                new ScrimInsetsRelativeLayout(context, scrim) }) {
            view.layout(0, 0, 100, 200);
            // Called by reflection with insets of 10 at the top and 20 at the bottom, so the bands
            // on a 200-high view run from 0 to 10 and from 180 to 200.
            ReflectionHelpers.callInstanceMethod(view, "fitSystemWindows", ReflectionHelpers.ClassParameter.from(Rect.class, new Rect(0, 10, 0, 20)));
            // Once insets are set, the view must draw itself, or the bands would never be painted.
            assertTrue(!view.willNotDraw());
            // The inset bands, top and bottom, are painted over; the content between is not.
            Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // y 5 lies in the top band, y 100 in the untouched content, and y 190 in the bottom
            // band.
            assertEquals(0xFF0000FF, bitmap.getPixel(50, 5));
            assertEquals(0, bitmap.getPixel(50, 100));
            assertEquals(0xFF0000FF, bitmap.getPixel(50, 190));
        }

        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
        // The duration attribute ends up in the private animationDuration field.
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "animationDuration"));
        // Calling the listener's end directly shows that finishing the animation hides the panel.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());

        // The view reports focus even though nothing gave it focus.
        assertTrue(new ScrollingTextView(context).isFocused());

        DetachingRecyclerView recycler = new DetachingRecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(new PlaylistAdapter(context, null, null, null, null));
        // Detaching from the window drops the adapter.
        recycler.onDetachedFromWindow();
        assertNull(recycler.getAdapter());

        boolean isModule = false;
        // Glide's ManifestParser reads the modules declared in the manifest, and
        // GlideConfiguration must be one of them.
        for (GlideModule module : new ManifestParser(context).parse()) {
            isModule |= module instanceof GlideConfiguration;
        }
        assertTrue(isModule);
    }

    @Test
    public void theGridKeepsItsColumnCountWhenItIsAttachedAgain() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(grid);
        for (int i = 0; i < 3; i++) {
            // The view is attached at 800 by 600 three times, and each time the grid must come to
            // 4 columns, so attaching again does not change the count.
            root.addView(view, new FrameLayout.LayoutParams(800, 600));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, grid.getSpanCount());
            root.removeView(view);
        }
    }

    @Test
    public void theGridPicksTheColumnCountClosestToTheReferenceWidth() {
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(context, 2);
        RecyclerView view = new RecyclerView(context);
        view.layout(0, 0, 800, 600);
        // Sets the weak reference directly so computeSpanCount measures this view without
        // attaching it.
        grid.recyclerViewRef = new java.lang.ref.WeakReference<>(view);
        // Reference 360 px at this density: a target of 180 px, nearest at 4 columns of 200.
        assertEquals(4, grid.computeSpanCount(2));
        view.layout(0, 0, 360, 600);
        // At 360 wide, the 180 px target fits 2 columns of 180.
        assertEquals(2, grid.computeSpanCount(2));
    }
}
