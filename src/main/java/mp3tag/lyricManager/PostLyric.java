/*
 * Posts a user-supplied lyric to the lyrics handler as one JSON object through PostHandler, with
 * artist, song and the machine's MAC address as user. Any failure propagates to the caller.
 */
package mp3tag.lyricManager;

import mp3tag.connectionHandler.PostHandler;
import mp3tag.userAnalyzer.AbstractMacAnalyzer;

import org.json.JSONObject;

public class PostLyric extends AbstractMacAnalyzer {
    public static void sendLyricData(String artist, String song, String lyric) throws Exception {
        JSONObject params = new JSONObject();
        params.put("user", getMacAddress());
        params.put("lyric", lyric);
        params.put("artist", artist);
        params.put("song", song);

        PostHandler postHandler = new PostHandler("http://www.musicserver.example/mp3tagsfortracks/lyricsHandler/");
        postHandler.sendPost(params);
    }
}
