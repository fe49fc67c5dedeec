/*
 * Sends a login-style request in the background and, on a response that carries a non-empty email,
 * copies UserId, Name, email and IsEvaluator into MyApplication's static fields. It also persists
 * them to the given preferences. The outcome is always handed back through TaskDelegate.taskResult
 * with action "Auth" and null data, so the caller has to read MyApplication to tell success from
 * failure.
 */
package evaluation.numerotec.com.evaluation;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONObject;

public class AuthAsyncTask extends AsyncTask<String, String, String> {
    SharedPreferences.Editor editor;
    SharedPreferences pref;
    private TaskDelegate delegate;

    AuthAsyncTask(SharedPreferences preference, TaskDelegate result){
        pref = preference;
        editor = pref.edit();
        delegate = result;
    }

    /**
     * params[0] is the query text appended to MyApplication.url. The result is null or the
     * response body, as returned by ServiceHandler.
     */
    @Override
    protected String doInBackground(String... params) {
        // Making a request to url and getting response
        return new ServiceHandler().makeServiceCall(MyApplication.url + params[0], ServiceHandler.POST);
    }

    @Override
    protected void onPostExecute(String result) {
        // The finally block reports "Auth" even after a parse error returns early. A null response,
        // a failed request, is reported too.
        if (result != null) {
            try {
                JSONObject json = new JSONObject(result);
                // getString throws when "email" is absent. The catch then ends parsing, leaving
                // MyApplication unchanged.
                if(json.getString("email")!=null && !json.getString("email").isEmpty()){
                    MyApplication.UserId = json.getInt("UserId");
                    MyApplication.Name = json.getString("Name");
                    MyApplication.email = json.getString("email");
                    MyApplication.IsEvaluator = json.getInt("IsEvaluator");

                    // Saving to preferences lets the values outlive the process. commit writes
                    // synchronously on the UI thread.
                    editor.putInt("UserId", MyApplication.UserId);
                    editor.putString("Name", MyApplication.Name);
                    editor.putString("email", MyApplication.email);
                    editor.putInt("IsEvaluator", MyApplication.IsEvaluator);
                    editor.commit();
                }
            } catch (Exception e) {
                return;
            }
            finally {
                delegate.taskResult("Auth", null, null);
            }
        }
        else delegate.taskResult("Auth", null, null);
    }
}
