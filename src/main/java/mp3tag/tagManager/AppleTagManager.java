/*
 * Looks up tags through the iTunes search and lookup web APIs. createAlbumList searches by artist
 * plus song and pages with an explicit offset parameter. findAllSongsOfAnAlbum then loads the
 * track list for a chosen album id and turns every track entry into a tag object carrying the
 * album's artwork.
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
 * Tag Function for Apples Tag service.
 */
public class AppleTagManager extends AbstractTagManager {

    private static final String APPLE_API_URL_ALBUM = "https://itunes.apple.com/lookup?entity=song&id=";
    private static final String APPLE_API_URL_SEARCH = "https://itunes.apple.com/search?term=";


    /**
     * Create a new AppleTagManager
     */
    public AppleTagManager(String artist, String song, final IDebugHandler debugHandler, final ResourceBundle bundle) {
        super(artist, song, debugHandler, bundle);
    }

    @Override
    public List<Mp3TagObject> findAllSongsOfAnAlbum(SongInformationObject songInformationObject) throws IOException {
        final List<Mp3TagObject> allSongsOfTheAlbum = new ArrayList<>();
        // The song identifier is sent as the lookup id along with entity=song, so the response
        // lists the collection's tracks.
        JSONObject obj = readJsonFromUrl(APPLE_API_URL_ALBUM + songInformationObject.getSongIdentifier());

        JSONArray tracksItems = obj.getJSONArray("results");

        String albumImage = null;
        for (int i = 0; i < tracksItems.length(); i++) {
            // Entries whose wrapperType is "track" become tag objects. Any other entry's
            // artworkUrl100 is kept as the cover, and if several appear, the last one wins.
            if (tracksItems.getJSONObject(i).getString("wrapperType").equals("track")) {
                JSONObject trackObject = tracksItems.getJSONObject(i);

                // The year is the text before the first "-" of releaseDate, so
                // "2015-06-01T07:00:00Z" gives "2015". The track artist is also used as the album
                // artist.
                final Mp3TagObject mp3TagObject = new Mp3TagObject(trackObject.getString("trackName"), trackObject.getString("artistName"),
                        trackObject.getString("collectionName"), trackObject.getString("releaseDate").split("-")[0],
                        String.valueOf(trackObject.getInt("trackNumber")), Genre.getGenreByName(trackObject.getString("primaryGenreName")),
                        trackObject.getString("artistName"), null, String.valueOf(trackObject.getInt("discNumber")));

                allSongsOfTheAlbum.add(mp3TagObject);
            } else {
                albumImage = tracksItems.getJSONObject(i).getString("artworkUrl100");
            }
        }

        addAlbumImageToTracks(allSongsOfTheAlbum, albumImage);
        return allSongsOfTheAlbum;
    }

    @Override
    public AlbumListObject createAlbumList(final String nextUrl, final int offset) throws IOException {
        ArrayList<Album> albs = new ArrayList<>();

        String searchUrl = nextUrl;
        if (searchUrl == null) {
            searchUrl = APPLE_API_URL_SEARCH + URLEncoder.encode(getArtist(), "UTF-8") + "+" +
                    URLEncoder.encode(getSong(), "UTF-8") + "&limit=" + DEFAULT_ALBUM_LOAD_LIMIT;
        }

        // Removes any offset parameter already in the URL before the new one is appended. Example:
        // "...&limit=3&offset=3" with offset 6 becomes "...&limit=3&offset=6".
        searchUrl = searchUrl.replaceAll("(&|\\?)offset=(\\d)+", "");

        searchUrl += "&offset=" + offset;

        JSONObject obj = readJsonFromUrl(searchUrl);
        JSONArray tracksJSONArray = obj.getJSONArray("results");

        // resultCount counts only the entries in this page, not all matches.
        int numberResults = obj.getInt("resultCount");
        for (int j = 0; j < tracksJSONArray.length(); j++) {
            String albumName = tracksJSONArray.getJSONObject(j).getString("collectionName");
            String artistName = tracksJSONArray.getJSONObject(j).getString("artistName");
            int trackNumber = tracksJSONArray.getJSONObject(j).getInt("trackNumber");
            String albumImageUrl = tracksJSONArray.getJSONObject(j).getString("artworkUrl100");
            int id = tracksJSONArray.getJSONObject(j).getInt("collectionId");

            Album alb = new Album(artistName, albumName, trackNumber, albumImageUrl, String.valueOf(id));

            albs.add(alb);
        }

        // A full page suggests more results, so the total is pushed past what has been loaded so
        // far. With 3 results and offset 0 the total is 6, and with offset 3 it is 9. A shorter
        // page, such as 2 results, reports just 2.
        if (numberResults >= DEFAULT_ALBUM_LOAD_LIMIT) {
            numberResults += DEFAULT_ALBUM_LOAD_LIMIT + offset;
        }

        // The URL stored as next already holds the current offset; the following call strips it
        // and sets a new one.
        return new AlbumListObject(albs, numberResults, offset, searchUrl);
    }
}
