/*
 * Encodes the params as one URL-encoded form, sends it as the body of a connection opened with the
 * given method, buffers the whole reply in memory and parses it as a single JSONObject. I/O and
 * parse failures end in the catch, are logged through DLog and return null, so callers test the
 * result for null instead of catching anything.
 */
package com.pelvizo.libs.pos2;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Blocking HTTP request whose reply is a JSON object. The params travel as form fields in the
 * body; null is returned when there is no usable reply.
 */
public class JSONParser {

    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        try {
            StringBuilder form = new StringBuilder();
            // Pairs are joined as name=value with '&' only between them, and an empty list gives
            // an empty body; for example [(a,"1 2"),(b,"x")] becomes a=1+2&b=x.
            for (NameValuePair pair : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            // Opening and reading block on the network, and Android refuses network I/O on the
            // main thread, so call this from a background thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Output has to be enabled before getOutputStream; the body is written even when it is
            // empty.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // For an HTTP error status getInputStream throws IOException, which ends in the catch
            // and returns null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The reply has to be a JSON object; an array or plain text raises JSONException.
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            DLog.e("JSONParser", e.toString());
            return null;
        }
    }
}
