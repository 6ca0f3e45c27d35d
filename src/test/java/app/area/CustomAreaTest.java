/*
 * Robolectric tests of drawing custom areas on the map: a stroked outline becomes a polygon that
 * can be redone, named and saved with the totals of the stored signal samples inside it, and the
 * finish dialog opens the saved area. Other tests leave draw mode and walk the first-run tutorial.
 * Bus events are read from the inherited posted list, and draw and area modes are static flags on
 * MapFragment.
 */
package app.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.pelmelix.signaltracker.R;
import com.pelmelix.signaltracker.activity.FragmentHolderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import app.signals.SignalDatabase;
import app.signals.model.AggregateBucket;
import app.signals.model.Area;
import app.signals.model.CellSignal;
import events.EnterDrawEvent;
import events.ResetDrawEvent;
import jallenex.JalleNexManager;

@RunWith(RobolectricTestRunner.class)
public class CustomAreaTest extends MapEventsRecorder {
    /**
     * Nine screen points tracing a square of side 2 × half around the view's centre, clockwise on
     * screen, ending 5 px below the start so the closing edge is short and crosses no other edge.
     */
    static Point[] square(View view, int half) {
        int cx = view.getWidth() / 2;
        int cy = view.getHeight() / 2;
        return new Point[]{new Point(cx - half, cy - half), new Point(cx, cy - half), new Point(cx + half, cy - half),
                new Point(cx + half, cy), new Point(cx + half, cy + half), new Point(cx, cy + half),
                new Point(cx - half, cy + half), new Point(cx - half, cy), new Point(cx - half, cy - half + 5)};
    }

    /**
     * A stored sample at the given position with accuracy 5, stamped one minute ago.
     */
    static CellSignal sample(LatLng at, String type, float dbm) {
        CellSignal signal = new CellSignal();
        signal.latitude = at.latitude;
        signal.longitude = at.longitude;
        signal.signalType = type;
        signal.signalStrength = dbm;
        signal.accuracy = 5;
        signal.provider = "gps";
        signal.timestamp = System.currentTimeMillis() - 60_000;
        return signal;
    }

    @Test
    public void aDrawnAreaIsSavedWithTheTotalsOfThePointsInside() {
        MapHost host = new MapHost(true, false);
        host.settle(Duration.ofSeconds(3));
        MapFragment fragment = host.fragment;
        View frame = fragment.frameHolder;
        // Samples are placed through the map projection, so their screen positions relative to the
        // drawn square are known.
        Projection projection = fragment.mapUtility.googleMap.getProjection();
        int cx = frame.getWidth() / 2;
        int cy = frame.getHeight() / 2;
        ArrayList<CellSignal> points = new ArrayList<>();
        // With the final square of half 60, the first three samples are inside (two LTE at -80 and
        // -96, one UMTS at -101), while the two at 80 and 90 px from the centre are outside.
        points.add(sample(projection.fromScreenLocation(new Point(cx - 20, cy + 10)), "LTE", -80));
        points.add(sample(projection.fromScreenLocation(new Point(cx + 30, cy - 30)), "LTE", -96));
        points.add(sample(projection.fromScreenLocation(new Point(cx, cy)), "UMTS", -101));
        points.add(sample(projection.fromScreenLocation(new Point(cx + 80, cy)), "LTE", -70));
        points.add(sample(projection.fromScreenLocation(new Point(cx, cy - 90)), "UMTS", -70));
        SignalDatabase.getInstance(host.activity).saveSignalPoints(points);

        fragment.enterDrawMode();
        host.settle(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, fragment.freeDrawHolder.getVisibility());
        assertEquals(View.GONE, fragment.signalButton.getVisibility());
        assertTrue(posted.stream().anyMatch(e -> e instanceof EnterDrawEvent));

        // The draw button starts drawing and turns into a cancel button.
        host.click(R.id.draw_button);
        assertTrue(MapFragment.drawModeActive);
        assertEquals(R.drawable.button_cancel, shadowOf(fragment.drawButton.getDrawable()).getCreatedFromResId());
        // A finished stroke ends drawing, adds the polygon to the map and offers the check button.
        MapHost.stroke(frame, square(frame, 40));
        host.settle(Duration.ofMillis(500));
        assertFalse(MapFragment.drawModeActive);
        assertTrue(fragment.mapUtility.googleMap.polygons.contains(fragment.areaPolygon));
        assertEquals(View.VISIBLE, fragment.checkButton.getVisibility());

        // Redo: the polygon goes and drawing starts again, then a larger stroke.
        host.click(R.id.redo_button);
        assertTrue(MapFragment.drawModeActive);
        assertTrue(fragment.mapUtility.googleMap.polygons.isEmpty());
        MapHost.stroke(frame, square(frame, 60));
        host.settle(Duration.ofMillis(500));

        host.click(R.id.check_button);
        // Check opens the naming dialog; an empty name greys the next label, and accept then
        // leaves the dialog open.
        Dialog nameDialog = fragment.nameAreaDialog;
        assertNotNull(nameDialog);
        TextView next = nameDialog.findViewById(R.id.next_tv);
        EditText name = nameDialog.findViewById(R.id.edit_name);
        name.setText("");
        assertEquals(host.activity.getResources().getColor(R.color.toggle_background_disabled), next.getCurrentTextColor());
        nameDialog.findViewById(R.id.accept_btn).performClick();
        assertTrue("an empty name keeps the dialog", nameDialog.isShowing());
        name.setText("Home");
        assertEquals(host.activity.getResources().getColor(R.color.white), next.getCurrentTextColor());
        nameDialog.findViewById(R.id.accept_btn).performClick();
        // Saving runs on the fragment's map handler thread, so its looper is idled before the main
        // thread settles.
        shadowOf(fragment.mapHandler.getLooper()).idle();
        host.settle(Duration.ofMillis(500));

        Area saved = JalleNexManager.getInstance(host.activity).getZones().get(JalleNexManager.getInstance(host.activity).getZones().size() - 1);
        assertEquals("Home", saved.name);
        // Three samples are inside: a count of 2 whose stored value -176 equals -80 + -96, the two
        // LTE samples, and a count of 1.
        assertEquals(2, (int) saved.signalCounts.get(5));
        assertEquals(-176f, saved.signalAverages.get(5), 0.01f);
        assertEquals(1, (int) saved.signalCounts.get(4));
        assertEquals(3, saved.getTotalCount());
        // The samples are stamped within moments of each other, so they fall into a single daily
        // and a single monthly bucket.
        assertEquals(1, saved.dailyBuckets.size());
        AggregateBucket day = saved.dailyBuckets.values().iterator().next();
        assertEquals(0, day.timeMetric);
        assertEquals(2, (int) day.signalCounts.get(5));
        assertEquals(1, saved.monthlyBuckets.size());
        assertEquals(2, saved.monthlyBuckets.values().iterator().next().timeMetric);
        // After saving, the loading and draw overlays are hidden and the map keeps the one area
        // polygon.
        assertEquals(View.GONE, fragment.loadingHolder.getVisibility());
        assertEquals(View.GONE, fragment.freeDrawHolder.getVisibility());
        assertEquals(1, fragment.mapUtility.polygons.size());

        // The finish dialog: "don't show again" is kept, and accept opens the saved area.
        Dialog finish = fragment.finishDialog;
        ((CheckBox) finish.findViewById(R.id.dont_show_again_checkbox)).setChecked(true);
        finish.findViewById(R.id.accept_btn).performClick();
        // The checked box is stored as finish_popup false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.activity).getBoolean("finish_popup", true));
        // Accept starts FragmentHolderActivity on the custom area item and selects the newly saved
        // zone, which is the last one.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FragmentHolderActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Custom Area Item", opened.getStringExtra("whichFragment"));
        assertEquals(JalleNexManager.getInstance(host.activity).getZones().size() - 1, JalleNexManager.getInstance(host.activity).selectedZoneIndex);
    }

