package rensabex.nasheedify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would, with Robolectric as the host: launches MainActivity from its
 * launcher intent, does the host's part that Robolectric skips (Picasso's content provider), lets
 * the main looper run, writes a picture of the screen to target/start/main.png and prints the
 * texts on screen. It puts in no data and signs nobody in. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Done before the activity is built, so Picasso is ready when the screens load images.
        TestSupport.setUpPicasso();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher intent from the manifest must resolve to MainActivity, or the test is not
        // starting the app as Android would.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // setup() runs the activity up to resumed. The paused main looper still holds what those
        // steps posted.
        TestSupport.idle();

        View window = activity.getWindow().getDecorView();
        // The decor view has the screen size from @Config. At xxhdpi (3 px per dp), 411×891 dp is
        // about 1233×2673 px.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start/main.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        List<String> texts = new ArrayList<>();
        collectTexts(window, texts);
        System.out.println("Screen written to " + png.getAbsolutePath());
        System.out.println("Texts on screen: " + texts);
        // With no data and no one signed in, the app shows its sign-in screen.
        assertTrue(texts.contains("Sign In"));
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view is skipped together with all its children, so only visible texts are
        // listed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
