/*
 * Exercises the dashboard: the welcome and per-type progress labels, which type rows show and
 * open, the sync button's round trip with the server, marks arriving from the server on sign-in,
 * payloads missing keys, and the offline answer. Tests sign in through AppTestBase, write marks
 * directly with Database, and read the tables back with rows, comparing whole rows as
 * "MID:marks:ToSync".
 */
package evaluation.numerotec.com.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DashboardTest extends AppTestBase {

    static String text(DashboardActivity dashboard, int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsProgressAndOpensAType() throws Exception {
        signIn(REVIEWER, REVIEWER_PWD);
        DashboardActivity dashboard = openDashboardAndSync();

        assertEquals("Welcome, Asha Rao", text(dashboard, R.id.txtName));
        // Three IC abstracts with no marks yet: none evaluated, all pending.
        assertEquals("Evaluated : 0 / Pending : 3", text(dashboard, R.id.lblICStatus));
        assertEquals("Last date : 2099-12-31 23:59:59", text(dashboard, R.id.lblVTLastDate));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.rowFP).getVisibility());

        dashboard.findViewById(R.id.rowFP).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(AbstractActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("FP", next.getStringExtra("absType"));
    }

    @Test
    public void pastOrClosedTypeDoesNotOpenAndUnallocatedTypeIsHidden() throws Exception {
        // This account's server data makes IC and FP not open for evaluation and allocates no VT
        // abstracts, as the assertions below expect.
        signIn("late@example.org", "late2016");
        DashboardActivity dashboard = openDashboardAndSync();

        assertEquals(Integer.valueOf(0), MyApplication.canEvaluateIC);
        // A default of 1 in getInt means a missing key fails this check, so the stored flag itself
        // must be 0.
        assertEquals(0, context().getSharedPreferences("MyPref", 0).getInt("canEvaluateIC", 1));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.rowIC).getVisibility());
        dashboard.findViewById(R.id.rowIC).performClick();
        dashboard.findViewById(R.id.rowFP).performClick();
        // Neither tap started an activity, so both rows show but open nothing.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals(View.GONE, dashboard.findViewById(R.id.rowVT).getVisibility());
        // Two syncs answered VT with an empty array: no VT abstract was loaded.
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery("SELECT Id FROM EAbsMobile WHERE Type = 'VT'", null);
        assertEquals(0, c.getCount());
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    @Test
    public void syncSendsQueuedMarksAndTakesBackTheServersMarks() throws Exception {
        signIn(REVIEWER, REVIEWER_PWD);
        DashboardActivity dashboard = openDashboardAndSync();
        Database db = new Database(context());
        // The comment mixes accented, dash and CJK characters to check that text beyond ASCII
        // survives the sync round trip.
        db.saveMark("IC", 1002, 3, 2, 0, 3, null, "Très clair — 好");
        db.saveMark("FP", 2003, 5, 4, null, null, null, "");
        db.saveMark("VT", 3001, 1, 2, 3, 4, 5, "Good");
        // A local save sets ToSync to 1 on its own row only; the other rows stay unmarked with
        // ToSync 0.
        assertEquals(Arrays.asList("101:null,null,null,null:0", "102:3,2,0,3:1", "103:null,null,null,null:0"),
                rows("icmarks", "M1, M2, M3, M4"));

        // Counting toasts first makes the wait need a new toast, since the earlier sync already
        // left the same text as the latest.
        int toasts = ShadowToast.shownToastCount();
        dashboard.findViewById(R.id.btnSync).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > toasts && toastIs("Syncing completed."));

        // After the sync the queued row's ToSync is back to 0 while its marks stay.
        assertEquals(Arrays.asList("101:null,null,null,null:0", "102:3,2,0,3:0", "103:null,null,null,null:0"),
                rows("icmarks", "M1, M2, M3, M4"));
        assertEquals("102:Très clair — 好:0", rows("icmarks", "Comments").get(1));
        // The FP and VT rows saved above also end with ToSync 0, so all three tables took part in
        // the sync.
        assertEquals(Arrays.asList("201:null,null:0", "202:null,null:0", "203:5,4:0"), rows("fpmarks", "M1, M2"));
        assertEquals("301:1,2,3,4,5:0", rows("vtmarks", "M1, M2, M3, M4, M5").get(0));
        // Progress is recounted after the sync: one IC abstract now has marks.
        assertEquals("Evaluated : 1 / Pending : 2", text(dashboard, R.id.lblICStatus));
        assertTrue(MyApplication.lastSyncDesc.startsWith("Last sync on "));
    }

    @Test
    public void marksHeldByTheServerReachANewDevice() throws Exception {
        // Before any sign-in, marks for user 7 are placed on the server through the app's own
        // ServiceHandler call, as another device would send them; the second entry carries JSON
        // nulls.
        new ServiceHandler().makeServiceCall(MyApplication.url + "call=SyncFPMarks&UserId=7", 2,
                "[{\"MID\":\"202\",\"FPID\":\"2002\",\"M1\":\"6\",\"M2\":\"2\",\"SyncOn\":\"2026-12-01 09:30:00\"},"
                + "{\"MID\":\"201\",\"FPID\":\"2001\",\"M1\":null,\"M2\":null,\"Comments\":null,\"SyncOn\":null}]");

        signIn(REVIEWER, REVIEWER_PWD);

        // Sign-in alone pulls the marks: 202 arrives with 6 and 2 and ToSync 0, since it came from
        // the server and needs no upload.
        assertEquals(Arrays.asList("201:null,null:0", "202:6,2:0", "203:null,null:0"), rows("fpmarks", "M1, M2"));
        // The server's nulls are no marks: 201 stays unevaluated.
        assertEquals("Evaluated : 1 / Pending : 2", text(openDashboardAndSync(), R.id.lblFPStatus));
    }

    @Test
    public void payloadMissingAKeyLeavesNoTransactionOpen() throws Exception {
        signIn(REVIEWER, REVIEWER_PWD);
        Database db = new Database(context());

        // Each payload lacks keys that the parsing reads; after each call no transaction may
        // remain open.
        db.parseEvaluationAssignment("[{\"mId\":\"104\"}]", "IC");
        assertFalse(transactionOpen());
        db.updateMarksFromRemote("[{\"MID\":\"101\",\"M1\":\"4\"}]", "IC");
        assertFalse(transactionOpen());
        // 101 stays unmarked although the payload gave M1 4, so nothing from the failed update was
        // kept.
        assertEquals(Arrays.asList("101:null:0", "102:null:0", "103:null:0"), rows("icmarks", "M1"));
    }

    @Test
    public void offlineSyncIsAnswered() throws Exception {
        signIn(REVIEWER, REVIEWER_PWD);
        setOffline();
        // Opening the dashboard starts its sync at once, and with no network the answer is a
        // toast.
        Robolectric.buildActivity(DashboardActivity.class).setup();

        assertTrue(toastIs("You are offline"));
    }
}