    @Test
    public void leavingDrawModeRestoresTheMap() {
        MapHost host = new MapHost(true, false);
        // Unlike the first test, there is no settle after creation, and draw mode is entered at
        // once.
        host.fragment.enterDrawMode();
        host.settle(Duration.ofMillis(500));
        host.click(R.id.x_button);
        assertFalse(MapFragment.areaModeActive);
        assertEquals(View.GONE, host.fragment.freeDrawHolder.getVisibility());
        assertEquals(View.VISIBLE, host.fragment.signalButton.getVisibility());
        assertTrue(posted.stream().anyMatch(e -> e instanceof ResetDrawEvent));
    }

    @Test
    public void theTutorialWalksItsThreeSteps() {
        // The second constructor argument differs from the other tests, and the fragment starts at
        // tutorial step 1.
        MapHost host = new MapHost(true, true);
        MapFragment fragment = host.fragment;
        ImageView savedArea = host.activity.findViewById(R.id.saved_area_button);
        // The button icon is checked by raw resource id; a different id after the click shows that
        // the icon changed.
        assertEquals(2131230868, shadowOf(savedArea.getDrawable()).getCreatedFromResId());
        assertEquals(1, fragment.tutorialStep);

        // Tapping saved area enters area mode, shows the first tutorial card and advances to step
        // 2.
        savedArea.performClick();
        host.settle(Duration.ofMillis(500));
        assertEquals(2131230867, shadowOf(savedArea.getDrawable()).getCreatedFromResId());
        assertTrue(MapFragment.areaModeActive);
        assertEquals(View.VISIBLE, fragment.dialogHolder.getVisibility());
        assertEquals(host.activity.getString(R.string.sh_tutorial_title_1),
                ((TextView) fragment.dialogHolder.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(2, fragment.tutorialStep);

        host.click(R.id.draw_button);
        assertTrue(MapFragment.drawModeActive);
        // Drawing an outline advances the tutorial to step 3.
        MapHost.stroke(fragment.frameHolder, square(fragment.frameHolder, 50));
        host.settle(Duration.ofMillis(500));
        assertEquals(3, fragment.tutorialStep);

        // Check after the tutorial opens the naming dialog and stores the tutorial preference as
        // false.
        host.click(R.id.check_button);
        assertNotNull(fragment.nameAreaDialog);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.activity).getBoolean("tutorial", true));
    }
}
