/*
 * Tests Splashscreen as the launcher activity, timing its splashTread thread against the Intent it
 * records for HomeActivity. The first test waits out the thread and checks the start, its flags
 * and finishing. The second leaves the splash early and checks that nothing starts.
 */
package brarolia.com.animatedwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashscreenTest {

    @Test
    public void launcherShowsSplashThenStartsHomeAfterThreeAndAHalfSeconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Splashscreen.class.getName(), launch.getComponent().getClassName());

        long start = System.nanoTime();
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class, launch).setup().get();
        // Nothing has started right after setup, so the later start must come from the thread's
        // wait.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // Capped at 10 s, so a thread that never ends fails the asserts that follow instead of
        // hanging the test.
        splash.splashTread.join(10000);
        // 3.5 s is 3_500_000_000 ns, timed from before setup, so this is only a lower bound.
        assertTrue(System.nanoTime() - start >= 3500_000_000L);

        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // assertEquals requires the flags to be exactly FLAG_ACTIVITY_NO_ANIMATION with no other
        // flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, home.getFlags());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingSplashBeforeTheWaitEndsStartsNoHome() throws Exception {
        ActivityController<Splashscreen> controller = Robolectric.buildActivity(Splashscreen.class).setup();
        Splashscreen splash = controller.get();
        splash.onBackPressed();
        controller.pause().stop().destroy();
        splash.splashTread.join(10000);
        // The thread is allowed to finish its wait first, so a start issued late would still be
        // caught here.
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }
}
