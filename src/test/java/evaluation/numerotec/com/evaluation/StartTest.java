/*
 * Checks how the app starts: the launcher entry resolves to the sign-in screen, which shows its
 * fields and starts nothing by itself, and a session stored in MyPref makes the sign-in screen
 * pass straight to the dashboard and finish. The stored-session test then runs the dashboard's
 * sync to check the stored name and the VT row.
 */
package evaluation.numerotec.com.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensTheSignInScreen() {
        // Restricting the query to the app's own package keeps other launcher entries out of the
        // result.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        List<ResolveInfo> found = context().getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(LoginActivity.class.getName(), found.get(0).activityInfo.name);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.txtEmail));
        assertNotNull(login.findViewById(R.id.txtPassword));
        assertEquals("Sign in", ((TextView) login.findViewById(R.id.btnSignIn)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedSessionOpensTheDashboard() throws Exception {
        // Only the user, the evaluator flag and the VT date and permission are stored; commit
        // writes them before the activity is built.
        context().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putInt("UserId", 7).putString("Name", "Asha Rao").putString("email", REVIEWER)
                .putInt("IsEvaluator", 1)
                .putString("lastDateVT", "2099-12-31 23:59:59").putInt("canEvaluateVT", 1).commit();

        // A finished activity gets no onResume, so onCreate is where the dashboard opens.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Besides starting the dashboard, the sign-in screen finishes itself.
        assertTrue(login.isFinishing());
        // canEvaluateVT is loaded from the stored preference into MyApplication by onCreate alone.
        assertEquals(Integer.valueOf(1), MyApplication.canEvaluateVT);

        DashboardActivity dashboard = openDashboardAndSync();
        assertEquals("Welcome, Asha Rao", ((TextView) dashboard.findViewById(R.id.txtName)).getText().toString());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.btnSync).getVisibility());
        // Nothing was stored before this first sync; the rows of the types it allocated show.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.rowVT).getVisibility());
    }
}
