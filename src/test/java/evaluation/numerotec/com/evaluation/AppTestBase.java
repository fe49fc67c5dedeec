/*
 * Base for the screen tests: before each test it starts a CentralServerStub with the default data
 * on the port that MyApplication.url names and clears the static session fields and the
 * DatabaseManager singleton, and after each test it stops the server. The helpers drive the app as
 * a user would: signIn types credentials and waits for the dashboard to be started,
 * openDashboardAndSync waits for the sync toast, and open builds a screen with the absType and
 * absId extras. idleUntil is the shared wait, pumping the main looper until a condition holds.
 */
package evaluation.numerotec.com.evaluation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import centralserver.CentralServerStub;

import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test against a fresh central server stand-in on the port that evaluation.url names,
 * with the app's static state as on a first start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String REVIEWER = "reviewer@example.org";
    /** Holds characters that a query string reserves. */
    static final String REVIEWER_PWD = "review+2016&";

    CentralServerStub server;

    @Before
    public void startServerAndResetApp() throws Exception {
        int port = URI.create(MyApplication.url).getPort();
        server = new CentralServerStub(port, Paths.get(CentralServerStub.DEFAULT_DATA));
        server.start();
        // Clearing the singleton lets the app initialise DatabaseManager again for this test;
        // otherwise initializeInstance would keep the helper from the first test that set it.
        DatabaseManager.instance = null;
        MyApplication.UserId = null;
        MyApplication.Name = null;
        MyApplication.email = null;
        MyApplication.IsEvaluator = null;
        MyApplication.isOnline = false;
        MyApplication.lastSyncDesc = "";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the shadow ConnectivityManager reports no connection, while
        // the server itself keeps running.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline counts wall time because the awaited work may run off the main looper; each
        // pass idles the looper, checks, then sleeps 20 ms.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Failing here ends a test that waits on a toast or activity that never comes, instead
            // of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    static boolean transactionOpen() {
        // Opening and closing through the manager keeps its open count balanced, so the check
        // leaves the database as it found it.
        boolean open = DatabaseManager.getInstance().openDatabase().inTransaction();
        DatabaseManager.getInstance().closeDatabase();
        return open;
    }

    static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** Types the credentials on the sign-in screen and taps Sign in. */
    static LoginActivity signInWith(String email, String pwd) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(pwd);
        ((Button) login.findViewById(R.id.btnSignIn)).performClick();
        return login;
    }

    /** Signs in and waits until the sign-in chain opens the dashboard. */
    static Intent signIn(String email, String pwd) throws InterruptedException {
        LoginActivity login = signInWith(email, pwd);
        // peek leaves the intent in place so getNextStartedActivity below can still return it.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Runs the dashboard until its sync on opening has completed. */
    static DashboardActivity openDashboardAndSync() throws InterruptedException {
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        // The wait checks the latest toast's text, not a count, so a toast with this text left by
        // an earlier sync ends it at once.
        idleUntil(() -> toastIs("Syncing completed."));
        return dashboard.get();
    }

    static <T extends android.app.Activity> T open(Class<T> screen, String absType, Integer absId) {
        // absId is only added when given, so a screen opened with null gets no id extra at all.
        Intent intent = new Intent(context(), screen).putExtra("absType", absType);
        if (absId != null) {
            intent.putExtra("absId", absId);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The rows of a marks table, each as "MID:M1,M2,...:ToSync". */
    static List<String> rows(String table, String marks) {
        List<String> rows = new ArrayList<>();
        // The column list is spliced into the SQL as written, so marks must be comma-separated
        // column names. Example: marks "M1, M2" on a row with MID 203, M1 5, M2 4 and ToSync 0
        // gives "203:5,4:0"; a NULL column appears as the word null.
        Cursor c = DatabaseManager.getInstance().openDatabase()
                .rawQuery("SELECT MID, " + marks + ", ToSync FROM " + table + " ORDER BY MID", null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder(c.getString(0)).append(':');
            // Columns between the first and the last are the marks, joined with commas and none
            // before the first.
            for (int i = 1; i < c.getColumnCount() - 1; i++) {
                row.append(i > 1 ? "," : "").append(c.getString(i));
            }
            rows.add(row.append(':').append(c.getString(c.getColumnCount() - 1)).toString());
        }
        c.close();
        // Closing through the manager after the cursor balances the open above.
        DatabaseManager.getInstance().closeDatabase();
        return rows;
    }
}
