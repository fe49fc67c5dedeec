/*
 * Lists the stored abstracts of one type, given by the absType extra, and opens the matching
 * evaluation screen for a tapped row. onCreate uses absType (IC, FP or VT) to pick the target
 * screen and the title. It loads the rows with Database.getAbstracts and hands them to
 * CustomAbstractListAdapter. The click listener adds the tapped row's Id to the prepared Intent.
 * The back menu item goes to the dashboard.
 */
package evaluation.numerotec.com.evaluation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class AbstractActivity extends ActionBarActivity {
    Database db;
    ArrayList<Abstract> abstractList;
    ArrayList<Abstract> abstractListTemp;
    String absType=null;
    Intent nextActivity=null;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abstract);

        db = new Database(getApplicationContext());
        // The activity keeps its own Database for queries, while DatabaseManager is handed a
        // second instance for code that goes through the manager.
        DatabaseManager.initializeInstance(new Database(getApplicationContext()));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Callers must pass absType. Without extras it stays null, and the equals call below
            // throws.
            absType = extras.getString("absType");
        }
        // For a type other than IC, FP or VT, nextActivity stays null, so a tap throws inside the
        // click handler and the catch only prints it.
        if(absType.equals("IC")){
            nextActivity = new Intent(getApplicationContext(), EvaluationActivity.class);
            nextActivity.putExtra("absType", absType);
            setTitle("Instruction Course");
        }
        else if(absType.equals("FP")){
            nextActivity = new Intent(getApplicationContext(), EvaluationFP.class);
            nextActivity.putExtra("absType", absType);
            setTitle("Free Papers");
        }
        else if(absType.equals("VT")){
            nextActivity = new Intent(getApplicationContext(), EvaluationVT.class);
            nextActivity.putExtra("absType", absType);
            setTitle("Videos");
        }

        abstractList = db.getAbstracts(absType);
        Log.i("LOG-DATA", Integer.toString(abstractList.size()));

        listView = (ListView)findViewById(R.id.listView);
        // The adapter works on this same list, so row positions in the ListView match abstractList
        // indexes.
        CustomAbstractListAdapter adapter = new CustomAbstractListAdapter(AbstractActivity.this, abstractList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Abstract itemValue = (Abstract) listView.getItemAtPosition(position);
                try{
                    // One Intent is reused for every tap, so each putExtra replaces the previous
                    // absId before the screen starts.
                    nextActivity.putExtra("absId", itemValue.Id);
                    startActivity(nextActivity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_abstract, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if(id == R.id.action_back) {
            // This starts a fresh DashboardActivity, whose onCreate begins a sync automatically.
            Intent nextActivity = new Intent(getApplicationContext(), DashboardActivity.class);
            startActivity(nextActivity);
        }
        return super.onOptionsItemSelected(item);
    }

}
