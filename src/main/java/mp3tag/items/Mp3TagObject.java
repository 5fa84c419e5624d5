package mp3tag.items;

import javafx.scene.image.Image;

/**
 * One track as a tag service found it, with the tags that can be written to a file.
 */
public class Mp3TagObject {
    private final String song;
    private final String artist;
    private final String album;
    private final String year;
    private final String trackNumber;
    private final Genre genre;
    private final String albumArtist;
    private final String discNumber;
    private Image albumCover;

    /**
     * Creates a track.
     *
     * @param song        title of the track
     * @param artist      artist of the track
     * @param album       title of the album
     * @param year        year of the release
     * @param trackNumber position of the track in the album
     * @param genre       genre, or null if it is not an ID3 genre
     * @param albumArtist artist of the album
     * @param albumCover  cover of the album, or null
     * @param discNumber  number of the disc, or null
     */
    public Mp3TagObject(final String song, final String artist, final String album, final String year, final String trackNumber,
                        final Genre genre, final String albumArtist, final Image albumCover, final String discNumber) {
        this.song = song;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.trackNumber = trackNumber;
        this.genre = genre;
        this.albumArtist = albumArtist;
        this.albumCover = albumCover;
        this.discNumber = discNumber;
    }

    public String getSong() {
        return song;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public Genre getGenre() {
        return genre;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public Image getAlbumCover() {
        return albumCover;
    }

    public void setAlbumCover(final Image albumCover) {
        this.albumCover = albumCover;
    }

    /**
     * @return null: the tag services give no comment
     */
    public String getComment() {
        return null;
    }

    /**
     * @return null: the tag services give no composer
     */
    public String getComposer() {
        return null;
    }

    /**
     * @return null: the tag services give no url
     */
    public String getURL() {
        return null;
    }

    /**
     * @return null: the tag services give no copyright
     */
    public String getCopyright() {
        return null;
    }

    @Override
    public String toString() {
        return (discNumber != null ? discNumber + "-" : "") + trackNumber + ". " + artist + " - " + song + " (" + album + ")";
    }
}
