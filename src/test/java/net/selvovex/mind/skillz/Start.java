/*
 * Opens one activity under Robolectric with native graphics and lets the main looper run for three
 * seconds of simulated time. It then prints every visible, non-empty text in the window, and in
 * the latest dialog if that dialog is still showing. Finally it draws the window into a PNG under
 * target/. The activity class comes from the activity system property, or from the package's
 * launch intent when that property is unset or empty.
 */
package net.selvovex.mind.skillz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app under Robolectric, its host here. Launches the
 * manifest's launcher activity, or the activity named by -Dactivity=CLASS as the program starts
 * it, prints the texts on the screen and saves a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // An empty default means both an unset property and -Dactivity= fall through to the
        // launcher lookup.
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            name = launcher.getComponent().getClassName();
        }
        // asSubclass makes a class that is not an Activity fail here with a ClassCastException,
        // before buildActivity is reached.
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        // The explicit intent names the class itself. setup() takes the activity through create,
        // start, post-create, resume and visible.
        Activity activity = Robolectric.buildActivity(type,
                new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
        // Advancing the paused main looper runs work the activity posted or delayed during startup
        // before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View screen = activity.getWindow().getDecorView();
        // ShadowDialog reports the last dialog created, so it is printed only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== " + name);
        printTexts(screen);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        // A view that was never laid out has width or height 0, which createBitmap rejects, so
        // each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The file is named after the activity's simple name, for example start-MainActivity.png.
        // The target directory must already exist, or FileOutputStream throws.
        File png = new File("target", "start-" + type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved as " + png.getPath());
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE skips its whole
     * subtree, so INVISIBLE and GONE branches print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
