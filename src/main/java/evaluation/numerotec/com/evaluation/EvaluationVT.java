/*
 * Shows one VT abstract loaded from Database by the "absId" intent extra and collects five scores
 * (scientific, interest, video, presentation, overall) plus a comment. Every spinner uses the same
 * eleven-entry list, where position 0 ("Select") means unscored and positions 1 to 10 equal the
 * score, so stored marks M1 to M5 become positions directly. onItemSelected keeps each choice in
 * its own field, and Save writes all five through db.saveMark only when none is null. Horizontal
 * swipes, fed from dispatchTouchEvent, fetch the neighbouring abstract through db.changeAbstract
 * and open a new EvaluationVT for it.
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

public class EvaluationVT extends ActionBarActivity implements AdapterView.OnItemSelectedListener{
    private TableLayout tableLayout;
    Database db;

    float x1, x2;
    float y1, y2;

    private TextView lblAbsNo;
    private TextView lblSection;
    private TextView lblTitle;
    private TextView lblSynopsis;

    private Spinner spinnerScientific;
    private Spinner spinnerInterest;
    private Spinner spinnerVideo;
    private Spinner spinnerPresentation;
    private Spinner spinnerOverall;
    private EditText txtComments;
    private Button btnSave;
    private ScrollView scrollView;

    /**
     * All five scales are identical: position 3 is labelled "3" and yields score 3, and position 1
     * covers "1 or less".
     */
    String[] scientific = {"Select", "1 or less", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    String[] interest = {"Select", "1 or less", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    String[] video = {"Select", "1 or less", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    String[] presentation = {"Select", "1 or less", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    String[] overall = {"Select", "1 or less", "2", "3", "4", "5", "6", "7", "8", "9", "10"};

    /**
     * Each stays null while its spinner shows "Select", and isValid needs all five to be set.
     */
    Integer scientificSelected = null;
    Integer interestSelected = null;
    Integer videoSelected = null;
    Integer presentationSelected = null;
    Integer overallSelected = null;

    String commentsTyped = null;

    OnSwipeTouchListener touchEval;

    Integer absId = null;
    Abstract abs = null;

    /**
     * These keys are handed to the shared mappers so one pair of methods serves all five spinners,
     * but the mappers do not read them.
     */
    private final String SCIENTIFIC = "SCIENTIFIC";
    private final String INTEREST = "INTEREST";
    private final String VIDEO = "VIDEO";
    private final String PRESENTATION = "PRESENTATION";
    private final String OVERALL = "OVERALL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluation_vt);

        db = new Database(getApplicationContext());
        DatabaseManager.initializeInstance(new Database(getApplicationContext()));

        // If extras exist but carry no "absId", getInt returns 0 and that id is looked up. Without
        // extras, absId stays null and no abstract loads.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            absId = extras.getInt("absId");
        }

        if (absId != null) {
            abs = db.getAbstract("VT", absId);
        }

        // All widget setup here needs a loaded abstract. If abs is null, these views are never
        // bound, and only the swipe listener and the white background are applied.
        if (abs != null) {
            lblAbsNo = (TextView) findViewById(R.id.lblAbsNo);
            lblSection = (TextView) findViewById(R.id.lblSection);
            lblTitle = (TextView) findViewById(R.id.lblTitle);
            lblSynopsis = (TextView) findViewById(R.id.lblSynopsis);

            lblAbsNo.setText(abs.Type + abs.No);
            lblSection.setText(abs.Category);
            lblTitle.setText(abs.Title);
            lblSynopsis.setText(abs.Synopsis);

            spinnerScientific = (Spinner) findViewById(R.id.spinnerScientific);
            spinnerScientific.setOnItemSelectedListener(this);

            ArrayAdapter<String> dataAdapterScientific = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, scientific);
            dataAdapterScientific.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
            spinnerScientific.setAdapter(dataAdapterScientific);
            // Each spinner starts at its stored mark: M1 feeds scientific, M2 interest, M3 video,
            // M4 presentation and M5 overall. A stored M3 of 7 selects "7", and a null mark
            // selects "Select".
            spinnerScientific.setSelection(getIndexFromScore(abs.M1, SCIENTIFIC));

            spinnerInterest = (Spinner) findViewById(R.id.spinnerInterest);
            spinnerInterest.setOnItemSelectedListener(this);

            ArrayAdapter<String> dataAdapterInterest = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, interest);
            dataAdapterInterest.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
            spinnerInterest.setAdapter(dataAdapterInterest);
            spinnerInterest.setSelection(getIndexFromScore(abs.M2, INTEREST));

            spinnerVideo = (Spinner) findViewById(R.id.spinnerVideo);
            spinnerVideo.setOnItemSelectedListener(this);

            ArrayAdapter<String> dataAdapterVideo = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, video);
            dataAdapterVideo.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
            spinnerVideo.setAdapter(dataAdapterVideo);
            spinnerVideo.setSelection(getIndexFromScore(abs.M3, VIDEO));

            spinnerPresentation = (Spinner) findViewById(R.id.spinnerPresentation);
            spinnerPresentation.setOnItemSelectedListener(this);

            ArrayAdapter<String> dataAdapterPresentation = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, presentation);
            dataAdapterPresentation.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
            spinnerPresentation.setAdapter(dataAdapterPresentation);
            spinnerPresentation.setSelection(getIndexFromScore(abs.M4, PRESENTATION));

            spinnerOverall = (Spinner) findViewById(R.id.spinnerOverall);
            spinnerOverall.setOnItemSelectedListener(this);

            ArrayAdapter<String> dataAdapterOverall = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, overall);
            dataAdapterOverall.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
            spinnerOverall.setAdapter(dataAdapterOverall);
            spinnerOverall.setSelection(getIndexFromScore(abs.M5, OVERALL));

            txtComments = (EditText) findViewById(R.id.txtComments);
            txtComments.setText(abs.Comments);

            btnSave = (Button) findViewById(R.id.btnSave);
            btnSave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The comment is optional and is read only when Save is pressed. Any of the
                    // five scores left at "Select" blocks saving and shows the "Enter your scores"
                    // toast instead.
                    if (isValid()) {
                        commentsTyped = txtComments.getText().toString();
                        // The five scores fill the same argument slots in which the FP screen
                        // passes scientific, interest and three nulls, so their order must not
                        // change.
                        db.saveMark("VT", absId, scientificSelected, interestSelected, videoSelected, presentationSelected, overallSelected, commentsTyped);
                        Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Enter your scores", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // Only left and right swipes act; the top and bottom handlers are empty.
        touchEval = new OnSwipeTouchListener(getApplicationContext()) {
          public void onSwipeTop() {

          }
          public void onSwipeRight() {
              if (abs == null) {
                  return;
              }
              // A right swipe passes 0 and a left swipe passes 1, together with the current
              // OrderBy. A null result from changeAbstract means no new screen opens.
              proceedToNextActivity(db.changeAbstract("VT", abs.OrderBy, 0));
          }
          public void onSwipeLeft() {
              if (abs == null) {
                  return;
              }
              proceedToNextActivity(db.changeAbstract("VT", abs.OrderBy, 1));
          }
          public void onSwipeBottom() {

          }
        };

        scrollView.setOnTouchListener(touchEval);

        // bg_abstracts requires all five stored marks on a VT abstract. The colour is set only
        // here in onCreate, so a save does not recolour the screen that is already open.
        if (abs != null && abs.Type.equals("VT") && abs.M1 != null && abs.M2 != null && abs.M3 != null && abs.M4 != null && abs.M5 != null) {
            scrollView.setBackgroundColor(getResources().getColor(R.color.bg_abstracts));
        } else {
            scrollView.setBackgroundColor(getResources().getColor(R.color.bg_white));
        }
    }

    /**
     * Opens a fresh EvaluationVT for the neighbour's Id and leaves this one on the back stack,
     * since finish is never called. The parameter hides the abs field. Exceptions from
     * startActivity are printed and otherwise ignored.
     */
    private void proceedToNextActivity(Abstract abs) {
        if (abs != null) {
            try {
                Intent nextActivity = new Intent(getApplicationContext(), EvaluationVT.class);
                nextActivity.putExtra("absType", "VT");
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
        // Calling super first keeps normal scrolling and widget input working. The gesture
        // detector then sees the same event, and its result is returned in place of super's.
        super.dispatchTouchEvent(ev);
        return touchEval.gestureDetector.onTouchEvent(ev);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Branches match on view id, so their order does not matter as long as the five spinners
        // have distinct ids. In each branch, position 0 sets that score back to null.
        if (parent.getId() == spinnerScientific.getId()) {
            if (position == 0) {
                scientificSelected = null;
            } else {
                scientificSelected = getScoreFromIndex(position, SCIENTIFIC);
            }
        } else if (parent.getId() == spinnerVideo.getId()) {
            if (position == 0) {
                videoSelected = null;
            } else {
                videoSelected = getScoreFromIndex(position, VIDEO);
            }
        } else if (parent.getId() == spinnerPresentation.getId()) {
            if (position == 0) {
                presentationSelected = null;
            } else {
                presentationSelected = getScoreFromIndex(position, PRESENTATION);
            }
        } else if (parent.getId() == spinnerInterest.getId()) {
            if (position == 0) {
                interestSelected = null;
            } else {
                interestSelected = getScoreFromIndex(position, INTEREST);
            }
        } else if (parent.getId() == spinnerOverall.getId()) {
            if (position == 0) {
                overallSelected = null;
            } else {
                overallSelected = getScoreFromIndex(position, OVERALL);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * Positions map one-to-one to scores, so position 10 gives 10 and position 1 gives 1. scoreFor
     * is ignored.
     */
    private Integer getScoreFromIndex(Integer index, String scoreFor) {
        return index;
    }

    private boolean isValid() {
        return (scientificSelected != null && interestSelected != null && videoSelected != null && presentationSelected != null && overallSelected != null);
    }

    /**
     * Inverse of getScoreFromIndex: a null stored mark maps to position 0 ("Select"), and
     * otherwise the mark itself is the position.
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
        getMenuInflater().inflate(R.menu.menu_evaluation_vt, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Starts AbstractActivity with absType "VT" without finishing this screen. The call still
        // falls through to super for every item.
        if (id == R.id.action_back) {
            Intent nextActivity = new Intent(getApplicationContext(), AbstractActivity.class);
            nextActivity.putExtra("absType", "VT");
            startActivity(nextActivity);
        }

        return super.onOptionsItemSelected(item);
    }


}
