/*
 * Looks up tags through the Deezer web API. createAlbumList runs a track search and fetches each
 * hit's album for its track count and cover, following Deezer's own "next" URL for paging.
 * findAllSongsOfAnAlbum loads the album, its genre and then every track one by one. This makes one
 * request per track, with a single delayed retry when the API answers with an error.
 */
package mp3tag.tagManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import mp3tag.debugHandler.IDebugHandler;
import mp3tag.items.Album;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tag Function for Deezers Tag service.
 */
public class DeezerTagManager extends AbstractTagManager {
    private static final String DEEZER_API_URL_SEARCH = "http://api.deezer.com/search?q=";
    private static final String DEEZER_API_URL_ALBUMID = "http://api.deezer.com/album/";
    private static final String DEEZER_API_URL_TRACK = "http://api.deezer.com/track/";
    private static final String DEEZER_API_URL_GENRE = "http://api.deezer.com/genre/";
    /**
     * The wait before retrying a track request that returned an error.
     */
    private static final int DEEZER_TIMEOUT_WAITING = 5200; // milliseconds

    /**
     * Create a new DeezerTagManager
     */
    public DeezerTagManager(String artist, String song, final IDebugHandler debugHandler, final ResourceBundle bundle) {
        super(artist, song, debugHandler, bundle);
    }

    @Override
    public List<Mp3TagObject> findAllSongsOfAnAlbum(SongInformationObject songInformationObject) throws IOException {
        final List<Mp3TagObject> allSongsOfTheAlbum = new ArrayList<>();
        JSONObject bigAlbumObj = readJsonFromUrl(DEEZER_API_URL_ALBUMID + songInformationObject.getSongIdentifier());

        JSONObject tracks = bigAlbumObj.getJSONObject("tracks");
        JSONArray tracksItems = tracks.getJSONArray("data");
        // A genre id of -1 skips the genre request, and every track then gets the genre looked up
        // for an empty name.
        int genreId = bigAlbumObj.getInt("genre_id");

        JSONObject genreObj = null;
        if (genreId != -1) {
            genreObj = readJsonFromUrl(DEEZER_API_URL_GENRE + genreId);
        }

        for (int i = 0; i < tracksItems.length(); i++) {
            String currentTrack = tracksItems.getJSONObject(i).getString("title");
            JSONObject artist = tracksItems.getJSONObject(i).getJSONObject("artist");

            JSONObject bigTracksObj = readJsonFromUrl(DEEZER_API_URL_TRACK + tracksItems.getJSONObject(i).getInt("id"));
            // If the API answers with an error object, the code waits 5200 ms and asks once more.
            // If the retry also fails, the missing fields fall back to the defaults below. An
            // interrupt during the wait is only printed, and the error response is kept.
            if (bigTracksObj.has("error")) {
                try {
                    Thread.sleep(DEEZER_TIMEOUT_WAITING);
                    getDebugHandler().appendTextToDebugger("Wait for API 5 seconds - " + bigTracksObj.toString());
                    bigTracksObj = readJsonFromUrl(DEEZER_API_URL_TRACK + tracksItems.getJSONObject(i).getInt("id"));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Missing contributors default to an empty array, so an error response simply yields
            // no featured artists.
            JSONArray contributors = bigTracksObj.optJSONArray("contributors", new JSONArray());
            final List<String> featArtist = new ArrayList<>();
            for (int j = 0; j < contributors.length(); j++) {
                final JSONObject contributor = contributors.getJSONObject(j);
                // Any contributor other than the track's main artist counts as featured. Example:
                // main artist "A" with contributors A, B and C gives "A feat. B, C".
                if (contributor.getInt("id") != artist.getInt("id")) {
                    featArtist.add(contributor.getString("name"));
                }
            }

            // The track number defaults to the 1-based list position when track_position is
            // missing. The album artist comes from the album, the year is the part of release_date
            // before the first "-", and the disc number is left null.
            final Mp3TagObject mp3TagObject = new Mp3TagObject(currentTrack, artist.getString("name") + (featArtist.isEmpty() ? "" : " feat. " + String.join(", ", featArtist)),
                    bigAlbumObj.getString("title"), bigAlbumObj.getString("release_date").split("-")[0],
                    String.valueOf(bigTracksObj.optInt("track_position", i + 1)), Genre.getGenreByName(genreObj != null ? genreObj.getString("name") : ""),
                    bigAlbumObj.getJSONObject("artist").getString("name"), null, null);
            allSongsOfTheAlbum.add(mp3TagObject);
        }

        // A JSON null cover_medium becomes the string "null", which addAlbumImageToTracks skips.
        addAlbumImageToTracks(allSongsOfTheAlbum, String.valueOf(bigAlbumObj.get("cover_medium")));
        return allSongsOfTheAlbum;
    }

    @Override
    public AlbumListObject createAlbumList(final String nextUrl, final int offset) throws IOException {
        ArrayList<Album> albs = new ArrayList<>();

        String searchUrl = nextUrl;
        if (searchUrl == null) {
            searchUrl = DEEZER_API_URL_SEARCH + URLEncoder.encode(getArtist(), "UTF-8") + "+" +
                    URLEncoder.encode(getSong(), "UTF-8") + "&limit=" + DEFAULT_ALBUM_LOAD_LIMIT;
        }

        // A given nextUrl is used exactly as Deezer returned it; offset is not put into the URL
        // and is only stored in the result.
        JSONObject obj = readJsonFromUrl(searchUrl);
        JSONArray tracksJSONArray = obj.getJSONArray("data");

        for (int j = 0; j < tracksJSONArray.length(); j++) {
            JSONObject artistObj = tracksJSONArray.getJSONObject(j).getJSONObject("artist");
            JSONObject albumObj = tracksJSONArray.getJSONObject(j).getJSONObject("album");

            // Every search hit costs one more album request, to get the track count and cover that
            // the search result lacks.
            JSONObject bigAlbumObj = readJsonFromUrl(DEEZER_API_URL_ALBUMID + albumObj.getInt("id"));

            if (bigAlbumObj.has("error")) {
                // The first album request that returns an error stops the loop, and the page holds
                // only the albums gathered before it.
                break;
            }

            Album alb = new Album(artistObj.getString("name"), albumObj.getString("title"), bigAlbumObj.getInt("nb_tracks"), String.valueOf(bigAlbumObj.get("cover_medium")),
                    String.valueOf(albumObj.getInt("id")));

            albs.add(alb);
        }

        // total is Deezer's overall match count. The next URL is null on the last page, when the
        // response has no "next" field.
        return new AlbumListObject(albs, obj.getInt("total"), offset, obj.has("next") ? obj.getString("next") : null);
    }
}
