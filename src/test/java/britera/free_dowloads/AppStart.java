/*
 * Walks through the app's first launch in Robolectric: splash, permission answer, onboarding, then
 * the main screen. It prints what each screen shows and saves an image of the last one. Each
 * Host.follow call takes the activity that the previous one started.
 */
package britera.free_dowloads;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (not one of the tests): does the host's part, launches SplashScreen as Android does and
 * follows each activity the app starts, printing what each screen shows. Run it with
 * `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        Host.start();
        // setup drives the activity through create, start and resume.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Runs the main-looper work queued during startup before the permission request is read.
        Host.idle();
        System.out.println("Splash: permissions asked: " + String.join(", ", shadowOf(splash).getLastRequestedPermission().requestedPermissions));
        Host.answerPermissions(splash, true);

        OnboardActivity onboard = Host.follow(splash);
        // The first onboarding page is found by its tag under the onboarding root.
        View screen = onboard.findViewById(R.id.onboard_root).findViewWithTag("onboard_1");
        System.out.println("Onboarding: " + Host.texts(screen));
        screen.findViewById(R.id.onboard_button_close).performClick();

        GalleryActivity gallery = Host.follow(onboard);
        ViewPager pager = gallery.findViewById(R.id.viewpager);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            titles.append(pager.getAdapter().getPageTitle(i)).append(" | ");
        System.out.println("Main screen tabs: " + titles);
        RecyclerView list = TabsService.inst().getByPosition(0).getRecyclerView();
        // Prints at most five rows, and only those already laid out as children.
        for (int i = 0; i < Math.min(5, list.getChildCount()); i++)
            System.out.println("  row " + i + ": " + Host.texts(list.getChildAt(i)));

        View decor = gallery.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; drawing into it renders the window
        // under the NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, which is the target folder of the Maven
        // project.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-screen.png");
    }
}
