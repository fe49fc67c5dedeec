/*
 * Fetches evaluation period data from the server in the background, then on the UI thread copies
 * it into shared preferences and into static fields of MyApplication. doInBackground posts to
 * MyApplication.url plus the path in params[0]. onPostExecute parses the reply as a JSON array
 * whose entries carry Type, lastDate and IsOpen, and records the values for the types IC, FP and
 * VT. Whatever happens during parsing, the raw reply, which may be null, is handed to the delegate
 * under the tag "EvalDate".
 */
package evaluation.numerotec.com.evaluation;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvalDateAsyncTask extends AsyncTask<String, String, String> {
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    private TaskDelegate delegate;

    EvalDateAsyncTask(SharedPreferences preference, TaskDelegate result){
        pref = preference;
        editor = pref.edit();
        delegate = result;
    }

    @Override
    protected String doInBackground(String... params) {
        // A null return is allowed and is handled in onPostExecute.
        return new ServiceHandler().makeServiceCall(MyApplication.url+params[0], ServiceHandler.POST);
    }

    @Override
    protected void onPostExecute(String result){
        if(result != null) {
            try {
                JSONArray json = new JSONArray(result);
                // A fresh editor is taken here so that every put in the loop is written by the
                // single commit below.
                editor = pref.edit();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject e = json.getJSONObject(i);
                    String type = e.getString("Type");
                    // Entries with any other Type are skipped without error.
                    if (type.equals("IC")) {
                        // Replacing T with a space turns a value shaped like yyyy-MM-ddTHH:mm:ss
                        // into the yyyy-MM-dd HH:mm:ss pattern that the parse below expects. The
                        // same reshaped string is what gets stored in preferences.
                        editor.putString("lastDateIC", e.getString("lastDate").replace("T", " "));
                        editor.putInt("canEvaluateIC", e.getInt("IsOpen"));
                        MyApplication.lastDateIC = new Helper().stringToDate(e.getString("lastDate").replace("T", " "), "yyyy-MM-dd HH:mm:ss");
                        MyApplication.canEvaluateIC = e.getInt("IsOpen");
                    } else if (type.equals("FP")) {
                        editor.putString("lastDateFP", e.getString("lastDate").replace("T", " "));
                        editor.putInt("canEvaluateFP", e.getInt("IsOpen"));
                        MyApplication.lastDateFP = new Helper().stringToDate(e.getString("lastDate").replace("T", " "), "yyyy-MM-dd HH:mm:ss");
                        MyApplication.canEvaluateFP = e.getInt("IsOpen");
                    } else if (type.equals("VT")) {
                        editor.putString("lastDateVT", e.getString("lastDate").replace("T", " "));
                        editor.putInt("canEvaluateVT", e.getInt("IsOpen"));
                        MyApplication.lastDateVT = new Helper().stringToDate(e.getString("lastDate").replace("T", " "), "yyyy-MM-dd HH:mm:ss");
                        MyApplication.canEvaluateVT = e.getInt("IsOpen");
                    }
                }

                // Runs only if every entry parsed. An exception earlier leaves preferences
                // unchanged, but static fields already set for earlier entries keep their new
                // values.
                editor.commit();
            } catch (Exception e) {
                //Do nothing
            }
        }
        delegate.taskResult("EvalDate", result, null);
    }
}
