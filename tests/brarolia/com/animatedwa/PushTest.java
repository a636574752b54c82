/*
 * Tests drive HomeActivity and PreferenceActivity under Robolectric against the push server named
 * by the push.base_url system property. startServer sets that property before each test, either
 * from a fresh PushServer on a free port or from the URL given at launch. Each scenario first
 * registers through register(), which adds a Google account and starts HomeActivity. waitFor then
 * runs the main looper until a condition holds, so later asserts see completed round trips. The
 * server's public registrations and selections maps are checked only when the test started the
 * server itself.
 */
package brarolia.com.animatedwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import push.PushServer;

/**
 * Home screen registration and the category picker against the stub push server, which each
 * test starts; given -Dpush.base_url (the README's run by hand) they talk to that server instead
 * and skip looking into it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Read once at class load, before any startServer call sets the property, so it holds only the
     * value given at launch and stays null across tests otherwise.
     */
    private static final String GIVEN_URL = System.getProperty("push.base_url");
    /**
     * Relative to the working directory; the same file feeds the server and the expected picker
     * entries, so line i of the file must match category id i, counted from 1.
     */
    private static final Path CATEGORIES = Path.of("../stubs/categories.txt");
    private static final String EMAIL = "user@gmail.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private PushServer server;

    @Before
    public void startServer() throws Exception {
        if (GIVEN_URL == null) {
            // Port 0 lets the system choose a free port, which baseUrl then reports.
            server = new PushServer(0, CATEGORIES);
        }
        // Reset before every test because serverDownLeavesTheListEmptyAndAChangeFails points the
        // property at a dead port, which would otherwise leak into later tests.
        System.setProperty("push.base_url", server == null ? GIVEN_URL : server.baseUrl());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void homeRegistersTheGoogleAccountAndItsButtonOpensThePicker() throws Exception {
        HomeActivity home = register(EMAIL);
        if (server != null) {
            String[] registration = server.registrations.get(EMAIL);
            // Only non-emptiness is checked, because each GoogleCloudMessaging.register call
            // returns a different random id.
            assertFalse(registration[0].isEmpty());
            assertEquals(GCM_Config.APP_TYPE, registration[1]);
        }

        // getNextStartedActivity also consumes the recorded start, so it is read only once here.
        home.findViewById(R.id.preferences).performClick();
        assertEquals(PreferenceActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAccountNothingIsStoredAndALaterStartRegisters() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The expected outcome is a timeout: the email must stay empty for the whole 2000 ms,
        // which is why the wait is short.
        assertFalse(waitFor(2000, () -> !HomeActivity.getRegistrationEmail(app).isEmpty()));
        if (server != null) {
            assertTrue(server.registrations.isEmpty());
        }

        // A later start with an account present must still register, so the earlier failed start
        // left nothing blocking it.
        register(EMAIL);
    }

    @Test
    public void firstRunUploadsAllAndOpensThePickerThenAChosenSubsetIsStored() throws Exception {
        register(EMAIL);
        PreferenceActivity prefs = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // IS_CAT_INIT is expected only after a successful first upload; the two failure tests show
        // it stays unset otherwise.
        assertTrue(waitFor(20000, () -> prefs.sp.getBoolean(prefs.IS_CAT_INIT, false)));

        List<String> names = Files.readAllLines(CATEGORIES);
        Set<String> all = new HashSet<>();
        // With three lines in the file the expected ids are {"1","2","3"}, as strings, the same as
        // the server numbers them.
        for (int i = 1; i <= names.size(); i++) {
            all.add(String.valueOf(i));
        }
        assertArrayEquals(names.toArray(), prefs.cat.getEntries());
        assertEquals(all, prefs.cat.getValues());
        if (server != null) {
            assertEquals(all, server.selections.get(EMAIL));
        }
        assertEquals("Success", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Unchecks the first two categories in the opened picker.
        AlertDialog picker = (AlertDialog) prefs.cat.getDialog();
        assertTrue(picker.isShowing());
        // Every category starts checked after the first run, so clicking items 0 and 1 unchecks
        // ids 1 and 2.
        shadowOf(picker.getListView()).performItemClick(0);
        shadowOf(picker.getListView()).performItemClick(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The log count reaches 2: one entry for the first-run upload and one for this change.
        assertTrue(waitFor(20000, () -> ShadowLog.getLogsForTag("SET CATEGORIES").size() == 2));
        assertFalse(prefs.mProgressDialog.isShowing());

        // For example, with five categories the expected set becomes {"3","4","5"}.
        all.remove("1");
        all.remove("2");
        assertEquals(all, prefs.cat.getValues());
        if (server != null) {
            assertEquals(all, server.selections.get(EMAIL));
        }
        assertEquals("Success", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void serverDownLeavesTheListEmptyAndAChangeFails() throws Exception {
        register(EMAIL);
        // Once the try block closes the socket, nothing listens on that port, so every request
        // from the activity fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("push.base_url", "http://127.0.0.1:" + closed.getLocalPort() + "/push/");
        }
        PreferenceActivity prefs = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        assertTrue(waitFor(20000, () -> !prefs.mProgressDialog.isShowing()));
        assertEquals(0, prefs.cat.getEntries().length);

        // The change listener is called directly because the empty list has no item to click.
        prefs.cat.getOnPreferenceChangeListener().onPreferenceChange(prefs.cat, new HashSet<>(Set.of("1")));
        assertTrue(waitFor(20000, () -> !prefs.mProgressDialog.isShowing()));
        assertEquals("Fail", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(prefs.sp.getBoolean(prefs.IS_CAT_INIT, false));
    }

    @Test
    public void failReplyClosesTheProgressDialogWithoutAlertAndLeavesTheFlagUnset() throws Exception {
        // Unregistered: the server answers FAIL to every upload.
        PreferenceActivity prefs = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // One log entry marks the reply to the first-run upload, which an unregistered email makes
        // FAIL; the picker still opens afterwards.
        assertTrue(waitFor(20000, () -> ShadowLog.getLogsForTag("SET CATEGORIES").size() == 1));
        assertTrue(prefs.cat.getDialog().isShowing());

        prefs.cat.getOnPreferenceChangeListener().onPreferenceChange(prefs.cat, new HashSet<>(Set.of("1")));
        // The progress dialog is already showing when the listener returns, before any reply
        // arrives.
        assertTrue(prefs.mProgressDialog.isShowing());
        assertTrue(waitFor(20000, () -> ShadowLog.getLogsForTag("SET CATEGORIES").size() == 2));
        assertFalse(prefs.mProgressDialog.isShowing());
        // No alert came after the FAIL reply, so the latest dialog is still the progress dialog.
        assertSame(prefs.mProgressDialog, ShadowDialog.getLatestDialog());
        assertFalse(prefs.sp.getBoolean(prefs.IS_CAT_INIT, false));
    }

    /** Starts HomeActivity with a Google account on the device and waits for its registration. */
    private HomeActivity register(String email) throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(waitFor(20000, () -> email.equals(HomeActivity.getRegistrationEmail(app))));
        return home;
    }

    /** Runs the main looper until done holds or the time is up; returns done. */
    private static boolean waitFor(long millis, BooleanSupplier done) throws InterruptedException {
        // The condition is tested before each pass, so a condition that already holds returns
        // without idling the looper.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            // The library holds reply handlers only weakly; collecting here shows a lost reply.
            System.gc();
        }
        // Evaluated again after the loop, so a condition that turns true just as the time runs out
        // still counts as done.
        return done.getAsBoolean();
    }
}
