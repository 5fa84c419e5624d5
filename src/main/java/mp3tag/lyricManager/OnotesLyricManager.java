/*
 * Lyric source backed by the project's lyrics server. findSongs queries by artist and song, and
 * loadLyric fetches by id. Both send the machine's MAC address as the user parameter. Each
 * result's checksum is computed locally as a SHA-512 hex of "artist song" rather than read from
 * the response, and loadLyric sends it as the hash.
 */
package mp3tag.lyricManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import mp3tag.userAnalyzer.AbstractMacAnalyzer;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnotesLyricManager extends AbstractLyricManager {
    private static final String API_URL = "http://www.musicserver.example/mp3tagsfortracks/lyricsHandler/lyricGet.php";
    private static final String SEARCH_LYRIC = "?searchArtistSong&artist=%s&song=%s&user=%s";
    private static final String GET_LYRIC = "?getLyric&id=%s&hash=%s&user=%s";

    public OnotesLyricManager(ResourceBundle bundle) {
        super(bundle);
    }

    @Override
    public List<LyricResult> findSongs(String artist, String song) throws IOException, NoSuchAlgorithmException {
        String url = API_URL +
                String.format(SEARCH_LYRIC,
                        URLEncoder.encode(artist, "UTF-8"),
                        URLEncoder.encode(song, "UTF-8"),
                        URLEncoder.encode(AbstractMacAnalyzer.getMacAddress(), "UTF-8"));

        List<LyricResult> lyricResults = new ArrayList<>();
        JSONArray allSongs = readJsonArrayFromUrl(url);

        for (int i = 0; i < allSongs.length(); i++) {
            // Each element must be an object with artist, song and id keys. A missing key makes
            // getString throw JSONException and abort the whole search.
            JSONObject songObject = allSongs.optJSONObject(i);

            lyricResults.add(
                    new LyricResult(
                            songObject.getString("artist"),
                            songObject.getString("song"),
                            songObject.getString("id"),
                            SHA512(songObject.getString("artist") + " " + songObject.getString("song")),
                            this)
            );
        }

        return lyricResults;
    }

    @Override
    public String loadLyric(LyricResult lyricResult) throws IOException {
        // The hex checksum needs no URL encoding. Only the user value is encoded here.
        String url = API_URL + String.format(GET_LYRIC, lyricResult.getLyricId(), lyricResult.getLyricChecksum(), URLEncoder.encode(AbstractMacAnalyzer.getMacAddress(), "UTF-8"));

        JSONArray lyricObject = readJsonArrayFromUrl(url);
        // Only the lyric of the first array element is used, and an empty array throws
        // JSONException.
        return lyricObject.getJSONObject(0).getString("lyric");
    }

    private static String SHA512(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        md.update(text.getBytes(StandardCharsets.UTF_8));

        byte byteData[] = md.digest();
        StringBuilder hashCodeBuffer = new StringBuilder();
        for (byte aByteData : byteData) {
            // Adding 0x100 forces three hex digits, and dropping the first keeps two with any
            // leading zero. Byte 0x0a becomes "10a", then "0a". The 64 digest bytes give 128
            // characters.
            hashCodeBuffer.append(Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));
        }

        return hashCodeBuffer.toString();
    }
}
