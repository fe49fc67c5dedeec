/*
 * Fetches one type's evaluation assignments in the background, using a POST to MyApplication.url
 * plus the query in params[0]. It then hands the raw response, which may be null, to the delegate
 * under "EvalAssignment".
 */
package evaluation.numerotec.com.evaluation;

import android.content.SharedPreferences;
import android.os.AsyncTask;

public class EvalAssignmentAsyncTask extends AsyncTask<String, String, String> {
    SharedPreferences.Editor editor;
    SharedPreferences pref;
    private TaskDelegate delegate;
    private String absType;

    EvalAssignmentAsyncTask(SharedPreferences preference, TaskDelegate result){
        pref = preference;
        editor = pref.edit();
        delegate = result;
    }

    @Override
    protected String doInBackground(String... params) {
        // params[1] is the type that gets passed back, so DashboardActivity.taskResult can tell
        // which assignment step finished.
        absType = params[1];
        return new ServiceHandler().makeServiceCall(MyApplication.url + params[0], ServiceHandler.POST);
    }

    @Override
    protected void onPostExecute(String result) {
        delegate.taskResult("EvalAssignment", result, absType);
    }
}
