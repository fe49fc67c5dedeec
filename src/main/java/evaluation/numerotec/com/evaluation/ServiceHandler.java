/*
 * Sends an HTTP POST with Apache DefaultHttpClient and returns the whole response body as text, or
 * null if the call fails. Each call also sets MyApplication.isOnline, true after a successful read
 * and false on any exception. The two-argument overload sends no body.
 */
package evaluation.numerotec.com.evaluation;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

public class ServiceHandler {

    static String response = null;
    public final static int GET = 1;
    public final static int POST = 2;

    public String makeServiceCall(String url, int method) {
        return this.makeServiceCall(url, method, null);
    }

    /*
     * Making service call (always sent as a POST)
     * @url - url to make request
     * @method - http request method
     * @json - request body, may be null
     */
    public String makeServiceCall(String url, int method,
                                  String json) {

        DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
        HttpPost httppost = new HttpPost(url);
        // A body is attached only for non-null json; if the encoding is rejected, the request goes
        // out without one.
        if(json!=null){

            try {
                httppost.setEntity(new StringEntity(json, "application/json", "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }

        }
        httppost.setHeader("Content-type", "application/json");

        InputStream inputStream = null;
        // Stays null on any failure, so callers must handle a null result.
        String result = null;
        try {

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();

            inputStream = entity.getContent();

            // The response is decoded as UTF-8 through an 8-character buffer.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder theStringBuilder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                // Each line gets "\n", so "a\r\nb" comes back as "a\nb\n".
                theStringBuilder.append(line + "\n");
            }
            result = theStringBuilder.toString();
            MyApplication.isOnline = true;
        }
        catch(UnknownHostException ex) {
            Log.i("LOG", "Offline");
            MyApplication.isOnline = false;
        }
        catch (Exception e) {
            e.printStackTrace();
            MyApplication.isOnline = false;
        }finally{
            // Close errors are ignored so they cannot replace the result.
            try{if(inputStream != null)inputStream.close();  } catch(Exception squish){}
        }

        return result;
    }
}
