/*
 * Shows one IC abstract, loaded from the local Database by the absId intent extra, and lets the
 * user score it on four criteria plus a free-text comment. Each spinner lists labels with a
 * "Select" entry first. onItemSelected turns the chosen position into a score held in a field, and
 * getIndexFromScore does the reverse to preload the saved marks M1 to M4. Save writes the four
 * scores and the comment only when none of the scores is null. Horizontal swipes, seen through
 * dispatchTouchEvent for every touch, ask the database for a neighbouring abstract and open it in
 * a new instance of this activity.
 */
package evaluation.numerotec.com.evaluation;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class EvaluationActivity extends ActionBarActivity implements AdapterView.OnItemSelectedListener{

    private TextView lblAbsNo;
    private TextView lblLevel;
    private TextView lblSection;
    private TextView lblTitle;
    private TextView lblSynopsis;
    private TextView lblResume;
    private TextView lblTopics;

    private Spinner spinnerImportance;
    private Spinner spinnerEducation;
    private Spinner spinnerPresentation;
    private Spinner spinnerInterest;
    private EditText txtComments;
    private Button btnSave;
    private ScrollView scrollView;

    private TableLayout tableLayout;

    float x1;
    float x2;
    float y1;
    float y2;

    PopupWindow popup;
    /**
     * Position 0 of each array is the "Select" placeholder, which maps to a null score. Every
     * other position maps to a score through getScoreFromIndex.
     */
    String[] importance = {"Select", "1 or less - Low importance", "2 - Moderate importance", "3 - High importance", "4 - Exceptionally important"};
    String[] education = {"Select", "1 or less - Low value", "2 - Moderate value", "3 - High value", "4 - Exceptional value"};
    String[] presentation = {"Select", "0 - Not mentioned", "1 - Likely to be unappealing", "2 - Likely to be mediocre", "3 - Likely to be interesting"};
    String[] interest = {"Select", " 1 or less - No", "2 - Probably", "3 - Yes"};

    /**
     * Current scores, null until a non-placeholder entry is chosen. isValid requires all four to
     * be set before saving.
     */
    Integer importanceSelected = null;
    Integer educationSelected = null;
    Integer presentationSelected = null;
    Integer interestSelected = null;
    String commentsTyped = null;
    Integer absId = null;

    OnSwipeTouchListener touchEval;

    /**
     * Builds a focusable pop-up, 400 pixels wide and as tall as its content, holding a list of the
     * importance labels. A click logs the parent id, position, row id and the save button's id,
     * then dismisses the instance stored in popup, which onCreate assigns from this method.
     */
    public PopupWindow popupWindow(){
        // initialize a pop up window type

        PopupWindow popupWindow = new PopupWindow(this);

        // the drop down list is a list view
        ListView listViewOptions = new ListView(this);

        // set our adapter and pass our pop up window contents
        listViewOptions.setAdapter(optionsAdapter(importance));

        // set the item click listener
        listViewOptions.setBackgroundColor(Color.WHITE);
        listViewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("LOG",String.valueOf(parent.getId()));
                Log.i("LOG",String.valueOf(position));
                Log.i("LOG",String.valueOf(id));
                Log.i("LOG",String.valueOf(btnSave.getId()));
                popup.dismiss();
            }
        });

        // some other visual settings
        popupWindow.setFocusable(true);
        popupWindow.setWidth(400);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // set the list view as pop up window content
        popupWindow.setContentView(listViewOptions);

        return popupWindow;
    }


    /**
     * Wraps the options in an adapter whose rows are black TextViews of text size 15 with 10-pixel
     * padding, each tagged with its own label. convertView is not reused, so a new view is made
     * for every row.
     */
    private ArrayAdapter<String> optionsAdapter(String[] options){

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // setting the ID and text for every items in the list
                String item = getItem(position);

                // visual settings for the list item
                TextView listItem = new TextView(EvaluationActivity.this);

                listItem.setText(item);
                listItem.setTag(item);
                listItem.setTextSize(15);
                listItem.setPadding(10, 10, 10, 10);
                listItem.setTextColor(Color.BLACK);

                return listItem;
            }
        };

        return adapter;
    }

    Database db;
    Abstract abs = null;
    /**
     * Keys that choose the score mapping in getScoreFromIndex and getIndexFromScore. Those methods
     * compare with ==, so callers must pass these very constants.
     */
    private final String IMPORTANCE = "IMPORTANCE";
    private final String EDUCATION = "EDUCATION";
    private final String PRESENTATION = "PRESENTATION";
    private final String INTEREST = "INTEREST";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluation);

        // The activity reads and writes through db, while a separate Database instance is handed
        // to DatabaseManager.
        db = new Database(getApplicationContext());
        DatabaseManager.initializeInstance(new Database(getApplicationContext()));

        // Built before the views are bound, so the list's click handler can dismiss it through the
        // popup field.
        popup = popupWindow();

        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            // Bundle.getInt returns 0 when the key is missing, so any non-null extras leave absId
            // non-null.
            absId = extras.getInt("absId");
        }

        if(absId != null){
            abs = db.getAbstract("IC", absId);
        }

        // With no abstract, the labels, spinners and save button stay unbound. The swipe handlers
        // and the colouring below check abs for null on their own.
        if(abs != null) {
            lblAbsNo = (TextView) findViewById(R.id.lblAbsNo);
            lblLevel = (TextView) findViewById(R.id.lblLevel);
            lblSection = (TextView) findViewById(R.id.lblSection);
            lblTitle = (TextView) findViewById(R.id.lblTitle);
            lblSynopsis = (TextView) findViewById(R.id.lblSynopsis);
            lblResume = (TextView) findViewById(R.id.lblResume);
            lblTopics = (TextView) findViewById(R.id.lblTopics);

            lblAbsNo.setText(abs.Type + abs.No);
            lblLevel.setText(abs.Level);
            lblSection.setText(abs.Category);
            lblTitle.setText(abs.Title);
            lblSynopsis.setText(abs.Synopsis);
            lblResume.setText(abs.Resume);
            // Authors are stored joined by the *|* separator and are shown one per line.
            lblTopics.setText(abs.Authors.replace("*|*", "\n"));

            spinnerImportance = (Spinner) findViewById(R.id.spinnerImportance);
            spinnerImportance.setOnItemSelectedListener(this);
            ArrayAdapter<String> dataAdapterImportance = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, importance);
            spinnerImportance.setAdapter(dataAdapterImportance);
            // Preselects the saved mark. A null mark selects "Select", and the listener set above
            // then reports that position, leaving the score null.
            spinnerImportance.setSelection(getIndexFromScore(abs.M1, IMPORTANCE));

            spinnerEducation = (Spinner) findViewById(R.id.spinnerEducation);
            spinnerEducation.setOnItemSelectedListener(this);
            ArrayAdapter<String> dataAdapterEducation = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, education);
            dataAdapterEducation.setDropDownViewResource(android.R.layout.simple_list_item_1);
            spinnerEducation.setAdapter(dataAdapterEducation);
            spinnerEducation.setSelection(getIndexFromScore(abs.M2, EDUCATION));

            spinnerPresentation = (Spinner) findViewById(R.id.spinnerPresentation);
            spinnerPresentation.setOnItemSelectedListener(this);
            ArrayAdapter<String> dataAdapterPresentation = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, presentation);
            dataAdapterPresentation.setDropDownViewResource(android.R.layout.simple_list_item_1);
            spinnerPresentation.setAdapter(dataAdapterPresentation);
            // Presentation scores start at 0, so a saved 0 selects position 1, "0 - Not
            // mentioned".
            spinnerPresentation.setSelection(getIndexFromScore(abs.M3, PRESENTATION));

            spinnerInterest = (Spinner) findViewById(R.id.spinnerInterest);
            spinnerInterest.setOnItemSelectedListener(this);
            ArrayAdapter<String> dataAdapterInterest = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, interest);
            dataAdapterInterest.setDropDownViewResource(android.R.layout.simple_list_item_1);
            spinnerInterest.setAdapter(dataAdapterInterest);
            spinnerInterest.setSelection(getIndexFromScore(abs.M4,INTEREST));

            txtComments = (EditText) findViewById(R.id.txtComments);
            txtComments.setText(abs.Comments);

            btnSave = (Button) findViewById(R.id.btnSave);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The comment is read at click time rather than tracked while typing. A null
                    // is passed between the interest score and the comment.
                    if (isValid()) {
                        commentsTyped = txtComments.getText().toString();
                        db.saveMark("IC", absId, importanceSelected, educationSelected, presentationSelected, interestSelected, null, commentsTyped);
                        Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Enter your scores", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Swipe right asks changeAbstract with 0 and swipe left with 1, both starting from the
        // current abs.OrderBy. Up and down swipes do nothing.
        touchEval=new OnSwipeTouchListener (getApplicationContext()) {
            @Override
            public void onSwipeRight() {
                if (abs == null) {
                    return;
                }
                proceedToNextActivity(db.changeAbstract("IC",abs.OrderBy, 0));
            }
            @Override
            public void onSwipeLeft() {
                if (abs == null) {
                    return;
                }
                proceedToNextActivity(db.changeAbstract("IC", abs.OrderBy, 1));
            }

            @Override
            public void onSwipeBottom() {
            }
            @Override
            public void onSwipeTop() {
            }
        };
        scrollView.setOnTouchListener(touchEval);

        // The scroll area gets bg_abstracts only when the IC abstract already has all four saved
        // marks M1 to M4; otherwise it is white.
        if(abs != null && abs.Type.equals("IC") && abs.M1 != null && abs.M2 != null && abs.M3 != null && abs.M4 != null){
            scrollView.setBackgroundColor(getResources().getColor(R.color.bg_abstracts));
        }else{
            scrollView.setBackgroundColor(getResources().getColor(R.color.bg_white));
        }

        TableRow rowICNo1 = (TableRow) findViewById(R.id.rowICNo1);
        TableRow rowICNo2 = (TableRow) findViewById(R.id.rowICNo2);
        // A level other than these three, or no abstract, keeps the row colour from the layout.
        if(abs != null) {
            if(abs.Level.equals("Basic")) {
                rowICNo1.setBackgroundColor(getResources().getColor(R.color.bg_ic_basic));
                rowICNo2.setBackgroundColor(getResources().getColor(R.color.bg_ic_basic));
            }else if(abs.Level.equals("Intermediate")){
                rowICNo1.setBackgroundColor(getResources().getColor(R.color.bg_ic_intermediate));
                rowICNo2.setBackgroundColor(getResources().getColor(R.color.bg_ic_intermediate));
            }else if(abs.Level.equals("Advanced")){
                rowICNo1.setBackgroundColor(getResources().getColor(R.color.bg_ic_advanced));
                rowICNo2.setBackgroundColor(getResources().getColor(R.color.bg_ic_advanced));
            }
        }
    }


    /**
     * A null result does nothing. Otherwise the chosen abstract opens in a new EvaluationActivity
     * with absType IC and its Id, and any failure to start it is only printed.
     */
    private void proceedToNextActivity(Abstract abs){
        if(abs != null){
            try{
                Intent nextActivity = new Intent(getApplicationContext(), EvaluationActivity.class);
                nextActivity.putExtra("absType","IC");
                nextActivity.putExtra("absId", abs.Id);
                startActivity(nextActivity);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * super delivers the event to the views first, so the spinners and the text box still respond.
     * The gesture detector then sees every touch, including ones a child consumed, and its answer
     * becomes the return value.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return touchEval.gestureDetector.onTouchEvent(ev);
    }

    /**
     * Tells the four spinners apart by view id. Position 0 clears that score; any other position
     * is converted, so presentation position 2 becomes 1 while importance position 2 stays 2.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(parent.getId()==spinnerImportance.getId()){
            if(position==0){
                importanceSelected = null;
            }else{
                importanceSelected = getScoreFromIndex(position,IMPORTANCE);
            }
        }else if(parent.getId()==spinnerEducation.getId()){
            if(position==0){
                educationSelected = null;
            }else{
                educationSelected = getScoreFromIndex(position,EDUCATION);
            }
        }else if(parent.getId()==spinnerPresentation.getId()){
            if(position==0){
                presentationSelected = null;
            }else{
                presentationSelected = getScoreFromIndex(position,PRESENTATION);
            }
        }else if(parent.getId()==spinnerInterest.getId()){
            if(position==0){
                interestSelected = null;
            }else{
                interestSelected = getScoreFromIndex(position,INTEREST);
            }
        }
    }

    /**
     * Inverse of getIndexFromScore. Presentation drops one for the placeholder, so position 1
     * gives 0; the other criteria use the position as the score, so position 4 gives 4.
     */
    private Integer getScoreFromIndex(Integer index, String scoreFor){
        Integer _score;
        if(scoreFor == PRESENTATION){
            _score = index - 1;
        }else{
            _score = index;
        }
        return _score;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }

    private boolean isValid(){
        return (importanceSelected != null && interestSelected != null && educationSelected != null && presentationSelected != null);
    }

    /**
     * A null score maps to the placeholder at 0. A presentation score of 2 gives index 3, and any
     * other criterion's score is used as the index unchanged.
     */
    private Integer getIndexFromScore(Integer score, String scoreFor){
        Integer _index;
        if(score != null) {
            if (scoreFor == PRESENTATION) {
                _index = score + 1;
            } else {
                _index = score;
            }
        }else{
            _index = 0;
        }
        return _index;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_evaluation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The back item opens AbstractActivity for type IC as a new activity, and this one is not
        // finished. The call still falls through to the superclass.
        if (id == R.id.action_back) {
            Intent nextActivity = new Intent(getApplicationContext(), AbstractActivity.class);
            nextActivity.putExtra("absType","IC");
            startActivity(nextActivity);
        }

        return super.onOptionsItemSelected(item);
    }
}
