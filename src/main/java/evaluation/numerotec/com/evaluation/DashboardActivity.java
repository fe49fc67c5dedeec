/*
 * Dashboard that shows evaluated and pending counts for the IC, FP and VT abstract types and runs
 * a chained sync with the server. checkForDate shows a blocking dialog, collects every abstract
 * flagged ToSync into one JSON string per type, and starts CheckEvalDate. Each finished async task
 * calls back into taskResult, which starts the next one: assignments for IC, FP and VT, then mark
 * uploads for IC, FP and VT. The last step dismisses the dialog and refreshes the counts and row
 * visibility. The activity, MyApplication's static flags and dates, and the preferences share the
 * state between these steps.
 */
package evaluation.numerotec.com.evaluation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends ActionBarActivity implements TaskDelegate{
    Database db;
    Helper helper;
    ArrayList<EvaluationStatus> status;
    /**
     * Scratch value reused for each type in closePassedTypes.
     */
    long hrs;
    AlertDialog dlg;
    SharedPreferences.Editor editor;
    SharedPreferences pref;
    ArrayList<Abstract> abstracts;
    private Button btnSync;
    private TextView lblICStatus;
    private TextView lblICLastDate;
    private TextView lblFPStatus;
    private TextView lblFPLastDate;
    private TextView lblVTStatus;
    private TextView lblVTLastDate;
    private TextView txtName;
    AlertDialog.Builder builder;
    /**
     * Visibility flags for each type, set to 1 by updateStatusUI when that type has allocated
     * abstracts and read when showing or hiding the table rows.
     */
    int isICVisible = 0;
    int isFPVisible = 0;
    int isVTVisible = 0;
    /**
     * Payloads built by checkForDate before the chain starts, and null when that type has nothing
     * to send. Marks changed later in the same run are not included.
     */
    String icJson;
    String fpJson;
    String vtJson;
    Map icMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        builder = new AlertDialog.Builder(this);
        pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = pref.edit();
        helper = new Helper();

        // Closes any type whose last date has already passed before the rows are drawn, using the
        // dates currently in MyApplication.
        closePassedTypes();

        lblICStatus = (TextView) findViewById(R.id.lblICStatus);
        lblICLastDate = (TextView) findViewById(R.id.lblICLastDate);
        lblFPStatus = (TextView) findViewById(R.id.lblFPStatus);
        lblFPLastDate = (TextView) findViewById(R.id.lblFPLastDate);
        lblVTStatus = (TextView) findViewById(R.id.lblVTStatus);
        lblVTLastDate = (TextView) findViewById(R.id.lblVTLastDate);

        // db must be assigned before updateStatusUI runs below, because it reads counts through
        // db.
        db = new Database(getApplicationContext());
        DatabaseManager.initializeInstance(new Database(getApplicationContext()));

        // Populate status and last date of IC, FP and VT
        updateStatusUI();

        txtName = (TextView) findViewById(R.id.txtName);
        txtName.setText("Welcome, " + MyApplication.Name);

        TableRow rowIC = (TableRow) findViewById(R.id.rowIC);
        rowIC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Taps on a closed type are ignored silently. The row stays tappable but opens
                    // nothing.
                    if(MyApplication.canEvaluateIC == 1) {
                        Intent nextActivity = new Intent(getApplicationContext(), AbstractActivity.class);
                        nextActivity.putExtra("absType", "IC");
                        startActivity(nextActivity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        TableRow rowFP = (TableRow) findViewById(R.id.rowFP);
        rowFP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(MyApplication.canEvaluateFP == 1) {
                        Intent nextActivity = new Intent(getApplicationContext(), AbstractActivity.class);
                        nextActivity.putExtra("absType", "FP");
                        startActivity(nextActivity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        TableRow rowVT = (TableRow) findViewById(R.id.rowVT);
        rowVT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(MyApplication.canEvaluateVT == 1) {
                        Intent nextActivity = new Intent(getApplicationContext(), AbstractActivity.class);
                        nextActivity.putExtra("absType", "VT");
                        startActivity(nextActivity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        TextView lblSync = (TextView) findViewById(R.id.lblSync);
        // lastSyncDesc is filled in when a sync completes. Until then the user sees the
        // instruction text.
        if(MyApplication.lastSyncDesc.isEmpty())
            lblSync.setText("Click 'Sync with Central Server' to update your marks on the live server. Without syncing, your marks will not reach the scientific committee.");
        else
            lblSync.setText(MyApplication.lastSyncDesc);

        btnSync = (Button) findViewById(R.id.btnSync);
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isOnline also stores the result in MyApplication.isOnline, which taskResult
                // reads at every step of the chain.
                if(isOnline()) {
                    checkForDate();
                }
                else{
                    Toast.makeText(getApplicationContext(), "You are offline", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Visibility is applied here, and again once a sync has refreshed the flags.
        if(isICVisible == 1)
            rowIC.setVisibility(View.VISIBLE);
        else
            rowIC.setVisibility(View.GONE);

        if(isFPVisible == 1)
            rowFP.setVisibility(View.VISIBLE);
        else
            rowFP.setVisibility(View.GONE);

        // Rows are shown from flags computed before the automatic sync. The sync may then change
        // them.
        if(isVTVisible == 1)
            rowVT.setVisibility(View.VISIBLE);
        else
            rowVT.setVisibility(View.GONE);

        // Sync automatically on start
        btnSync.performClick();
    }

    /**
     * Closes each type whose last date has passed. It runs on opening and again after each
     * CheckEvalDate, which stores the server's IsOpen flags anew.
     */
    private void closePassedTypes() {
        // If last date has passed, disable evaluation
        if(MyApplication.canEvaluateIC == 1) {
            // A negative result closes the type. Zero or more hours keeps it open.
            hrs = helper.getTimeDifferenceInHours(new Date(), MyApplication.lastDateIC);
            if (hrs < 0) {
                MyApplication.canEvaluateIC = 0;
                // Each change is only staged here. The single commit at the end writes all of
                // them, even when nothing changed.
                editor.putInt("canEvaluateIC", MyApplication.canEvaluateIC);
            }
        }
        if(MyApplication.canEvaluateFP == 1) {
            hrs = helper.getTimeDifferenceInHours(new Date(), MyApplication.lastDateFP);
            if (hrs < 0) {
                MyApplication.canEvaluateFP = 0;
                editor.putInt("canEvaluateFP", MyApplication.canEvaluateFP);
            }
        }
        if(MyApplication.canEvaluateVT == 1) {
            hrs = helper.getTimeDifferenceInHours(new Date(), MyApplication.lastDateVT);
            if (hrs < 0) {
                MyApplication.canEvaluateVT = 0;
                editor.putInt("canEvaluateVT", MyApplication.canEvaluateVT);
            }
        }
        editor.commit();
    }

    /**
     * The flags are reset first, so a type with no status row, or with zero allocated, ends
     * hidden. Pending is allocated minus evaluated; for example, allocated 10 and evaluated 7 show
     * "Evaluated : 7 / Pending : 3". A type with no status row keeps its previous label text.
     */
    private void updateStatusUI() {
        status = db.getEvaluationStatus();
        isICVisible = 0;
        isFPVisible = 0;
        isVTVisible = 0;
        for(EvaluationStatus s:status)
        {
            if(s.absType.equals("IC")) {
                lblICStatus.setText("Evaluated : " + s.evaluated + " / Pending : " + String.valueOf(s.allocated - s.evaluated));
                lblICLastDate.setText("Last date : " + helper.formattedFromDate(MyApplication.lastDateIC));
                if(s.allocated>0)
                    isICVisible = 1;
            }
            else if(s.absType.equals("FP")) {
                lblFPStatus.setText("Evaluated : " + s.evaluated + " / Pending : " + String.valueOf(s.allocated - s.evaluated));
                lblFPLastDate.setText("Last date : " + helper.formattedFromDate(MyApplication.lastDateFP));
                if(s.allocated>0)
                    isFPVisible = 1;
            }
            else if(s.absType.equals("VT")) {
                lblVTStatus.setText("Evaluated : " + s.evaluated + " / Pending : " + String.valueOf(s.allocated - s.evaluated));
                lblVTLastDate.setText("Last date : " + helper.formattedFromDate(MyApplication.lastDateVT));
                if(s.allocated>0)
                    isVTVisible = 1;
            }
        }
    }

    /**
     * The stored flag is the only record of connectivity for taskResult. It is updated only when
     * this method runs.
     */
    private Boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            MyApplication.isOnline = true;
            return true;
        } else {
            MyApplication.isOnline = false;
            return false;
        }
    }

    /**
     * The dialog cannot be cancelled. It closes only in taskResult, either after the last upload
     * or in the offline branch.
     */
    public void checkForDate() {
        builder.setMessage("Please wait while syncing with central server...");
        builder.setCancelable(false);
        dlg = builder.create();
        dlg.show();

        // Create json to sync IC, FP, VT marks
        abstracts = db.getAbstracts("IC");
        JSONArray icJSONArr = new JSONArray();
        for(Abstract a:abstracts){
            // Only rows flagged ToSync are sent. The fields sent depend on the type: IC sends M1
            // to M4 under ICID, FP sends M1 and M2 under FPID, and VT sends M1 to M5 under VTID.
            if(a.ToSync == 1)
            {
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("MID", a.MID.toString());
                    jo.put("ICID", a.Id.toString());
                    jo.put("UserID", MyApplication.UserId.toString());
                    jo.put("Comments", a.Comments);
                    // Every value is sent as a string, including the ids and marks.
                    jo.put("SyncOn", new Helper().formattedFromDate(a.SyncOn));
                    jo.put("M1", a.M1.toString());
                    jo.put("M2", a.M2.toString());
                    jo.put("M3", a.M3.toString());
                    jo.put("M4", a.M4.toString());
                    // If building an object throws JSONException, the catch swallows it and that
                    // abstract is left out of the payload.
                    icJSONArr.put(jo);
                } catch (JSONException e) {
                }
            }
        }
        // An empty array becomes null, which is passed on to the IC upload task as its third
        // parameter.
        if(icJSONArr.length()>0)
            icJson = icJSONArr.toString();
        else
            icJson = null;

        abstracts = db.getAbstracts("FP");
        JSONArray fpJSONArr = new JSONArray();
        for(Abstract a:abstracts){
            if(a.ToSync == 1)
            {
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("MID", a.MID.toString());
                    jo.put("FPID", a.Id.toString());
                    jo.put("UserID", MyApplication.UserId.toString());
                    jo.put("Comments", a.Comments);
                    jo.put("SyncOn", new Helper().formattedFromDate(a.SyncOn));
                    jo.put("M1", a.M1.toString());
                    jo.put("M2", a.M2.toString());
                    fpJSONArr.put(jo);
                } catch (JSONException e) {
                }
            }
        }
        if(fpJSONArr.length()>0)
            fpJson = fpJSONArr.toString();
        else
            fpJson = null;

        abstracts = db.getAbstracts("VT");
        JSONArray vtJSONArr = new JSONArray();
        for(Abstract a:abstracts){
            if(a.ToSync == 1)
            {
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("MID", a.MID.toString());
                    jo.put("VTID", a.Id.toString());
                    jo.put("UserID", MyApplication.UserId.toString());
                    jo.put("Comments", a.Comments);
                    jo.put("SyncOn", new Helper().formattedFromDate(a.SyncOn));
                    jo.put("M1", a.M1.toString());
                    jo.put("M2", a.M2.toString());
                    jo.put("M3", a.M3.toString());
                    jo.put("M4", a.M4.toString());
                    jo.put("M5", a.M5.toString());
                    vtJSONArr.put(jo);
                } catch (JSONException e) {
                }
            }
        }
        if(vtJSONArr.length()>0)
            vtJson = vtJSONArr.toString();
        else
            vtJson = null;

        // Call CheckEvalDate service
        String urlPara = "call=CheckEvalDate&UserId=" + MyApplication.UserId.toString();
        // This starts the chain. Its completion arrives in taskResult as "EvalDate".
        new EvalDateAsyncTask(pref, this).execute(urlPara);
    }

    @Override
    public void taskResult(String completedAction, String json, String absType) {
        // This flag was last stored by isOnline, and connectivity is not checked again here.
        if(MyApplication.isOnline) {

            // Calling IC service
            if (completedAction.equals("EvalDate")) {                                               // CheckEvalDate service completed
                // EvalDateAsyncTask has just stored the server's flags, so passed last dates are
                // applied again before any assignments are fetched.
                closePassedTypes();
                String urlPara = "call=GetAbstractforEvaluation&AbsType=IC&UserId=" + MyApplication.UserId.toString();
                new EvalAssignmentAsyncTask(pref, this).execute(urlPara, "IC");
            }
            // Calling FP service
            else if (completedAction.equals("EvalAssignment") && absType.equals("IC")) {            // GetAbstractforEvaluation(IC) service completed
                // Each type's assignments are stored before the next type is requested, so the
                // database is updated one type at a time.
                db.parseEvaluationAssignment(json, absType);
                String urlPara = "call=GetAbstractforEvaluation&AbsType=FP&UserId=" + MyApplication.UserId.toString();
                new EvalAssignmentAsyncTask(pref, this).execute(urlPara, "FP");
            }
            // Calling VT service
            else if (completedAction.equals("EvalAssignment") && absType.equals("FP")) {            // GetAbstractforEvaluation(FP) service completed
                db.parseEvaluationAssignment(json, absType);
                String urlPara = "call=GetAbstractforEvaluation&AbsType=VT&UserId=" + MyApplication.UserId.toString();
                new EvalAssignmentAsyncTask(pref, this).execute(urlPara, "VT");
            }
            // Calling IC sync service
            else if (completedAction.equals("EvalAssignment") && absType.equals("VT")) {            // GetAbstractforEvaluation(VT) service completed
                db.parseEvaluationAssignment(json, absType);
                String urlPara = "call=SyncICMarks&UserId=" + MyApplication.UserId.toString();
                // icJson may be null when no IC marks were flagged for sync.
                new EvalMarkAsyncTask(pref, this).execute(urlPara, "IC", icJson);
            }
            // Calling FP sync service
            else if (completedAction.equals("EvalMarks") && absType.equals("IC")) {                      // SyncICMarks service completed
                // Applies the server's response for the IC upload to the local rows before the FP
                // upload starts.
                db.updateMarksFromRemote(json, absType);
                String urlPara = "call=SyncFPMarks&UserId=" + MyApplication.UserId.toString();
                new EvalMarkAsyncTask(pref, this).execute(urlPara, "FP", fpJson);
            }
            // Calling VT sync service
            else if (completedAction.equals("EvalMarks") && absType.equals("FP")) {                      // SyncFPMarks service completed
                db.updateMarksFromRemote(json, absType);
                String urlPara = "call=SyncVTMarks&UserId=" + MyApplication.UserId.toString();
                new EvalMarkAsyncTask(pref, this).execute(urlPara, "VT", vtJson);
            }
            else if (completedAction.equals("EvalMarks") && absType.equals("VT")) {                      // SyncVTMarks service completed
                db.updateMarksFromRemote(json, absType);
                // Reached only when every step ran in order. If any callback fails to match a
                // branch, the dialog stays up.
                dlg.dismiss();
                Toast.makeText(getApplicationContext(), "Syncing completed.", Toast.LENGTH_LONG).show();
                // The activity stores the text in MyApplication, and onCreate shows it the next
                // time this screen opens.
                MyApplication.lastSyncDesc = "Last sync on " + new Date().toString();
                // The counts and flags are recomputed from the updated database. The rows are then
                // looked up by id again, because the locals from onCreate are out of scope.
                updateStatusUI();
                findViewById(R.id.rowIC).setVisibility(isICVisible == 1 ? View.VISIBLE : View.GONE);
                findViewById(R.id.rowFP).setVisibility(isFPVisible == 1 ? View.VISIBLE : View.GONE);
                findViewById(R.id.rowVT).setVisibility(isVTVisible == 1 ? View.VISIBLE : View.GONE);
            }
        }
        else{
            // Any callback that arrives while offline ends the chain here, so later steps never
            // start.
            dlg.dismiss();
            Toast.makeText(getApplicationContext(), "You are offline. Check your internet connectivity.", Toast.LENGTH_LONG).show();
        }
    }
}
