/*
 * Posts the body in params[2] to MyApplication.url plus the path in params[0] on a background
 * thread. It then hands the reply, which may be null, to the delegate under the tag "EvalMarks",
 * together with the abstract type given in params[1].
 */
package evaluation.numerotec.com.evaluation;

import android.content.SharedPreferences;
import android.os.AsyncTask;

public class EvalMarkAsyncTask extends AsyncTask<String, String, String> {
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    private TaskDelegate delegate;
    private String absType;

    EvalMarkAsyncTask(SharedPreferences preference, TaskDelegate result) {
        pref = preference;
        editor = pref.edit();
        delegate = result;
    }

    @Override
    protected String doInBackground(String... params) {
        absType = params[1];
        return new ServiceHandler().makeServiceCall(MyApplication.url +params[0], ServiceHandler.POST, params[2]);
    }

    @Override
    protected void onPostExecute(String result) {
        delegate.taskResult("EvalMarks", result, absType);
    }
}
