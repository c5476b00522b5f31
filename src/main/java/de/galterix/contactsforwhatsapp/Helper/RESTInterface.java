/*
 * Runs one HTTP POST per execute on a background thread. It sends to the server URL from resources
 * plus a script path, with a form body built from the second parameter, and reads the response
 * body as trimmed text. onPostExecute then passes that text to the delegate on the main thread,
 * together with the tag. On any IOException the text is an empty string.
 */
package de.galterix.contactsforwhatsapp.Helper;

import android.content.Context;
import android.os.AsyncTask;

import de.galterix.contactsforwhatsapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// POSTs a form to a script on the server and hands the answer to the delegate
public class RESTInterface extends AsyncTask<String, Void, String> {
    public interface RESTInterfaceDelegate {
        void dataReceived(String tag, String data);
    }
    
    private final String serverURL;
    private final RESTInterfaceDelegate delegate;
    private final String tag;
    
    public RESTInterface(Context context, RESTInterfaceDelegate delegate, String tag) {
        this.serverURL = context.getString(R.string.server_url);
        this.delegate = delegate;
        this.tag = tag;
    }
    
    // params: the script and the form as name=value pairs joined by commas
    @Override
    protected String doInBackground(String... params) {
        try {
            // Plain concatenation, so the script path is appended directly to server_url.
            HttpURLConnection connection = (HttpURLConnection) new URL(serverURL + params[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream outputStream = connection.getOutputStream();
            // Commas become separators, so "uid=7,to=12" is sent as "uid=7&to=12". Values
            // therefore cannot contain commas, and nothing is URL-encoded here.
            outputStream.write(params[1].replace(',', '&').getBytes("UTF-8"));
            outputStream.close();
            // A non-2xx status makes getInputStream throw an IOException, which ends in the empty
            // answer.
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads in 1 KB chunks until -1 marks the end of the stream.
            for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
                answer.write(buffer, 0, read);
            }
            inputStream.close();
            return answer.toString("UTF-8").trim();
        } catch (IOException e) {
            e.printStackTrace();
            // No answer: the callers treat it as a failure
            return "";
        }
    }
    
    @Override
    protected void onPostExecute(String data) {
        // Runs on the main thread; the tag tells the delegate which request answered.
        delegate.dataReceived(tag, data);
    }
}
