/*
 * Declares the keys and default values of the application's settings file and the operations a
 * settings store offers. The implementation fills in a missing key by looking up one of these
 * constants by field name through reflection, so renaming a default constant changes which value
 * is found.
 */
package mp3tag.property;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public interface IPropertyHandler {

    static final String PROPERTIES_FILE_NAME = "config.properties";
    static final String SHOW_ALL_ALBUM_COVER_PROPERTY = "ShowAllAlbumCover";
    static final String SAVE_FORMAT_PROPERTY = "SaveFormat";
    static final String SET_VOLUME_PROPERTY = "SetVolume";
    static final String VOLUME_PROPERTY = "Volume";
    static final String LANGUAGE_PROPERTY = "Language";
    static final String DEFAULT_FOLDER_PROPERTY = "DefaultFolder";
    public static final String LAST_UPDATE_CHECK_PROPERTY = "LastUpdateCheck";
    public static final String DEVELOPER_MODE = "DeveloperMode";

    public static final String DEFAULT_PROPERTY_FALSE = "false";
    public static final String DEFAULT_PROPERTY_TRUE = "true";
    public static final String DEFAULT_PROPERTY_SAVE_FORMAT = "$artist - $song";
    public static final String DEFAULT_VOLUMNE = "98";
    public static final String DEFAULT_LANGUAGE_PROPERTY = "en";
    public static final String FILTERED_WORD_LIST_PROPERTY = "FilteredWords";
    /**
     * Entries are separated by "||".
     */
    public static final String DEFAULT_FILTERED_WORDS = "(Official Video)||Lyrics||[Official Video]||(Official Music Video)||(Official Audio)||(Offizielles Video)||[HQ]||(HQ)";
    /**
     * Computed once when the interface is initialized: the day before that moment, as yyyy-MM-dd.
     */
    public static final String DEFAULT_LAST_UPDATE_CHECK = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    public static final String LAST_MESSAGE_DATE = "lastMessageDate";
    /**
     * Also fixed at initialization, to the time the interface was first loaded.
     */
    public static final String DEFAULT_LAST_MESSAGE_DATE = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    public static final String REPLACEMENT_CHARACTER_FILENAME_PROPERTY = "filenameReplacementCharacter";
    public static final String DEFAULT_REPLACEMENT_CHARACTER = "_";
    public static final String SEND_ERROR_MESSAGES_FOR_ANALYZING = "sendErrorData";
    /**
     * Interface fields are implicitly public static final, like the others.
     */
    String LATEST_RUNNED_VERSION = "latestVersion";

    public boolean PropertyFileExist(File f);

    public void setProperty(String key, String value);

    public boolean isDeveloper();

    public String getProperty(String key);

    /**
     * defaultFieldName names a constant of this interface, not a value.
     */
    public String getProperty(String key, String defaultFieldName);
}
