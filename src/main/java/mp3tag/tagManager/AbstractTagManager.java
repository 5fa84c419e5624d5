/*
 * Shared base for online tag lookups: each subclass builds a paged list of candidate albums for
 * the stored artist and song, and loads every track of a chosen album. searchMatchingMp3Objects
 * narrows that track list to titles close to the song. addAlbumImageToTracks gives all tracks one
 * downloaded cover. Artist, song, bundle and debug handler are fixed when the manager is created.
 */
package mp3tag.tagManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.image.Image;

import mp3tag.AbstractJsonHandler;
import mp3tag.debugHandler.IDebugHandler;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.utils.StringSimilarity;

/**
 * Base handler for tag services.
 */
public abstract class AbstractTagManager extends AbstractJsonHandler {
    /**
     * The page size that subclasses put into their search URLs as the limit parameter.
     */
    public static final int DEFAULT_ALBUM_LOAD_LIMIT = 3;
    public static final double DEFAULT_SIMILARITY_LEVEL = 0.5;

    private final String song;
    private final ResourceBundle bundle;
    private final IDebugHandler debugHandler;
    private final String artist;

    /**
     * Create a new tag manager
     */
    AbstractTagManager(final String artist, final String song, final IDebugHandler debugHandler, final ResourceBundle bundle) {
        this.artist = artist;
        this.song = song;
        this.bundle = bundle;
        this.debugHandler = debugHandler;
    }

    public abstract List<Mp3TagObject> findAllSongsOfAnAlbum(final SongInformationObject songInformationObject) throws IOException;

    /**
     * Keeps the tracks whose title equals the song title (trimmed, ignoring case) or whose
     * similarity score is above 0.5. Example: for the song "hello ", the titles ["Intro", "Hello"]
     * give ["Hello"]. If nothing qualifies, the whole album is returned, so callers get candidates
     * whenever the album has tracks.
     */
    public List<Mp3TagObject> searchMatchingMp3Objects(final SongInformationObject songInformationObject) throws IOException {
        final List<Mp3TagObject> similarSongsOfAnAlbum = new ArrayList<>();

        final List<Mp3TagObject> allSongsOfTheAlbum = findAllSongsOfAnAlbum(songInformationObject);

        for (final Mp3TagObject mp3TagObject : allSongsOfTheAlbum) {
            if (mp3TagObject.getSong().trim().equalsIgnoreCase(getSong().trim().toLowerCase()) ||
                    StringSimilarity.similarity(mp3TagObject.getSong(), getSong()) > DEFAULT_SIMILARITY_LEVEL) {
                similarSongsOfAnAlbum.add(mp3TagObject);
            }
        }
        return similarSongsOfAnAlbum.isEmpty() ? allSongsOfTheAlbum : similarSongsOfAnAlbum;
    }

    public AlbumListObject createAlbumList() throws IOException {
        // The first page: no follow-up URL and offset 0, so the subclass builds a fresh search
        // URL.
        return createAlbumList(null, 0);
    }

    public abstract AlbumListObject createAlbumList(final String nextUrl, final int offset) throws IOException;

    public String getSong() {
        return song;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public IDebugHandler getDebugHandler() {
        return debugHandler;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * The string "null" is skipped because subclasses pass values through String.valueOf, which
     * turns a JSON null cover into that text. A single Image instance is shared by all tracks.
     */
    void addAlbumImageToTracks(final List<Mp3TagObject> mp3TagObjects, final String url) {
        if (url.equals("null")) {
            return;
        }

        Image albumImage = downloadImage(url);

        for (final Mp3TagObject mp3Object : mp3TagObjects) {
            mp3Object.setAlbumCover(albumImage);
        }
    }

    private Image downloadImage(String urlStr) {
        // The JavaFX Image constructor with only a URL loads the picture synchronously, so this
        // call blocks until the download is done.
        return new Image(urlStr);

    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                "{" +
                "song='" + song + '\'' +
                ", artist='" + artist + '\'' +
                '}';
    }
}
