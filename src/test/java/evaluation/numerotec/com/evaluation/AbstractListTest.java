/*
 * Checks the per-type abstract list after a signed-in reviewer has synced: each of the three types
 * lists three abstracts in a fixed order, shows a score and the evaluated background only on rows
 * with saved marks, and a tap opens that type's evaluation screen for the tapped abstract. A
 * second test checks that the back menu item goes to the dashboard. Marks are written straight
 * through Database.saveMark before each list opens, so the list reads them from the local tables.
 */
package evaluation.numerotec.com.evaluation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class AbstractListTest extends AppTestBase {

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The background is read as a ColorDrawable, so a row without a plain colour background fails
     * the cast.
     */
    static int colour(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void eachTypeListsItsAbstractsInOrderAndOpensTheTappedOne() throws Exception {
        signIn(REVIEWER, REVIEWER_PWD);
        openDashboardAndSync();
        Database db = new Database(context());
        // These marks give the expected scores: 4+3+0+2 is 9 for IC 1001, 7+1 is 8 for FP 2002
        // with its nulls left out, and 1+2+3+4+5 is 15 for VT 3001.
        db.saveMark("IC", 1001, 4, 3, 0, 2, null, "");
        db.saveMark("FP", 2002, 7, 1, null, null, null, "");
        db.saveMark("VT", 3001, 1, 2, 3, 4, 5, "");
        int evaluated = context().getResources().getColor(R.color.bg_list_evaluated);
        int notEvaluated = context().getResources().getColor(R.color.bg_list_not_evaluated);

        // Per type: the type code, then the title and number line of the first row, then those of
        // the second row; a number line starting with Score marks an evaluated row.
        String[][] expected = {
                {"IC", "Basics of phaco fluidics", "Score: 9 / IC11 - Cataract", "Managing posterior capsule rupture", "IC12 - Cataract"},
                {"FP", "Outcomes of small incision surgery", "FP21 - Cataract", "Glaucoma drainage devices compared", "Score: 8 / FP22 - Glaucoma"},
                {"VT", "Pupil expansion in small pupils", "Score: 15 / VT31 - Cataract", "Trabeculectomy step by step", "VT32 - Glaucoma"}};
        Class<?>[] screens = {EvaluationActivity.class, EvaluationFP.class, EvaluationVT.class};
        int[] secondIds = {1002, 2002, 3002};
        for (int t = 0; t < 3; t++) {
            String[] e = expected[t];
            AbstractActivity list = open(AbstractActivity.class, e[0], null);
            ListView listView = (ListView) list.findViewById(R.id.listView);
            assertEquals(3, listView.getAdapter().getCount());
            View first = listView.getAdapter().getView(0, null, listView);
            View second = listView.getAdapter().getView(1, null, listView);
            assertEquals(e[1], text(first, R.id.lblTitle));
            assertEquals(e[2], text(first, R.id.lblAbsNo));
            assertEquals(e[3], text(second, R.id.lblTitle));
            assertEquals(e[4], text(second, R.id.lblAbsNo));
            // The background is checked against the same Score prefix, so the row's text and
            // colour must agree.
            assertEquals(e[2].startsWith("Score") ? evaluated : notEvaluated, colour(first));
            assertEquals(e[4].startsWith("Score") ? evaluated : notEvaluated, colour(second));

            // Tapping position 1 opens the second abstract, whose expected id per type is in
            // secondIds.
            shadowOf(listView).performItemClick(1);
            Intent next = shadowOf(list).getNextStartedActivity();
            assertEquals(screens[t].getName(), next.getComponent().getClassName());
            assertEquals(secondIds[t], next.getIntExtra("absId", 0));
        }
    }

    @Test
    public void backOpensTheDashboard() throws Exception {
        signIn(REVIEWER, REVIEWER_PWD);
        Activity list = open(AbstractActivity.class, "VT", null);

        shadowOf(list).clickMenuItem(R.id.action_back);

        assertEquals(DashboardActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
