/*
 * Keeps one shared ImageView for a song's album cover and tracks, in albumCoverChanged, whether
 * the user replaced or removed it. init must run first: it stores the bundle and view and
 * registers drag-and-drop and a context menu on the grid pane. Dropped png, jpg or jpeg files,
 * clipboard images and the remove action then update the view and set the flag. setCoverImage
 * shows a given image, or a bundled placeholder for null, with a short zoom-in animation, and
 * leaves the flag unchanged, so callers reset it through setAlbumCoverChanged.
 */
package mp3tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ResourceBundle;

import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.util.Duration;

import mp3tag.alertHandler.StaticAlertHandler;

/**
 * Handles an album cover of a song
 * A singelton class
 */
public class CoverImageHandler {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static CoverImageHandler instance = null;

    /**
     * Set only by user actions on the view, never by setCoverImage.
     */
    private boolean albumCoverChanged;
    private ImageView albumCoverImage;
    private GridPane imageGridPane;
    private ResourceBundle bundle;

    private CoverImageHandler() {
    }

    public static CoverImageHandler getInstance() {
        if (instance == null) {
            instance = new CoverImageHandler();
        }

        return instance;
    }

    /**
     * Sets the google material design mosaik cover from mp3tagsfortracks if the given image is null
     * It starts the image set animation
     *
     * @param coverImage the cover to show, may be null
     * @return {@code true} if the placeholder image was used
     */
    public boolean setCoverImage(Image coverImage) {
        if (coverImage == null) {
            // A null cover is replaced by the bundled placeholder, loaded through the context
            // class loader, and the call reports true.
            return setCoverImage(new Image(Thread.currentThread().getContextClassLoader().getResource("images/mp3tagsfortracks_small_mosaik.png").toExternalForm()), true);
        }

        return setCoverImage(coverImage, false);
    }

    private boolean setCoverImage(Image coverImage, boolean isPlaceholderImage) {
        addImageToView(coverImage);

        // Scales the view from a tenth of its size to full size over 0.3 seconds.
        ScaleTransition st = new ScaleTransition(Duration.seconds(0.3), albumCoverImage);
        st.setToX(1);
        st.setToY(1);
        st.setFromX(0.1);
        st.setFromY(0.1);
        st.setAutoReverse(true);
        st.play();

        return isPlaceholderImage;
    }

    /**
     * Shows an image in the UI
     *
     * @param image the image to show
     */
    private void addImageToView(Image image) {
        albumCoverImage.setImage(image);
    }

    private void removeImageFromView() {
        albumCoverImage.setImage(null);
        // Removing counts as a change, so a cleared cover is told apart from one never touched.
        albumCoverChanged = true;
    }

    /**
     * Loads the first dropped file and sets this image into the album image view
     *
     * @param e the drop event
     * @throws IOException if the dropped file can't be opened
     */
    private void handleAlbumImageFileDropped(DragEvent e) throws IOException {
        Dragboard db = e.getDragboard();

        boolean success = false;

        if (db.hasFiles()) {
            success = true;
            // Only the first dropped file is used; any others are ignored.
            File file = db.getFiles().get(0);
            Image img;
            // try-with-resources closes the stream once the Image has read it.
            try (FileInputStream imageStream = new FileInputStream(file.getAbsolutePath())) {
                img = new Image(imageStream);
            }
            Platform.runLater(() -> {
                addImageToView(img);
                albumCoverChanged = true;
            });
        }

        // Reports success whenever files were present, without waiting for the posted view update.
        e.setDropCompleted(success);
        e.consume();
    }

    private void addAlbumImageFromClipboard() {
        Clipboard clipboard = Clipboard.getSystemClipboard();

        if (clipboard.getImage() != null) {
            addImageToView(clipboard.getImage());
            albumCoverChanged = true;
        } else {
            StaticAlertHandler.createAlert(Alert.AlertType.ERROR,
                    bundle.getString("error.noImage.title"),
                    bundle.getString("error.noImage.text") + " " + clipboard.getContentTypes()
            );
        }
    }

    private void handleAlbumImageDragOver(DragEvent e) {
        Dragboard db = e.getDragboard();

        // Only the first file's lower-cased name is checked, so PHOTO.JPG is accepted and a gif is
        // not.
        boolean isAccepted = db.hasFiles()
                && (db.getFiles().get(0).getName().toLowerCase().endsWith(".png")
                || db.getFiles().get(0).getName().toLowerCase().endsWith(".jpeg")
                || db.getFiles().get(0).getName().toLowerCase().endsWith(".jpg"));

        if (db.hasFiles() && isAccepted) {
            imageGridPane.setStyle(
                    "-fx-border-color: red;" +
                            "-fx-border-width: 5;" +
                            "-fx-background-color: #C6C6C6;" +
                            "-fx-border-style: solid;"
            );
            // Without an accepted transfer mode JavaFX does not deliver the drop event; the red
            // border is reset to grey on drag exit.
            e.acceptTransferModes(TransferMode.COPY);
        } else {
            e.consume();
        }
    }

    /**
     * Registers the event handlers to drag and drop images on the given gridpane
     */
    private void setImageGridPane(GridPane imageGridPane) {
        this.imageGridPane = imageGridPane;

        imageGridPane.setOnDragOver(this::handleAlbumImageDragOver);
        imageGridPane.setOnDragDropped(event -> {
            try {
                handleAlbumImageFileDropped(event);
            } catch (IOException e) {
                // An unreadable dropped file shows a warning instead of propagating.
                StaticAlertHandler.createAlert(Alert.AlertType.WARNING, bundle.getString("error.dropAlbumImage.title"), bundle.getString("error.dropAlbumImage.content"));
            }
        });
        imageGridPane.setOnDragExited(event -> {
            imageGridPane.setStyle("-fx-border-color: #C6C6C6;");
        });

        addContextMenuToGridPane();
    }

    private void addContextMenuToGridPane() {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem removeImage = new MenuItem(bundle.getString("albumImage.contextMenu.deleteImage"));
        removeImage.setOnAction(event -> removeImageFromView());
        MenuItem pasteImage = new MenuItem(bundle.getString("albumImage.contextMenu.addImageFromClipboard"));
        pasteImage.setOnAction(event -> addAlbumImageFromClipboard());
        contextMenu.getItems().add(removeImage);
        contextMenu.getItems().add(pasteImage);

        // The menu opens at the pointer and any click on the pane hides it.
        imageGridPane.setOnContextMenuRequested(event -> contextMenu.show(imageGridPane, event.getScreenX(), event.getScreenY()));
        imageGridPane.setOnMouseClicked(event -> contextMenu.hide());
    }

    public boolean isAlbumCoverChanged() {
        return albumCoverChanged;
    }

    public void setAlbumCoverChanged(boolean albumCoverChanged) {
        this.albumCoverChanged = albumCoverChanged;
    }

    public ImageView getAlbumCoverImage() {
        return albumCoverImage;
    }

    public void init(ResourceBundle bundle, GridPane imageGridPane, ImageView albumCoverImage) {
        this.bundle = bundle;
        setImageGridPane(imageGridPane);
        // The pane handlers are registered before the view is stored; they use the view only when
        // an event fires, after init has finished.
        this.albumCoverImage = albumCoverImage;
    }
}
