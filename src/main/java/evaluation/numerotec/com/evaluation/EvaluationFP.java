/*
 * Shows one FP abstract, loaded from Database by the "absId" intent extra, and collects a
 * scientific score, an interest score and a comment. Each spinner position equals its score, and
 * position 0 ("Select") means no score. onItemSelected keeps the choices in fields, and Save
 * passes them to db.saveMark only when both are set. Swipes reach the swipe listener through
 * dispatchTouchEvent; the listener fetches the neighbouring abstract with db.changeAbstract and
 * opens a new EvaluationFP for it. The background colour shows whether both stored marks already
 * exist.
 */
package evaluation.numerotec.com.evaluation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

public class EvaluationFP extends ActionBarActivity implements AdapterView.OnItemSelectedListener{
    private TableLayout tableLayout;
    Database db;

    float x1, x2;
    float y1, y2;

    private TextView lblAbsNo;
    private TextView lblLevel;
    private TextView lblSection;
    private TextView lblTitle;
    private TextView lblSynopsis;
    private TextView lblResume;
    private TextView lblTopics;

    private Spinner spinnerScientific;
    private Spinner spinnerInterest;
    private EditText txtComments;
    private Button btnSave;
    private ScrollView scrollView;

    /**
     * Position i from 1 to 7 carries the label for score i, and position 0 is the unscored
     * placeholder. The order of these lists must therefore match the identity mapping in
     * getScoreFromIndex and getIndexFromScore.
     */
    String[] scientific = {"Select", "1 or less - Poor methods/description of methods and no data, no stats", "2 - Poor methods/description of methods or no data, no stats", "3 - OK methods with qualitative/descriptive data, some stats", "4 - Well-written methods, detailed qualitative/quantitative comparisons, defensible stats", "5 - Meets 4, with additional rigor and clarity", "6 - Meets 5, but with unusual rigor and clarity", "7 - Exceptional science"};
    String[] interest = {"Select", "1 or less - Nothing important or new", "2 - Not important existing idea/technique or new one of unclear importance", "3 - Important existing idea/technique or new one of clear importance", "4 - Very important existing idea/technique or new one of clear importance", "5 - Very important idea/technique", "6 - Exceptional idea/technique"};

    /**
     * Each stays null until its spinner reports a position other than 0. isValid needs both to be
     * non-null before anything is saved.
     */
    Integer scientificSelected = null;
    Integer interestSelected = null;
    String commentsTyped = null;

    OnSwipeTouchListener touchEval;

    Integer absId = null;
    Abstract abs = null;

    /**
     * These keys are handed to the score/index mappers so both spinners can share one pair of
     * methods, but the mappers do not read them.
     */
    private final String SCIENTIFIC = "SCIENTIFIC";
    private final String INTEREST = "INTEREST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluation_fp);

        db = new Database(getApplicationContext());
        DatabaseManager.initializeInstance(new Database(getApplicationContext()));

