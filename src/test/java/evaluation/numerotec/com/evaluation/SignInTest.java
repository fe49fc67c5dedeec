/*
 * Covers the outcomes of signing in: a reviewer reaching the dashboard with session, dates and
 * unmarked rows stored; a blank field asking for credentials; a wrong password and a non-evaluator
 * account both turned away; an unreachable server; and no network. Failure cases check that no
 * activity was started, and the cases that wait poll for the toast text with idleUntil.
 */
package evaluation.numerotec.com.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends AppTestBase {

    @Test
    public void evaluatorSignsInThroughTheWholeChain() throws Exception {
        // REVIEWER_PWD holds characters a query string reserves, so reaching the dashboard shows
        // the password reached the server intact.
        Intent next = signIn(REVIEWER, REVIEWER_PWD);

        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences pref = context().getSharedPreferences("MyPref", 0);
        assertEquals(7, pref.getInt("UserId", 0));
        assertEquals("2099-12-31 23:59:59", pref.getString("lastDateFP", null));
        assertEquals(Integer.valueOf(1), MyApplication.canEvaluateIC);
        // Each type gets one marks row per allocated abstract, all without marks and not queued.
        assertEquals(Arrays.asList("101:null:0", "102:null:0", "103:null:0"), rows("icmarks", "M1"));
        assertEquals(Arrays.asList("201:null:0", "202:null:0", "203:null:0"), rows("fpmarks", "M1"));
        assertEquals(Arrays.asList("301:null:0", "302:null:0", "303:null:0"), rows("vtmarks", "M1"));
    }

    @Test
    public void emptyFieldAsksForCredentials() throws Exception {
        // A single space counts as an empty field, so the dialog shows and nothing starts.
        LoginActivity login = signInWith(REVIEWER, " ");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter your credentials", shadowOf(dialog).getMessage().toString());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        // The test ends only once the dialog is no longer showing.
        idleUntil(() -> !dialog.isShowing());
    }

    @Test
    public void wrongPasswordIsNotAnEvaluator() throws Exception {
        LoginActivity login = signInWith(REVIEWER, "wrong");

        idleUntil(() -> toastIs("Sorry! you are not an evaluator"));
        // The latest dialog must no longer be showing once the failure toast appears.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        // A failed sign-in stores nothing: the stored email stays empty.
        assertTrue(context().getSharedPreferences("MyPref", 0).getString("email", "").isEmpty());
    }

    @Test
    public void signedInUserWhoIsNoEvaluatorIsTurnedAway() throws Exception {
        LoginActivity login = signInWith("office@example.org", "office2016");

        idleUntil(() -> toastIs("Sorry! you are not an evaluator"));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void unreachableServerIsAnswered() throws Exception {
        // Stopping the server first makes the request fail to connect while the network still
        // reports a connection.
        server.stop();
        LoginActivity login = signInWith(REVIEWER, REVIEWER_PWD);

        idleUntil(() -> toastIs("You are offline. Check your internet connectivity."));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void offlineSignInIsAnswered() {
        setOffline();
        LoginActivity login = signInWith(REVIEWER, REVIEWER_PWD);

        // The offline answer comes at once, without idling the looper.
        assertTrue(toastIs("You are offline"));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
