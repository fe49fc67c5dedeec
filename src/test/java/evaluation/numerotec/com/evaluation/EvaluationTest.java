/*
 * Drives the three evaluation screens, indexed 0 to 2 in TYPES and SCREENS for IC, FP and VT. Each
 * test signs the reviewer in first, then opens a screen for an abstract id, checks the labels,
 * colours and spinner positions restored from saved marks, changes a score, saves and reads the
 * stored row back with rows. Other tests cover saving with an unset score, a missing abstract,
 * swiping to neighbouring abstracts with a synthetic touch sequence, and the back menu item.
 */
package evaluation.numerotec.com.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class EvaluationTest extends AppTestBase {
    /**
     * Index t picks the same type in both arrays; that type's abstract ids run from 1001 + 1000 *
     * t to 1003 + 1000 * t.
     */
    static final String[] TYPES = {"IC", "FP", "VT"};
    static final Class<?>[] SCREENS = {EvaluationActivity.class, EvaluationFP.class, EvaluationVT.class};

    Database db;

    @Before
    public void signInTheReviewer() throws Exception {
        signIn(REVIEWER, REVIEWER_PWD);
        db = new Database(context());
    }

    @SuppressWarnings("unchecked")
    static Activity open(int type, int absId) {
        // The cast is unchecked because SCREENS holds wildcard classes; each entry is an Activity
        // subclass.
        return open((Class<Activity>) SCREENS[type], TYPES[type], absId);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Spinner spinner(Activity a, int id) {
        return (Spinner) a.findViewById(id);
    }

    static int colour(Activity a, int id) {
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    /** Picks a position, as a tap in the spinner's list does. */
    static void pick(Activity a, int id, int position) {
        // Spinner selection callbacks are posted to the main looper, so idling delivers them
        // before the test goes on.
        spinner(a, id).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void save(Activity a, String comments) {
        ((EditText) a.findViewById(R.id.txtComments)).setText(comments);
        a.findViewById(R.id.btnSave).performClick();
    }

    /** Flings a finger across the screen and gives the abstract the screen then opens, if any. */
    static Integer swipe(Activity a, float fromX, float toX) {
        // Down, move and up at the same height, 20 ms apart, give the detector a horizontal fling
        // from fromX to toX. Example: 400 to 50 is a travel of -350 in 40 ms, past both thresholds
        // of 100, so it is a left swipe.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
        // A swipe opens the neighbour in the same screen class, so any started intent must target
        // a.getClass().
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        assertEquals(a.getClass().getName(), next.getComponent().getClassName());
        return next.getIntExtra("absId", 0);
    }

    @Test
    public void icScreenShowsTheAbstractRestoresAndSavesMarks() {
        // Row 101 holds IC 1001, so this save is what the screen restores.
        db.saveMark("IC", 1001, 4, 3, 0, 2, null, "Useful");
        Activity ic = open(0, 1001);

        assertEquals("IC11", text(ic, R.id.lblAbsNo));
        assertEquals("Basic", text(ic, R.id.lblLevel));
        assertEquals("Cataract", text(ic, R.id.lblSection));
        assertEquals("Basics of phaco fluidics", text(ic, R.id.lblTitle));
        assertEquals("S. Menon\nK. Das", text(ic, R.id.lblTopics));
        assertEquals("Useful", text(ic, R.id.txtComments));
        assertEquals(context().getResources().getColor(R.color.bg_ic_basic), colour(ic, R.id.rowICNo1));
        assertEquals(context().getResources().getColor(R.color.bg_abstracts), colour(ic, R.id.scrollView));
        // Presentation starts at 0: a stored 0 is the scale's first choice, "0 - Not mentioned".
        assertEquals(Arrays.asList(4, 3, 1, 2), Arrays.asList(
                spinner(ic, R.id.spinnerImportance).getSelectedItemPosition(),
                spinner(ic, R.id.spinnerEducation).getSelectedItemPosition(),
                spinner(ic, R.id.spinnerPresentation).getSelectedItemPosition(),
                spinner(ic, R.id.spinnerInterest).getSelectedItemPosition()));

        // Position 4 on the Presentation scale stores 3, one less than the position, as the row
        // checked below shows.
        pick(ic, R.id.spinnerPresentation, 4);
        save(ic, "Clear plan");

        assertTrue(toastIs("Saved"));
        // ToSync 1 queues the saved row for the next sync.
        assertEquals("101:4,3,3,2,Clear plan:1", rows("icmarks", "M1, M2, M3, M4, Comments").get(0));
    }

    @Test
    public void icLevelsHaveTheirColours() {
        // Each level colours its own number row; the scroll view gets the abstracts colour for
        // Basic and white for Advanced.
        assertEquals(context().getResources().getColor(R.color.bg_ic_intermediate), colour(open(0, 1002), R.id.rowICNo2));
        assertEquals(context().getResources().getColor(R.color.bg_ic_advanced), colour(open(0, 1003), R.id.rowICNo1));
        assertEquals(context().getResources().getColor(R.color.bg_white), colour(open(0, 1003), R.id.scrollView));
    }

    @Test
    public void fpScreenShowsTheAbstractRestoresAndSavesMarks() {
        db.saveMark("FP", 2001, 5, 4, null, null, null, "");
        Activity fp = open(1, 2001);

        assertEquals("FP21", text(fp, R.id.lblAbsNo));
        assertEquals("Free Paper", text(fp, R.id.lblLevel));
        assertEquals("Outcomes of small incision surgery", text(fp, R.id.lblTitle));
        // FP spinners map marks straight to positions: mark 5 is position 5.
        assertEquals(5, spinner(fp, R.id.spinnerScientific).getSelectedItemPosition());
        assertEquals(4, spinner(fp, R.id.spinnerInterest).getSelectedItemPosition());

        // Position 6 on Interest stores 6 as M2.
        pick(fp, R.id.spinnerInterest, 6);
        save(fp, "Strong data");

        assertTrue(toastIs("Saved"));
        assertEquals("201:5,6,Strong data:1", rows("fpmarks", "M1, M2, Comments").get(0));
    }

    @Test
    public void vtScreenShowsTheAbstractRestoresAndSavesMarks() {
        db.saveMark("VT", 3002, 1, 2, 3, 4, 5, "");
        Activity vt = open(2, 3002);

        assertEquals("VT32", text(vt, R.id.lblAbsNo));
        assertEquals("Glaucoma", text(vt, R.id.lblSection));
        assertEquals("A narrated full case.", text(vt, R.id.lblSynopsis));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), Arrays.asList(
                spinner(vt, R.id.spinnerScientific).getSelectedItemPosition(),
                spinner(vt, R.id.spinnerInterest).getSelectedItemPosition(),
                spinner(vt, R.id.spinnerVideo).getSelectedItemPosition(),
                spinner(vt, R.id.spinnerPresentation).getSelectedItemPosition(),
                spinner(vt, R.id.spinnerOverall).getSelectedItemPosition()));

        // VT marks map straight too: position 10 on Overall stores M5 as 10, on row 302, the
        // second by MID.
        pick(vt, R.id.spinnerOverall, 10);
        save(vt, "Well filmed");

        assertTrue(toastIs("Saved"));
        assertEquals("302:1,2,3,4,10,Well filmed:1", rows("vtmarks", "M1, M2, M3, M4, M5, Comments").get(1));
    }

    @Test
    public void saveWithAScoreLeftAtSelectStoresNothing() {
        // Each type's second abstract has no marks saved in this test, so its scores stay at their
        // starting positions.
        int[] unscored = {1002, 2002, 3002};
        String[] tables = {"icmarks", "fpmarks", "vtmarks"};
        for (int t = 0; t < 3; t++) {
            Activity screen = open(t, unscored[t]);
            save(screen, "Too early");

            assertTrue(toastIs("Enter your scores"));
            for (String row : rows(tables[t], "Comments")) {
                // Every row must still have no comment and ToSync 0, so the refused save wrote
                // nothing, not even the comment.
                assertTrue(row, row.endsWith(":null:0"));
            }
        }
    }

    @Test
    public void saveWithoutACommentKeepsTheMarks() {
        // saveMark takes a null comment directly; the row keeps its marks, stores NULL for
        // Comments, is queued, and the write leaves no transaction open.
        db.saveMark("IC", 1003, 1, 2, 3, 3, null, null);

        assertEquals("103:1,2,3,3,null:1", rows("icmarks", "M1, M2, M3, M4, Comments").get(2));
        assertFalse(transactionOpen());
    }

    @Test
    public void icScreenWithoutAnAbstractStaysBare() {
        // Built with no extras at all, the IC screen must still start, and a swipe on it then
        // opens nothing.
        Activity noExtras = Robolectric.buildActivity(EvaluationActivity.class).setup().get();
        assertNull(swipe(noExtras, 400, 50));
        // An id with no abstract leaves the title empty rather than failing.
        assertEquals("", text(open(0, 999), R.id.lblTitle));
    }

    @Test
    public void swipesOpenTheNeighboursAndStopAtTheEnds() {
        int[][] ids = {{1001, 1002, 1003}, {2001, 2002, 2003}, {3001, 3002, 3003}};
        for (int t = 0; t < 3; t++) {
            // The middle abstract swiped left opens the next id and swiped right the previous one;
            // the last and first open nothing.
            Activity middle = open(t, ids[t][1]);
            assertEquals(Integer.valueOf(ids[t][2]), swipe(middle, 400, 50));
            assertEquals(Integer.valueOf(ids[t][0]), swipe(middle, 50, 400));
            assertNull(swipe(open(t, ids[t][2]), 400, 50));
            assertNull(swipe(open(t, ids[t][0]), 50, 400));
            // changeAbstract from id 0 still returns an object, here with ToSync 0, rather than
            // null.
            assertEquals(Integer.valueOf(0), db.changeAbstract(TYPES[t], 0, 1).ToSync);
        }
    }

    @Test
    public void backOpensTheListOfTheSameType() {
        for (int t = 0; t < 3; t++) {
            // Ids 1001, 2001 and 3001 are each type's first abstract.
            Activity screen = open(t, 1001 + 1000 * t);
            shadowOf(screen).clickMenuItem(R.id.action_back);

            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(AbstractActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(TYPES[t], next.getStringExtra("absType"));
        }
    }
}
