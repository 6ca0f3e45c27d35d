/*
 * Robolectric tests of two things: the background-location prompt, which ShowBackgroundDialogTask
 * shows as a DialogFragment tagged reask, and the BackgroundPermissionWorkManager reminder.
 * showDialog runs the task on the activity, idles the main looper, and returns the fragment's
 * dialog. reminderState reads the state of the unique reminder work. The tests cover accepting
 * with the checkbox ticked, closing with the remind-me button, keeping the coloured app name
 * through recreation, and a worker that posts its notification from input data alone.
 */
package location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pelmelix.activity.PermissionRequestActivity;
import com.pelmelix.signaltracker.AppHost;
import com.pelmelix.signaltracker.R;
import com.pelmelix.signaltracker.activity.HomeActivity;
import com.pelmelix.utility.BackgroundPermissionWorkManager;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import analytics.AnalyticsTracker;
import ui.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationDialogTest {
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        // Called before the activity is created, so whatever it installs is in place for the
        // activity's lifecycle calls.
        AppHost.installProviders();
        activity = Robolectric.setupActivity(BaseActivity.class);
    }

    private Dialog showDialog() {
        new ShowBackgroundDialogTask(activity, "Signal Tracker", Color.RED, AnalyticsTracker.getInstance(activity)).run();
        // Runs posted work, such as a fragment transaction committed with commit(), which does not
        // run immediately. Without this, findFragmentByTag could find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reask");
        return fragment.getDialog();
    }

    private static WorkInfo.State reminderState() throws Exception {
        // Waits up to 5 seconds for the query. get(0) is the single work queued under that unique
        // name.
        return WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork("sendAndroid29UpdateNotification").get(5, TimeUnit.SECONDS).get(0).getState();
    }

    @Test
    public void continueWithDontAskStartsTheWizardAndCancelsTheReminder() throws Exception {
        // Queues the 14-day reminder under the same unique name first, so the test can see the
        // accept button cancel it. KEEP leaves any work already queued under that name in place.
        WorkManager.getInstance(activity).enqueueUniqueWork("sendAndroid29UpdateNotification", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(BackgroundPermissionWorkManager.class).setInitialDelay(14, TimeUnit.DAYS).build());
        Dialog dialog = showDialog();
        assertTrue(dialog.isShowing());

        ((CheckBox) dialog.findViewById(R.id.cb_background_perm_popup)).setChecked(true);
        dialog.findViewById(R.id.btn_background_perm_popup_accept).performClick();

        // getNextStartedActivity takes the intent that the click started. The extra asks the
        // permission activity for background location.
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("PERMISSION_ACCESS_LOCATION_BACKGROUND", false));
        // The read defaults to true, so a missing key would fail this check. The click must have
        // written false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("SHOW_BACKGROUND_LOCATION", true));
        assertEquals(WorkInfo.State.CANCELLED, reminderState());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rotatedDialogKeepsThePermissionNameAndItsColour() {
        // Recreation needs an ActivityController, so a second activity is built here. The field
        // activity only supplies the tracker.
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        new ShowBackgroundDialogTask(controller.get(), "Signal Tracker", Color.RED, AnalyticsTracker.getInstance(activity)).run();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys and rebuilds the activity, as a rotation does. The assertions below
        // pass only if the restored fragment rebuilds the message with the same colour span.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("reask")).getDialog();
        Spanned message = (Spanned) ((TextView) dialog.findViewById(R.id.tv_background_location_perm_message)).getText();
        // The span is looked up over the first character of the name. If no ForegroundColorSpan
        // covers it, [0] throws an index error.
        int name = message.toString().indexOf("Signal Tracker");
        assertEquals(Color.RED, message.getSpans(name, name + 1, ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void notNowOnlyCloses() {
        Dialog dialog = showDialog();

        dialog.findViewById(R.id.btn_background_perm_popup_remind_me).performClick();

        assertFalse(dialog.isShowing());
        // Null means the button started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The read defaults to true, so this passes whether or not the key was written, as long as
        // it is not false.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("SHOW_BACKGROUND_LOCATION", true));
    }

    @Test
    public void reminderWorkerPostsTheNotificationFromItsInputData() throws Exception {
        // The work runs in a new process, where the Application that queued it stored no tap target.
        BackgroundLocationDialog.notificationIntent = null;
        // The title and message come only from these input data keys.
        Data texts = new Data.Builder().putString("background_notification_title", "Allow background location")
                .putString("background_notification_msg", "Allow it all the time").build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(BackgroundPermissionWorkManager.class).setInputData(texts).build();

        // getResult completes once the request is queued, not once it has run.
        WorkManager.getInstance(activity).enqueue(work).getResult().get(5, TimeUnit.SECONDS);
        WorkInfo info = WorkManager.getInstance(activity).getWorkInfoById(work.getId()).get(5, TimeUnit.SECONDS);
        // Polls at most 200 times, 25 ms apart, about 5 s in all. Each round idles the main looper
        // so work posted there can run, then rereads the state until it is finished.
        for (int i = 0; i < 200 && !info.getState().isFinished(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            info = WorkManager.getInstance(activity).getWorkInfoById(work.getId()).get(5, TimeUnit.SECONDS);
        }

        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The worker posts under notification id 1.
        assertNotNull(shadowOf(manager).getNotification(1));
        assertEquals("Allow background location", shadowOf(shadowOf(manager).getNotification(1)).getContentTitle().toString());
        // notificationIntent was nulled above, yet the tap still opens HomeActivity. So the
        // worker's content intent does not depend on that field.
        Intent tap = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
    }
}
