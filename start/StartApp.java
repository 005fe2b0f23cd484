/*
 * Runs the app once as a single Robolectric test with native graphics, so that drawing gives real
 * pixels. It starts the forum server on the seed file (the system property seed overrides the
 * default path) and saves the returned address in the forum_address setting before MainActivity is
 * built, so the app connects to it from its first load. It then idles the main looper every 20 ms,
 * for at most 15 seconds, until the forum browse fragment has loaded forums. It prints the title
 * and forum names and draws the window into target/screen.png.
 */
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import app.forum.ForumBrowseFragment;
import forumserver.ForumServer;
import model.ForumInfo;

/**
 * Starts the app: the stand-in forum on its seed (stubs/forum-seed.tsv, or -Dseed=FILE), with the
 * forum address setting pointed at it, then MainActivity under Robolectric. Prints what the first
 * screen lists and saves a picture of it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ForumServer server = new ForumServer(Paths.get(System.getProperty("seed", "stubs/forum-seed.tsv")));
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.preferenceManager.preferences.edit().putString("forum_address", server.start()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ForumBrowseFragment forums = null;
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // The browse fragment is looked up by its tag in the child manager of the activity's
            // first top-level fragment; before that fragment has been added, the lookup returns
            // null and polling goes on.
            forums = (ForumBrowseFragment) activity.getSupportFragmentManager().getFragments().get(0)
                    .getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
            if (forums != null && !forums.forums.isEmpty()) {
                break;
            }
        }
        System.out.println("== " + activity.getTitle());
        for (ForumInfo forum : forums.forums) {
            System.out.println("  " + forum.name);
        }

        View screen = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to 720×1280 whatever screen the runner sets up;
        // measure, then layout, must both run before draw fills the bitmap of the same size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target must already exist or the test fails
        // here.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
        server.stop();
    }
}
