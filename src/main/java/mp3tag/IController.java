/*
 * Declares shared constants for the controllers: inline styles marking invalid and valid fields, a
 * pattern for featuring markers, and web addresses for home page, donations, version check,
 * download, user analysis and lyrics.
 */
package mp3tag;

import javafx.fxml.Initializable;

/**
 * <p>
 * Interface for the controller object.
 * </p>
 */
public interface IController extends Initializable {

    String INVALID_FIELD_COLOR = "-fx-background-color: rgba(255,0,0,0.35);";
    String DEFAULT_FIELD_COLOR = "-fx-background-color: white;";
    /**
     * Matches case-insensitively a spaced ft, ft. or feat marker, as in Song feat. Artist.
     */
    String REPLACE_REGEX_FOR_SONG_N_ARTIST = "(?i)\\sft\\s|\\s+ft\\.\\s+|\\s+feat\\.?\\s+";
    String MP3_TAGS_FOR_TRACKS_URL = "https://tagger-home.example/Mp3TagsForTracks/";
    String PAYPAL_URL = "https://donate.example/Mp3TagsForTracks/";
    String MP3_TAG_FOR_TRACKS_VERSION_URL = MP3_TAGS_FOR_TRACKS_URL + "dist/version.json";
    String MP3_TAGS_FOR_TRACKS_DOWNLOAD_URL = MP3_TAGS_FOR_TRACKS_URL + "download";
    String MP3_TAGS_FOR_TRACKS_DOWNLOAD_LINK = "/download";
    String MP3_TAGS_FOR_TRACKS_USER_ANALYZE_URL = "http://tagger-service.example/mp3tagsfortracks/userAnalyzer/";
    String MP3_TAGS_FOR_TRACKS_LYRIC_URL = "http://tagger-service.example/mp3tagsfortracks/lyricsHandler/";
}
