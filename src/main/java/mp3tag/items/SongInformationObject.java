/*
 * Holds a single song identifier string that is set once in the constructor and only read
 * afterwards.
 */
package mp3tag.items;

public class SongInformationObject {
    private final String songIdentifier;

    public SongInformationObject(final String songIdentifier) {
        this.songIdentifier = songIdentifier;
    }

    public String getSongIdentifier() {
        return songIdentifier;
    }
}