        // If extras exist but carry no "absId", Bundle.getInt returns 0 and that id is looked up.
        // With no extras at all, absId stays null and no abstract is loaded.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            absId = extras.getInt("absId");
        }

        if (absId != null) {
            abs = db.getAbstract("FP", absId);
        }

        // Every view wired in this block needs a loaded abstract. When abs is null, the spinners,
        // comment box and Save button stay unbound, and only the swipe listener and background
        // below are set up.
        if (abs != null) {
            lblAbsNo = (TextView) findViewById(R.id.lblAbsNo);
            lblLevel = (TextView) findViewById(R.id.lblLevel);
            lblSection = (TextView) findViewById(R.id.lblSection);
            lblTitle = (TextView) findViewById(R.id.lblTitle);
            lblSynopsis = (TextView) findViewById(R.id.lblSynopsis);

            lblAbsNo.setText(abs.Type + abs.No);
            lblLevel.setText(abs.PresType);
            lblSection.setText(abs.Category);
            lblTitle.setText(abs.Title);
            lblSynopsis.setText(abs.Synopsis);

            spinnerScientific = (Spinner) findViewById(R.id.spinnerScientific);
            spinnerScientific.setOnItemSelectedListener(this);

            ArrayAdapter<String> dataAdapterScientific = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, scientific);
            dataAdapterScientific.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
            spinnerScientific.setAdapter(dataAdapterScientific);
            // The stored mark M1 becomes the starting position directly: a stored 3 selects "3 -
            // OK methods…", and a null mark selects "Select".
            spinnerScientific.setSelection(getIndexFromScore(abs.M1, SCIENTIFIC));

            spinnerInterest = (Spinner) findViewById(R.id.spinnerInterest);
            spinnerInterest.setOnItemSelectedListener(this);

            ArrayAdapter<String> dataAdapterInterest = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, interest);
            dataAdapterInterest.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
            spinnerInterest.setAdapter(dataAdapterInterest);
            spinnerInterest.setSelection(getIndexFromScore(abs.M2, INTEREST));

            txtComments = (EditText) findViewById(R.id.txtComments);
            txtComments.setText(abs.Comments);

            btnSave = (Button) findViewById(R.id.btnSave);
            btnSave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Comments are optional because only the two scores are checked. The comment
                    // text is read once, when Save is pressed, not on each edit.
                    if (isValid()) {
                        commentsTyped = txtComments.getText().toString();
                        // The last three score slots, which the VT screen fills with video,
                        // presentation and overall, are passed as null for FP abstracts.
                        db.saveMark("FP", absId, scientificSelected, interestSelected, null, null, null, commentsTyped);
                        Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Enter your scores", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // Top and bottom swipes do nothing; only horizontal swipes move between abstracts.
        touchEval = new OnSwipeTouchListener(getApplicationContext()) {
          public void onSwipeTop() {

          }
          public void onSwipeRight() {
              if (abs == null) {
                  return;
              }
              // A right swipe passes 0 and a left swipe passes 1 as the third argument, together
              // with the current abstract's OrderBy. The returned abstract, or null, goes to
              // proceedToNextActivity.
              proceedToNextActivity(db.changeAbstract("FP", abs.OrderBy, 0));
          }
          public void onSwipeLeft() {
              if (abs == null) {
                  return;
              }
              proceedToNextActivity(db.changeAbstract("FP", abs.OrderBy, 1));
          }
          public void onSwipeBottom() {

          }
        };

        scrollView.setOnTouchListener(touchEval);

        // bg_abstracts marks an FP abstract whose two stored marks both exist. The colour is only
        // set during onCreate, so saving does not recolour the current screen.
        if (abs != null && abs.Type.equals("FP") && abs.M1 != null && abs.M2 != null) {
            scrollView.setBackgroundColor(getResources().getColor(R.color.bg_abstracts));
        } else {
            scrollView.setBackgroundColor(getResources().getColor(R.color.bg_white));
        }
    }

    /**
     * Starts a new EvaluationFP for the given abstract's Id without finishing this one, so this
     * screen stays on the back stack. A null abstract leaves the screen unchanged. The parameter
     * hides the abs field, and exceptions from starting the activity are only printed.
     */
    private void proceedToNextActivity(Abstract abs) {
        if (abs != null) {
            try {
                Intent nextActivity = new Intent(getApplicationContext(), EvaluationFP.class);
                nextActivity.putExtra("absType", "FP");
                nextActivity.putExtra("absId", abs.Id);
                startActivity(nextActivity);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return touchEval.gestureDetector.onTouchEvent(ev);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The two spinners are told apart by view id, so they need distinct ids in the layout.
        // Position 0 sets the score back to null.
        if (parent.getId() == spinnerScientific.getId()) {
            if (position == 0) {
                scientificSelected = null;
            } else {
                scientificSelected = getScoreFromIndex(position, SCIENTIFIC);
            }
        } else if (parent.getId() == spinnerInterest.getId()) {
            if (position == 0) {
                interestSelected = null;
            } else {
                interestSelected = getScoreFromIndex(position, INTEREST);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * Identity mapping: position 5 gives score 5. scoreFor is not read.
     */
    private Integer getScoreFromIndex(Integer index, String scoreFor) {
        return index;
    }

    private boolean isValid() {
        return (scientificSelected != null && interestSelected != null);
    }

    /**
     * Inverse of getScoreFromIndex: a null score maps to 0, the "Select" entry, and any other
     * score is used unchanged as the position.
     */
    private Integer getIndexFromScore(Integer score, String scoreFor) {
        Integer _index = 0;

        if (score != null) {
            _index = score;
        }


        return _index;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_evaluation_fp, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Starts AbstractActivity with absType "FP" and does not finish this screen. Every item,
        // including this one, still falls through to the superclass handler.
        if (id == R.id.action_back) {
            Intent nextActivity = new Intent(getApplicationContext(), AbstractActivity.class);
            nextActivity.putExtra("absType", "FP");
            startActivity(nextActivity);
        }

        return super.onOptionsItemSelected(item);
    }


}
