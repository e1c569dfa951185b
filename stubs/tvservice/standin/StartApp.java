/*
 * The app's start here: the stand-in TV service, then the launcher activity SplashStart in
 * Robolectric, following each screen the app opens; it prints the screen reached.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ie.valvovo.ftv1.SplashStart;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TvService service = TvService.start();
        System.setProperty("ftv1.server", service.url());
        Activity screen = Robolectric.buildActivity(SplashStart.class).setup().get();
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                String name = RuntimeEnvironment.getApplication().getPackageManager()
                        .resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
                screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        service.stop();
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof Button) {
            System.out.println("  [" + ((Button) v).getText() + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
