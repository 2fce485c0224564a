/*
 * Sends form-encoded fields by POST and parses the whole reply body as a JSON array. The body is
 * built, written, and read in one call, and every exception, from encoding through the network to
 * JSON parsing, ends in a logged null.
 */
package br.com.ixletia.csapex.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;

public class RequestHelper {

    /**
     * Envia keys[i]=values[i] por POST e devolve a resposta como JSONArray, ou null se falhar.
     */
    public JSONArray getJSONArray(String url, String[] keys, String[] values) {
        try {
            StringBuilder body = new StringBuilder();
            // Keys and values pair by index, and values must be at least as long as keys, or the
            // index exception is caught and null is returned; for example, keys {"a","b"} and
            // values {"1","x y"} give a=1&b=x+y.
            for (int i = 0; i < keys.length; i++) {
                if (i > 0) body.append('&');
                body.append(URLEncoder.encode(keys[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(values[i], "UTF-8"));
            }

            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second limits on connecting and on each read stop a stalled server from blocking
            // the calling thread indefinitely.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            // Enabling output makes HttpURLConnection send a body and switch the default GET to
            // POST.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = con.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // For HTTP error statuses, getInputStream throws, and the catch turns that into null.
            InputStream in = con.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; each chunk is
            // appended whole to the buffer.
            for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
            in.close();
            con.disconnect();
            return new JSONArray(answer.toString("UTF-8"));
        } catch (Exception e) {
            Log.e("RequestHelper", "Falha em " + url + ": " + e);
            return null;
        }
    }
}
