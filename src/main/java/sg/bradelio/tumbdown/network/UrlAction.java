package sg.bradelio.tumbdown.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests whose answer is returned as text. Blocking, so callers run it off the main
 * thread.
 */
public class UrlAction {

    public String downloadGetUrl(String url) {
        return download(url);
    }

    /**
     * The Vimeo player config is fetched the same way; the caller reads it as JSON.
     */
    public String downloadVimeoGetUrl(String url) {
        return download(url);
    }

    private String download(String urlString) {
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it also ends in "".
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod("GET");

            // An error status still carries a body (the API's meta.status), so it is read from
            // the error stream instead of being dropped.
            InputStream stream;
            // getResponseCode sends the request. For 400 and above, getInputStream would throw, so
            // the error stream is used instead.
            if (connection.getResponseCode() >= 400) {
                stream = connection.getErrorStream();
            } else {
                stream = connection.getInputStream();
            }
            // getErrorStream gives null when the error has no body; that case returns "", like no
            // answer.
            if (stream == null) {
                return "";
            }

            StringBuilder builder = new StringBuilder();
            // The body is always decoded as UTF-8, whatever charset the server names.
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
            }
            reader.close();

            return builder.toString();
        } catch (IOException e) {
            // No answer at all reads as "", which the callers treat as a failure.
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                // This runs on every path, including both early returns of "".
                connection.disconnect();
            }
        }
    }
}
