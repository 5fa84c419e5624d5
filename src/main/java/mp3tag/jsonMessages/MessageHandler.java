/*
 * Fetches user messages newer than the stored lastMessageDate and renders them as an HTML
 * fragment. sendGet builds the query from two properties and reads the whole response body. It
 * parses the body as a JSON array of objects with time and message fields and writes each one as a
 * dated block, with separators between blocks. The time of the last array element is stored as the
 * new lastMessageDate, so later calls ask only for messages after it.
 */
package mp3tag.jsonMessages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import mp3tag.AbstractJsonHandler;
import mp3tag.debugHandler.IDebugHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageHandler extends AbstractJsonHandler {
	private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
	private final IDebugHandler debugHandler;
	private final ResourceBundle bundle;
	private final String MESSAGE_URL = "http://www.musicserver.example/mp3tagsfortracks/userMessages/";
	private final String USER_AGENT = "Mozilla/5.0";

	public MessageHandler(IDebugHandler debugHandler, ResourceBundle resources) {
		this.debugHandler = debugHandler;
		this.bundle = resources;
	}

	public String sendGet() throws IOException, ParseException {
		// Spaces in the stored date are replaced by %20 because the value goes into the query
		// string without other encoding.
		String url = MESSAGE_URL + "?lastDate=" + propertyHandler.getProperty("lastMessageDate", "DEFAULT_LAST_MESSAGE_DATE").replaceAll(" ", "%20") + "&lang=" + propertyHandler.getProperty("Language");
		debugHandler.appendTextToDebugger("MessageURL: " + url);
		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        // optional default is GET
        con.setUseCaches(false);
        con.setDefaultUseCaches(false);
        con.setRequestMethod("GET");

        //add request header
        con.setRequestProperty("User-Agent", USER_AGENT);

        // This sends the request. The status code is not inspected; getInputStream throws an
        // IOException for error responses.
        con.getResponseCode();

        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

		// An empty body or an empty array yields null instead of HTML.
		if (response.length() > 0) {
			List<JSONObject> jsonList = stringToJson(response.toString());

			if (jsonList.size() > 0) {
				StringBuilder htmlParam = new StringBuilder();
				// format parses the server's "yyyy-MM-dd HH:mm:ss" times, and df re-renders them
				// as "dd.MM.yyyy HH:mm:ss" for display.
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				for (int i = 0; i < jsonList.size(); i++) {
					JSONObject item = jsonList.get(i);
					Date date = format.parse((String) item.get("time"));
					htmlParam.append("<span style='font-size:9pt;float:right;'><b>")
							.append(df.format(date))
							.append("</b></span><div style='width:100%;background:#e8e8e8;padding:3px;clear:both;float:left;'>")
							.append((String) item.get("message")).append("</div>");

					// Separators go only between entries. The last element instead saves its raw
					// time string as the new lastMessageDate, whatever order the server returned.
					if (i != jsonList.size() - 1) {
						htmlParam.append("<br /><hr /><br />");
					} else {
						propertyHandler.setProperty("lastMessageDate", (String) item.get("time"));
					}
				}
				return htmlParam.toString();
			}
		}

		return null;
	}

	/**
	 * JSONArray throws JSONException when s is not a JSON array, and getJSONObject throws when an
	 * element is not an object.
	 */
	private List<JSONObject> stringToJson(String s) {
		List<JSONObject> list = new ArrayList<>();
		JSONArray jsonArr = new JSONArray(s);
		for (int i = 0; i < jsonArr.length(); i++) {
			JSONObject jsonObj = jsonArr.getJSONObject(i);
			list.add(jsonObj);
		}
		return list;
	}
}
