/*
 * Signs a user in against the remote service, then runs a fixed chain of sync requests before
 * opening the dashboard. The sign-in button reads both fields, checks connectivity and starts an
 * AuthAsyncTask; each task reports back through taskResult, which picks the next request from the
 * completed action name and abstract type. proceedToNextActivity copies the session from the
 * "MyPref" preferences into MyApplication's static fields. It runs in onCreate, in onResume and at
 * the end of the chain, so a stored email skips this screen. The shared wait dialog in dlg stays
 * up across the whole chain and is dismissed at its end or when it stops.
 */
package evaluation.numerotec.com.evaluation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends ActionBarActivity implements TaskDelegate {

    private String email, password;
    String url = "";
    Button btnSignIn;
    EditText txtEmail, txtPassword;
    User user = new User();
    AlertDialog.Builder builder;
    AlertDialog dlg;
    Database db;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = pref.edit();
        // The session check runs before the database and views are set up; finish() does not
        // return early, so the rest of onCreate still runs even when the dashboard has just been
        // started.
        proceedToNextActivity();

        db = new Database(getApplicationContext());
        DatabaseManager.initializeInstance(db);
        builder = new AlertDialog.Builder(this);

        btnSignIn = (Button) findViewById(R.id.btnSignIn);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtPassword = (EditText) findViewById(R.id.txtPassword);

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email = txtEmail.getText().toString();
                password = txtPassword.getText().toString();
                // isOnline() also records the result in MyApplication.isOnline, which taskResult
                // reads later.
                if(isOnline()) authenticate();
                else Toast.makeText(getApplicationContext(), "You are offline", Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checking on resume moves straight to the dashboard once a session email is in the
        // preferences.
        proceedToNextActivity();
    }

    // Restores the stored session and opens the dashboard in place of this screen when a user is
    // already logged in
    private void proceedToNextActivity() {
        // The empty-string default makes a missing key count as logged out; the email alone
        // decides whether a session exists.
        if(!pref.getString("email", "").isEmpty()) {
            try {
                MyApplication.UserId = pref.getInt("UserId", 0);
                MyApplication.Name = pref.getString("Name", null);
                MyApplication.email = pref.getString("email", null);
                MyApplication.IsEvaluator = pref.getInt("IsEvaluator", 0);
                // If parsing or any other step here throws, the exception is printed and the
                // dashboard is not opened, so the user stays on this screen.
                MyApplication.lastDateIC = new Helper().stringToDate(pref.getString("lastDateIC", null), "yyyy-MM-dd HH:mm:ss");
                MyApplication.canEvaluateIC = pref.getInt("canEvaluateIC", 0);
                MyApplication.lastDateFP = new Helper().stringToDate(pref.getString("lastDateFP", null), "yyyy-MM-dd HH:mm:ss");
                MyApplication.canEvaluateFP = pref.getInt("canEvaluateFP", 0);
                MyApplication.lastDateVT = new Helper().stringToDate(pref.getString("lastDateVT", null), "yyyy-MM-dd HH:mm:ss");
                MyApplication.canEvaluateVT = pref.getInt("canEvaluateVT", 0);

                Intent nextActivity = new Intent(getApplicationContext(), DashboardActivity.class);
                startActivity(nextActivity);
                // Finishing removes this screen from the back stack, so Back from the dashboard
                // does not return here.
                finish();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void authenticate() {
        // Trimmed values are tested, so whitespace-only input counts as empty.
        if(!email.trim().isEmpty() && !password.trim().isEmpty()) {
            builder.setMessage("Please wait...");
            builder.setCancelable(false);
            // Kept in the field so taskResult can dismiss it when the chain ends or stops.
            dlg = builder.create();
            dlg.show();
            String urlPara = "call=GetUser&" + "email=" + Uri.encode(email.trim()) + "&pwd=" + Uri.encode(password.trim());
            new AuthAsyncTask(pref, this).execute(urlPara);
        }
        else {
            // These locals shadow the builder and dlg fields, so the shared wait dialog is left
            // untouched.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please enter your credentials");
            builder.setCancelable(true);
            final AlertDialog dlg = builder.create();
            dlg.show();
            // The prompt dismisses itself after 2000 ms, and cancelling the timer ends its thread
            // after that single run.
            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                public void run() {
                    dlg.dismiss();
                    t.cancel();
                }
            }, 2000);
        }

    }

    // Chains the sync steps: auth, evaluation date, assignments (IC, FP, VT), then marks (IC, FP, VT)
    @Override
    public void taskResult(String completedAction, String json, String absType) {
        // ServiceHandler resets this flag after every request, so a failed request stops the chain
        // here with the offline message.
        if(MyApplication.isOnline){
            // The null check comes before the unboxing comparison; only users with IsEvaluator
            // equal to 1 and a non-empty email continue.
            if(MyApplication.IsEvaluator != null && MyApplication.IsEvaluator == 1 && !MyApplication.email.isEmpty()) {
                if(completedAction.equals("Auth")) {
                    // For UserId 42 this gives "call=CheckEvalDate&UserId=42".
                    String urlPara = "call=CheckEvalDate&" + "UserId=" + MyApplication.UserId.toString();
                    new EvalDateAsyncTask(pref, this).execute(urlPara);
                }
                else if(completedAction.equals("EvalDate")) {
                    String urlPara = "call=GetAbstractforEvaluation&" + "AbsType=IC&" + "UserId=" + MyApplication.UserId.toString();
                    // The second argument is returned as absType, which tells the next callback
                    // which stage finished.
                    new EvalAssignmentAsyncTask(pref, this).execute(urlPara, "IC");
                }
                else if(completedAction.equals("EvalAssignment") && absType.equals("IC")) {
                    // Each type's assignments are stored before the next type is requested, fixing
                    // the order IC, FP, VT. An action and type pair that matches no branch starts
                    // nothing.
                    db.parseEvaluationAssignment(json, absType);
                    String urlPara = "call=GetAbstractforEvaluation&" + "AbsType=FP&" + "UserId=" + MyApplication.UserId.toString();
                    new EvalAssignmentAsyncTask(pref, this).execute(urlPara, "FP");
                }
                else if(completedAction.equals("EvalAssignment") && absType.equals("FP")) {
                    db.parseEvaluationAssignment(json, absType);
                    String urlPara = "call=GetAbstractforEvaluation&" + "AbsType=VT&" + "UserId=" + MyApplication.UserId.toString();
                    new EvalAssignmentAsyncTask(pref, this).execute(urlPara, "VT");
                }
                else if(completedAction.equals("EvalAssignment") && absType.equals("VT")) {
                    db.parseEvaluationAssignment(json, absType);
                    String urlPara = "call=SyncICMarks&" + "UserId=" + MyApplication.UserId.toString();
                    // The mark requests pass null as a third argument.
                    new EvalMarkAsyncTask(pref, this).execute(urlPara, "IC", null);
                }
                else if(completedAction.equals("EvalMarks") && absType.equals("IC")) {
                    db.updateMarksFromRemote(json, absType);
                    String urlPara = "call=SyncFPMarks&" + "UserId=" + MyApplication.UserId.toString();
                    new EvalMarkAsyncTask(pref, this).execute(urlPara, "FP", null);
                }
                else if(completedAction.equals("EvalMarks") && absType.equals("FP")) {
                    db.updateMarksFromRemote(json, absType);
                    String urlPara = "call=SyncVTMarks&" + "UserId=" + MyApplication.UserId.toString();
                    new EvalMarkAsyncTask(pref, this).execute(urlPara, "VT", null);
                }
                else if(completedAction.equals("EvalMarks") && absType.equals("VT")) {
                    db.updateMarksFromRemote(json, absType);
                    dlg.dismiss();
                    // The last step closes the wait dialog; the dashboard opens only if the
                    // preferences now hold an email.
                    proceedToNextActivity();
                }
            } else {
                dlg.dismiss();
                Toast.makeText(getApplicationContext(), "Sorry! you are not an evaluator", Toast.LENGTH_LONG).show();
            }
        }
        else {
            dlg.dismiss();
            Toast.makeText(getApplicationContext(), "You are offline. Check your internet connectivity.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a boxed Boolean and also writes the static flag, so later checks see the same
     * answer.
     */
    private Boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            MyApplication.isOnline = true;
            return true;
        }
        MyApplication.isOnline = false;
        return false;
    }

}
