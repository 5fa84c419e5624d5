package mp3tag.items;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * this is to save the given Album and initialise the {@link Image}.
 */
public class Album {

    /**
     * save all Images in a static map.
     */
    private static final ConcurrentMap<String, Image> map = new ConcurrentHashMap<>();

    /**
     * Tracknumber in the Album.
     */
    private final IntegerProperty id = new SimpleIntegerProperty();

    /**
     * Name of the song.
     */
    private final StringProperty name = new SimpleStringProperty();

    /**
     * Name of the album.
     */
    private final StringProperty albumName = new SimpleStringProperty();

    /**
     * Url to the image
     */
    private final String image;

    /**
     * Further needed identification for the album
     */
    private final String albumId;

    /**
     * Song-object wherein all needed parameters has to be set
     *
     * @param name      {@link String} of the song-name
     * @param albumName {@link String} with the album-name
     * @param trackNr   {@link Integer} with the track-nr in the album
     * @param image     {@link String} with the url to the album cover
     * @param albumId   {@link String} with the needed identification.
     */
    public Album(final String name, final String albumName, final int trackNr, final String image, final String albumId) {
        this.image = image;
        this.id.set(trackNr);
        this.name.set(name);
        this.albumName.set(albumName);
        this.albumId = albumId;
    }

    @Override
    public String toString() {
        return "Album{" +
                "id=" + id +
                ", name=" + name +
                ", albumName=" + albumName +
                ", image='" + image + '\'' +
                ", albumId='" + albumId + '\'' +
                '}';
    }

    /**
     * The track number lives in the "id" property; setId and idProperty change the same value.
     */
    public int getTrackNr() {
        return this.id.get();
    }

    public String getName() {
        return this.name.get();
    }

    public void setId(final int id) {
        this.id.set(id);
    }

    public void setName(final String name) {
        this.name.set(name);
    }

    public IntegerProperty idProperty() {
        return this.id;
    }

    public StringProperty nameProperty() {
        return this.name;
    }

    public String getAlbumName() {
        return albumName.get();
    }

    public StringProperty albumNameProperty() {
        return albumName;
    }

    public void setAlbumName(final String albumName) {
        this.albumName.set(albumName);
    }

    public String getAlbumId() {
        return albumId;
    }

    /**
     * Use {@link ConcurrentMap} with its method computeIfAbsent to cache the {@link Image} of the album.
     * This Method is needed to save memory and computing time (to load the pictures).
     *
     * @return {@link ImageView}
     */
    public ImageView getImage() {
        // The cache is static, so all albums with the same image URL share one Image. The image is
        // loaded on the calling thread inside computeIfAbsent. A null result is not stored, so it
        // is tried again on every call and gives an empty ImageView.
        final Image imageTemp = map.computeIfAbsent(this.image, image -> getImageObject());
        return new ImageView(imageTemp);
    }

    private Image getImageObject() {
        // The literal string "null" marks an album without a cover.
        if (this.image.equals("null")) {
            return null;
        } else {
            // Scaled to 100x100 without keeping the ratio or smoothing; this constructor loads at
            // once, not in the background.
            return new Image(this.image, 100, 100, false, false);
        }
    }
}
