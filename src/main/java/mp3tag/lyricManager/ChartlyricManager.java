/*
 * Lyric source backed by the ChartLyrics web API. findSongs calls SearchLyric and maps the XML,
 * read as JSON through readXMLFromUrl, into LyricResult entries. loadLyric calls GetLyric with the
 * id and checksum those entries carry.
 */
package mp3tag.lyricManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartlyricManager extends AbstractLyricManager {
    private static final String API_URL = "http://api.chartlyrics.com/apiv1.asmx";
    private static final String SEARCH_LYRIC = "/SearchLyric?artist=%s&song=%s";
    private static final String GET_LYRIC = "/GetLyric?lyricId=%s&lyricCheckSum=%s";

    public ChartlyricManager(ResourceBundle bundle) {
        super(bundle);
    }

    @Override
    public List<LyricResult> findSongs(String artist, String song) throws IOException {
        // The artist is capped at 70 characters and the song at 120 before URL encoding, so a
        // 100-character artist sends only its first 70.
        String artistShort = artist.substring(0, artist.length() > 70 ? 70 : artist.length());
        String songShort = song.substring(0, song.length() > 120 ? 120 : song.length());

        String url = API_URL + String.format(SEARCH_LYRIC,
                URLEncoder.encode(artistShort, "UTF-8"),
                URLEncoder.encode(songShort, "UTF-8"));

        List<LyricResult> lyricResults = new ArrayList<>();
        JSONObject allSongs = readXMLFromUrl(url);
        JSONObject searchResult = allSongs.getJSONObject("ArrayOfSearchLyricResult");
        Object obj = searchResult.get("SearchLyricResult");
        // A single hit arrives as an object rather than an array. It is wrapped in a one-element
        // array so it goes through the same loop. An object without Artist reaches the null return
        // below.
        if (obj instanceof JSONObject && ((JSONObject) obj).has("Artist")) {
            obj = new JSONArray().put(obj);
        }

        if (obj instanceof JSONArray) {
            JSONArray songs = (JSONArray) obj;
            for (int i = 0; i < songs.length(); i++) {
                JSONObject songObject = songs.optJSONObject(i);
                // Array entries without an Artist key are skipped.
                if (songObject.has("Artist")) {
                    lyricResults.add(
                            new LyricResult(
                                    songObject.getString("Artist"),
                                    songObject.getString("Song"),
                                    songObject.getString(songObject.getString("LyricId").equals("0") ? "TrackId" : "LyricId"),
                                    songObject.getString(songObject.has("TrackChecksum") ? "TrackChecksum" : "LyricChecksum"),
                                    this)
                    );
                }
            }
        } else {
            // This returns null, not an empty list, so callers must check for it before calling
            // createChooseWindow.
            return null;
        }

        return lyricResults;
    }

    @Override
    public String loadLyric(LyricResult lyricResult) throws IOException {
        String url = API_URL + String.format(GET_LYRIC, lyricResult.getLyricId(), lyricResult.getLyricChecksum());

        JSONObject lyricObject = readXMLFromUrl(url);
        return lyricObject.getJSONObject("GetLyricResult").getString("Lyric");
    }
}
