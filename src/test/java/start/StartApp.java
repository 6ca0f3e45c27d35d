/*
 * start drives the run. launch builds the activity named by an intent's component, and settle
 * idles the looper, shows the screen and launches any activity that screen started. Because launch
 * and settle call each other, a chain of started screens is followed to its last one. Each tap is
 * looked up on the current activity and followed by settle, so activity moves on whenever a tap
 * opens a new screen. shots numbers the pictures across the whole run.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelmelix.signaltracker.AppHost;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The app's start under Robolectric (README): starts the stub server and the app, launches the
 * manifest's launcher activity and lets the main looper run. Each activity reached is printed
 * (class and visible texts) and drawn to target/start-N-Activity.png. -Dclicks=id,id,... taps
 * those views of the current screen in turn, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Incremented before use, so the first picture is start-1-... and numbers rise in the order
     * screens are shown.
     */
    private int shots = 0;

    @Test
    public void start() throws Exception {
        StubServer.start();
        AppHost.startApp();
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // With no property set, split gives one empty string, which the check below skips.
        for (String click : System.getProperty("clicks", "").split(",")) {
            if (click.isEmpty()) {
                continue;
            }
            // An unknown name or a view missing from this screen leaves view null, and the tap
            // below then throws NullPointerException.
            View view = activity.findViewById(app.getResources().getIdentifier(click, "id", app.getPackageName()));
            System.out.println("-- tap " + click);
            // A CompoundButton is flipped with toggle; any other view gets a click.
            if (view instanceof CompoundButton) {
                ((CompoundButton) view).toggle();
            } else {
                view.performClick();
            }
            activity = settle(activity);
        }
    }

    private Activity launch(Intent intent) throws Exception {
        // The class is loaded by name from the intent. The cast is unchecked because forName
        // returns Class<?>.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the new activity through create, start, resume and visible before settling.
        return settle(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** Runs the main looper for 3 s, shows the screen, and follows it to the next one it starts. */
    private Activity settle(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        show(activity);
        // Only an intent with a component is followed. One that carries just an action leaves the
        // current activity in place.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && next.getComponent() != null ? launch(next) : activity;
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        for (String text : texts) {
            System.out.println("   " + text);
        }
        // The qualifiers make the screen 360x640 dp at xhdpi, where the density is 2, so a
        // full-screen decor view is 720x1280 px. NATIVE graphics mode makes the drawing real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/start-" + (++shots) + "-" + activity.getClass().getSimpleName() + ".png";
        // The target folder must already exist, or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   [" + file + "]");
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees add no
        // text.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so each text prints on one line.
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
