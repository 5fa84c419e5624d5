package mp3tag.connectionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Sends JSON data to a web service with a POST request.
 */
public class PostHandler {
    private final String url;

    /**
     * @param url address that receives the data
     */
    public PostHandler(final String url) {
        this.url = url;
    }

    /**
     * Posts the object as JSON to the url.
     *
     * @param params the data to send
     * @throws IOException if the service cannot be reached or answers with an error
     */
    public void sendPost(final JSONObject params) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setDoOutput(true);

        try (OutputStream out = connection.getOutputStream()) {
            out.write(params.toString().getBytes(StandardCharsets.UTF_8));
        }

        final int responseCode = connection.getResponseCode();
        if (responseCode >= 400) {
            throw new IOException("POST to " + url + " answered " + responseCode);
        }
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
    }
}
