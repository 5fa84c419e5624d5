/*
 * Fetches a URL over HTTP and parses the response body as a JSON object, a JSON array, or XML
 * converted to JSON. Each of the three protected readers delegates to makeHTTPRequest, which logs
 * the URL to the debug handler, sets each supplied header on the connection and reads the whole
 * body into one string before any parsing happens.
 */
package mp3tag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import mp3tag.items.HeaderParameter;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public abstract class AbstractJsonHandler {


    protected JSONObject readXMLFromUrl(String url, HeaderParameter... headerParameters) throws IOException, JSONException {

        StringBuilder response = makeHTTPRequest(url, headerParameters);

        // Passing true keeps element and attribute values as strings instead of letting org.json
        // turn them into numbers or booleans.
        return XML.toJSONObject(response.toString(), true);
    }

    @NotNull
    private StringBuilder makeHTTPRequest(String url, HeaderParameter[] headerParameters) throws IOException {
        Controller.debugHandler.appendTextToDebugger("Read JSON from " + url);

        URL urlObject = new URL(url);

        HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();

        // A varargs call with no headers gives an empty array, but an explicit null reaches here,
        // so it is guarded.
        if (headerParameters != null) {
            for (HeaderParameter headerParameter : headerParameters) {
                urlConnection.setRequestProperty(headerParameter.getKey(), headerParameter.getValue());
            }
        }

        // For HttpURLConnection, an error status makes getInputStream throw an IOException, so no
        // body is parsed in that case; bytes are decoded with the platform default charset.
        BufferedReader in = new BufferedReader(
                new InputStreamReader(urlConnection.getInputStream()));

        String inputLine;
        StringBuilder response = new StringBuilder();

        // readLine drops the line terminators and each line gets "\n" appended, so "a\r\nb"
        // becomes "a\nb\n".
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine).append("\n");
        }

        in.close();
        return response;
    }

    protected JSONObject readJsonFromUrl(String url, HeaderParameter... headerParameters) throws IOException, JSONException {

        StringBuilder response = makeHTTPRequest(url, headerParameters);

        return new JSONObject(response.toString());
    }

    protected JSONArray readJsonArrayFromUrl(String url, HeaderParameter... headerParameters) throws IOException, JSONException {

        StringBuilder response = makeHTTPRequest(url, headerParameters);

        // The text is empty only when the body had no lines at all; this returns an empty array
        // rather than letting the JSONArray constructor fail on empty input.
        if (response.toString().isEmpty()) {
            return new JSONArray();
        }

        return new JSONArray(response.toString());
    }

    private String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

}
