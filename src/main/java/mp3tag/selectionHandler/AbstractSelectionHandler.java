/*
 * Base for selection handlers that tie a set of JavaFX "fin" text fields and a genre combo box to
 * the ID3 tags of MP3 files listed in a table. Tag data flows from a file's ID3Wrapper into the
 * fields through fillFinFieldsFromIDWrapper, and back through compareFinFieldsWithID3Wrapper,
 * which marks the file changed, enables save-all and copies the field values into the wrapper.
 * Cover images pass through the shared CoverImageHandler singleton and are stored as JPEG bytes.
 * The class also builds the table's context menu, whose actions mostly act on the file returned by
 * the subclass's getSingleSelectedFile.
 */
package mp3tag.selectionHandler;

import com.mpatric.mp3agic.ID3Wrapper;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;

import javax.imageio.ImageIO;

import mp3tag.Controller;
import mp3tag.CoverImageHandler;
import mp3tag.IController;
import mp3tag.MediaController;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;

/**
 * Abstract representation which defines the methods
 * that all selection handlers share.
 */
public abstract class AbstractSelectionHandler {

    /**
     * Singleton instance cached at construction and handed to subclasses by getCoverImageHandler;
     * the comparison and conversion code below asks CoverImageHandler.getInstance() directly
     * instead.
     */
    private final CoverImageHandler coverImageHandler;

    /**
     * Search inputs are only stored here and reached by subclasses through their getters.
     */
    private final TextField artistSearchField;
    private final TextField songSearchField;
    /**
     * Editable tag fields; a null text or the PLACEHOLDER_FOR_DIFFERENT_TAGS value means "leave
     * this tag as it is" when comparing and when writing back to the wrapper.
     */
    private final TextField artistFin;
    private final TextField songFin;
    private final TextField trackFin;
    private final TextField albumFin;
    private final TextField yearFin;
    private final TextField albumArtistFin;
    private final TextField commentFin;
    private final TextField composerFin;
    private final TextField copyrightFin;
    private final TextField urlFin;
    /**
     * A selected Genre whose id is -1 is treated like no selection, so the tag's genre is neither
     * compared nor overwritten.
     */
    private final ComboBox<Genre> genre;
    private final Button saveMp3TagsBtn;
    private final Button customizeButton;
    private final Button searchBtn;
    /**
     * Enabled by compareFinFieldsWithID3Wrapper as soon as any file is found to differ from the
     * form.
     */
    private final Button saveAllBtn;
    /**
     * Table of imported files; its first column is toggled to force a redraw and its context menu
     * is replaced by createRightClickMenu.
     */
    private final TableView<Mp3TableFile> dragndroparea;
    private final MediaController mediaController;
    private final Button searchLyricBtn;

    /**
     * Only stores the given controls, so they must already exist; note searchLyricBtn comes before
     * saveAllBtn in the argument order even though the fields are declared the other way round.
     */
    public AbstractSelectionHandler(TextField artistSearchField, TextField songSearchField, TextField artistFin, TextField songFin, TextField trackFin, TextField albumFin, TextField yearFin, TextField albumArtistFin, TextField commentFin, TextField composerFin, TextField copyrightFin, TextField urlFin, ComboBox<Genre> genre, Button saveMp3TagsBtn, Button customizeButton, Button searchBtn, Button searchLyricBtn, Button saveAllBtn, TableView<Mp3TableFile> dragndroparea, MediaController mediaController) {
        this.coverImageHandler = CoverImageHandler.getInstance();
        this.artistSearchField = artistSearchField;
        this.songSearchField = songSearchField;
        this.artistFin = artistFin;
        this.songFin = songFin;
        this.trackFin = trackFin;
        this.albumFin = albumFin;
        this.yearFin = yearFin;
        this.albumArtistFin = albumArtistFin;
        this.commentFin = commentFin;
        this.composerFin = composerFin;
        this.copyrightFin = copyrightFin;
        this.urlFin = urlFin;
        this.genre = genre;
        this.saveMp3TagsBtn = saveMp3TagsBtn;
        this.customizeButton = customizeButton;
        this.searchBtn = searchBtn;
        this.searchLyricBtn = searchLyricBtn;
        this.saveAllBtn = saveAllBtn;
        this.dragndroparea = dragndroparea;
        this.mediaController = mediaController;
    }

    /****************************************************************************
     *				Abstract methods to be implemented in subclass				*
     ****************************************************************************/

    public abstract void fillMP3FileToForm();

    /**
     * Gets the selected item only when one item is selected
     *
     * @return Mp3TableFile
     */
    public abstract Mp3TableFile getSingleSelectedFile();

    /**
     * Check the FIN fields against the ID3Wrapper and set changed status on each entry that has changed
     * Overload to allow call immediately
     * Some implementations may need time to update the views so calling methods directly can cause an exception
     */
    public abstract void checkFinFieldsAndID3Wrapper(boolean runInThread);

    /**
     * Adds the given Mp3TagObjects to the song
     */
    public abstract void addMp3TagObjectsToSong(List<Mp3TagObject> selectedMp3TagObjects, ResourceBundle mp3TagEditorResources);

    /**
     * Shorthand that passes runInThread as false to the subclass implementation.
     */
    public void checkFinFieldsAndID3Wrapper() {
        checkFinFieldsAndID3Wrapper(false);
    }

    public Button getSaveAllBtn() {
        return saveAllBtn;
    }

    /**
     * Checks the fields against the ID3Wrapper and marks the file as changed if they differ
     *
     * @param file        - The Mp3TableFile to check the fields against
     * @param runInThread - When true, the drag and drop area is not refreshed
     */
    public void compareFinFieldsWithID3Wrapper(Mp3TableFile file, boolean runInThread) {
        // Starts as "same" and is cleared by the first tag found to differ; it is never set back
        // to true.
        boolean finFieldsAndID3Same = true;
        if (file != null) {
            // Get the Wrapper of the current file and compare the fields with the fin fields
            ID3Wrapper id3Wrapper = file.getId3Wrapper();
            String track = id3Wrapper.getTrack();
            // Each text check follows one pattern: a difference counts only when the field text is
            // non-null and not the placeholder, so an empty or placeholder field never marks the
            // file. Example: field "3" against tag "03" differs and sets the flag, while the
            // placeholder against any tag is ignored.
            if (getTrackFin().getText() == null ? Controller.isStringNotNullOrEmpty(track) : !getTrackFin().getText().equals(track)) {
                if (getTrackFin().getText() != null && !getTrackFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
                    finFieldsAndID3Same = false;
                }
            }
            String artist = id3Wrapper.getArtist();
            // Same rule as the track check, but a null tag is compared with plain null tests
            // instead of the empty-string helper.
            if (getArtistFin().getText() == null ? null != artist : !getArtistFin().getText().equals(artist)) {
                if (getArtistFin().getText() != null && !getArtistFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
                    finFieldsAndID3Same = false;
                }
            }
            String song = id3Wrapper.getTitle();
            if (getSongFin().getText() == null ? null != song : !getSongFin().getText().equals(song)) {
                if (getSongFin().getText() != null && !getSongFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
                    finFieldsAndID3Same = false;
                }
            }
            String album = id3Wrapper.getAlbum();
            if (getAlbumFin().getText() == null ? null != album : !getAlbumFin().getText().equals(album)) {
                if (getAlbumFin().getText() != null && !getAlbumFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
                    finFieldsAndID3Same = false;
                }
            }
            String year = id3Wrapper.getYear();
            if (getYearFin().getText() == null ? year != null : !getYearFin().getText().equals(year)) {
                if (getYearFin().getText() != null && !getYearFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
                    finFieldsAndID3Same = false;
                }
            }
            // Genres are compared by numeric id; for example a combo value with id 17 against a
            // tag genre of 13 marks the file, whereas a null value or id -1 is skipped.
            if (getGenre().getValue() != null) {
                if (getGenre().getValue().getId() != id3Wrapper.getGenre() && getGenre().getValue().getId() != -1) {
                    finFieldsAndID3Same = false;

                }
            }
            String albumArtist = id3Wrapper.getAlbumArtist();
            if (getAlbumArtistFin().getText() == null ? albumArtist != null : !getAlbumArtistFin().getText().equals(albumArtist)) {
                if (getAlbumArtistFin().getText() != null && !getAlbumArtistFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
                    finFieldsAndID3Same = false;
                }
            }
            String copyright = id3Wrapper.getCopyright();
            if (getCopyrightFin().getText() == null ? copyright != null : !getCopyrightFin().getText().equals(copyright)) {
                if (getCopyrightFin().getText() != null && !getCopyrightFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
                    finFieldsAndID3Same = false;
                }
            }
            String composer = id3Wrapper.getComposer();
            if (getComposerFin().getText() == null ? composer != null : !getComposerFin().getText().equals(composer)) {
                if (getComposerFin().getText() != null && !getComposerFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
                    finFieldsAndID3Same = false;
                }
            }
            String comment = id3Wrapper.getComment();
            if (getCommentFin().getText() == null ? comment != null : !getCommentFin().getText().equals(comment)) {
                if (getCommentFin().getText() != null && !getCommentFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
                    finFieldsAndID3Same = false;
                }
            }
            // A cover change counts as a difference on its own; the handler flag is reset here so
            // the next comparison does not report it again, and the file loses its placeholder
            // status so the new cover gets written.
            if (CoverImageHandler.getInstance().isAlbumCoverChanged()) {
                CoverImageHandler.getInstance().setAlbumCoverChanged(false);
                file.setHasPlaceholderAlbumCover(false);
                finFieldsAndID3Same = false;
            }
            // update the drag and drop area row if the status is changed to modified
            if (!finFieldsAndID3Same) {
                // The wrapper is only rewritten when something differs, so an unchanged file keeps
                // its original tag objects untouched.
                file.setChanged();
                saveAllBtn.setDisable(false);
                // Passing the placeholder flag keeps a placeholder cover from being written into
                // the file's tag.
                convertFinFieldsToWrapper(id3Wrapper, file.isHasPlaceholderAlbumCover());
                // Only the direct call redraws the table; when runInThread is true the row is left
                // unrefreshed.
                if (!runInThread) {
                    refreshDragAndDropArea();
                }
            }
        }
    }

    /**
     * Copies only non-empty values from the tag object, so blank entries keep the file's existing
     * tags instead of clearing them; it does not mark the file as changed.
     */
    void writeMp3ObjectToId3Wrapper(Mp3TableFile mp3TableFile, Mp3TagObject mp3TagObject) {
        if (Controller.isStringNotNullOrEmpty(mp3TagObject.getSong()))
            mp3TableFile.getId3Wrapper().setTitle(mp3TagObject.getSong());
        if (Controller.isStringNotNullOrEmpty(mp3TagObject.getArtist()))
            mp3TableFile.getId3Wrapper().setArtist(mp3TagObject.getArtist());
        if (Controller.isStringNotNullOrEmpty(mp3TagObject.getAlbum()))
            mp3TableFile.getId3Wrapper().setAlbum(mp3TagObject.getAlbum());
        if (Controller.isStringNotNullOrEmpty(mp3TagObject.getYear()))
            mp3TableFile.getId3Wrapper().setYear(mp3TagObject.getYear());
        if (Controller.isStringNotNullOrEmpty(mp3TagObject.getTrackNumber()))
            mp3TableFile.getId3Wrapper().setTrack(mp3TagObject.getTrackNumber());
        if (mp3TagObject.getGenre() != null)
            mp3TableFile.getId3Wrapper().setGenre(mp3TagObject.getGenre().getId());
        if (Controller.isStringNotNullOrEmpty(mp3TagObject.getComment()))
            mp3TableFile.getId3Wrapper().setComment(mp3TagObject.getComment());
        if (Controller.isStringNotNullOrEmpty(mp3TagObject.getAlbumArtist()))
            mp3TableFile.getId3Wrapper().setAlbumArtist(mp3TagObject.getAlbumArtist());
        if (Controller.isStringNotNullOrEmpty(mp3TagObject.getComposer()))
            mp3TableFile.getId3Wrapper().setComposer(mp3TagObject.getComposer());
        if (Controller.isStringNotNullOrEmpty(mp3TagObject.getURL()))
            mp3TableFile.getId3Wrapper().setUrl(mp3TagObject.getURL());
        if (Controller.isStringNotNullOrEmpty(mp3TagObject.getCopyright()))
            mp3TableFile.getId3Wrapper().setCopyright(mp3TagObject.getCopyright());
        // The cover is re-encoded as JPEG by getByteArrayFromImage before being stored.
        if (mp3TagObject.getAlbumCover() != null)
            mp3TableFile.getId3Wrapper().setAlbumImage(getByteArrayFromImage(mp3TagObject.getAlbumCover()), "image/jpeg");
    }

    /**
     * Puts all data from the fin fields to the ID3Wrapper
     */
    private void convertFinFieldsToWrapper(ID3Wrapper id3Wrapper, boolean isPlaceholderImage) {
        // An empty field is written as the string "\0" rather than an empty string; for example
        // artist "" becomes setArtist("\0") while "Queen" is written as is.
        if (getTrackFin().getText() != null && !getTrackFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS))
            id3Wrapper.setTrack(getTrackFin().getText().isEmpty() ? "\0" : getTrackFin().getText());

        if (getYearFin().getText() != null && !getYearFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS))
            id3Wrapper.setYear(getYearFin().getText().isEmpty() ? "\0" : getYearFin().getText());

        // Genre goes in by id and is skipped for null or id -1, matching the rule used in the
        // comparison.
        if (getGenre().getValue() != null && getGenre().getValue().getId() != -1)
            id3Wrapper.setGenre(getGenre().getValue().getId());

        if (getArtistFin().getText() != null && !getArtistFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS))
            id3Wrapper.setArtist(getArtistFin().getText().isEmpty() ? "\0" : getArtistFin().getText());

        if (getSongFin().getText() != null && !getSongFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS))
            id3Wrapper.setTitle(getSongFin().getText().isEmpty() ? "\0" : getSongFin().getText());

        if (getAlbumFin().getText() != null && !getAlbumFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS))
            id3Wrapper.setAlbum(getAlbumFin().getText().isEmpty() ? "\0" : getAlbumFin().getText());

        if (getAlbumArtistFin().getText() != null && !getAlbumArtistFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS))
            id3Wrapper.setAlbumArtist(getAlbumArtistFin().getText().isEmpty() ? "\0" : getAlbumArtistFin().getText());

        if (getCopyrightFin().getText() != null && !getCopyrightFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
            if (getCopyrightFin().getText().isEmpty()) {
                id3Wrapper.clearCopyright();
            } else {
                id3Wrapper.setCopyright(getCopyrightFin().getText());
            }
        }

        if (getComposerFin().getText() != null && !getComposerFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS))
            id3Wrapper.setComposer(getComposerFin().getText().isEmpty() ? "\0" : getComposerFin().getText());

        if (getCommentFin().getText() != null && !getCommentFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
            if (getCommentFin().getText().isEmpty()) {
                id3Wrapper.clearComment();
            } else {
                id3Wrapper.setComment(getCommentFin().getText());
            }
        }

        if (getUrlFin().getText() != null && !getUrlFin().getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS))
            id3Wrapper.setUrl(getUrlFin().getText().isEmpty() ? "\0" : getUrlFin().getText());
        // The cover comes from the singleton's current image; with a placeholder cover the
        // wrapper's existing image is left alone.
        if (!isPlaceholderImage)
            addImageToWrapper(id3Wrapper, CoverImageHandler.getInstance().getAlbumCoverImage().getImage());
    }

    /**
     * Add the given image to the ID3Wrapper
     *
     * @param image - Cover image
     */
    private void addImageToWrapper(ID3Wrapper id3Wrapper, Image image) {
        // A null image removes the album image from the ID3v2 tag instead of writing empty data.
        if (image != null) {
            id3Wrapper.setAlbumImage(getByteArrayFromImage(image), "image/jpeg");
        } else
            id3Wrapper.getId3v2Tag().clearAlbumImage();
    }

    /**
     * Creates a byte array from the image for the ID3Wrapper
     *
     * @param image - javafx.scene.image.Image
     * @return byte[]
     */
    private byte[] getByteArrayFromImage(Image image) {
        // Stays null when encoding throws, and that null is what callers receive.
        byte[] result = null;
        BufferedImage bImage = SwingFXUtils.fromFXImage(image, null);
        ByteArrayOutputStream s = new ByteArrayOutputStream();

        // JPEG has no alpha channel, so the image is drawn onto an opaque RGB buffer with white
        // filling transparent pixels before encoding.
        BufferedImage convertedBufferedImage = new BufferedImage(bImage.getWidth(), bImage.getHeight(), BufferedImage.TYPE_INT_RGB);
        convertedBufferedImage.createGraphics().drawImage(bImage, 0, 0, Color.WHITE, null);

        try {
            ImageIO.write(convertedBufferedImage, "jpeg", s);
            // Flushing and copying the bytes must happen before close so the full encoded image is
            // returned.
            s.flush();
            result = s.toByteArray();
            s.close();
        } catch (IOException e) {
            Controller.debugHandler.appendTextToDebugger("Cannot add the album image to ID3-Tag", e);
        }
        return result;
    }

    /**
     * Replace all featuring strings from one string
     *
     * @param s - String
     * @return String
     */
    // this method will work if the field has single blank around ft or feat
    @SuppressWarnings("JavaDoc")
    public static String replaceFeaturingInString(String s) {
        // Every match of the shared regex becomes a single space, so "A ft B" style text has the
        // featuring marker replaced by a space.
        return s.replaceAll(IController.REPLACE_REGEX_FOR_SONG_N_ARTIST, " ");
    }

    /**
     * Convenience form that applies one disabled state to all four buttons.
     */
    void setButtonsDisableStatus(boolean disableStatus) {
        setButtonsDisableStatus(disableStatus, disableStatus, disableStatus, disableStatus);
    }

    /**
     * Arguments map in order to save, customize, search and lyric buttons; save-all is not
     * affected.
     */
    void setButtonsDisableStatus(boolean saveButton, boolean customizeButton, boolean searchButton,
                                 boolean lyricButton) {
        saveMp3TagsBtn.setDisable(saveButton);
        this.customizeButton.setDisable(customizeButton);
        searchBtn.setDisable(searchButton);
        searchLyricBtn.setDisable(lyricButton);
    }

    /*
    Package-private getters
     */

    @SuppressWarnings("squid:S2885")
    CoverImageHandler getCoverImageHandler() {
        return coverImageHandler;
    }

    MediaController getMediaController() {
        return mediaController;
    }

    TextField getArtistFin() {
        return artistFin;
    }

    TextField getSongFin() {
        return songFin;
    }

    TextField getTrackFin() {
        return trackFin;
    }

    TextField getAlbumFin() {
        return albumFin;
    }

    TextField getYearFin() {
        return yearFin;
    }

    TextField getAlbumArtistFin() {
        return albumArtistFin;
    }

    TextField getCommentFin() {
        return commentFin;
    }

    TextField getComposerFin() {
        return composerFin;
    }

    TextField getCopyrightFin() {
        return copyrightFin;
    }

    TextField getUrlFin() {
        return urlFin;
    }

    public ComboBox<Genre> getGenre() {
        return genre;
    }

    TextField getArtistSearchField() {
        return artistSearchField;
    }

    TextField getSongSearchField() {
        return songSearchField;
    }

    /**
     * Refresh the "drag and drop" area that shows all imported songs by hiding and showing its first column
     */
    public void refreshDragAndDropArea() {
        // call both method to force a refresh
        dragndroparea.getColumns().get(0).setVisible(false);
        // Assumes the table has at least one column, since get(0) throws on an empty column list.
        dragndroparea.getColumns().get(0).setVisible(true);
    }

    /**
     * Loads the song details from the ID3Wrapper of the given file into the fin fields
     * so that the user can edit those attributes
     */
    public void fillFinFieldsFromIDWrapper(Mp3TableFile selectedMp3File) {
        // Null values from the wrapper are put into the fields as null, which the comparison then
        // treats as "unchanged".
        ID3Wrapper id3Wrapper = selectedMp3File.getId3Wrapper();
        getArtistFin().setText(id3Wrapper.getArtist());
        getSongFin().setText(id3Wrapper.getTitle());
        getAlbumFin().setText(id3Wrapper.getAlbum());
        getTrackFin().setText(id3Wrapper.getTrack());
        getYearFin().setText(id3Wrapper.getYear());
        // The genre combo is set from the tag's numeric id through Genre.getGenreByIntId.
        getGenre().setValue(Genre.getGenreByIntId(id3Wrapper.getGenre()));
        getAlbumArtistFin().setText(id3Wrapper.getAlbumArtist());
        getCopyrightFin().setText(id3Wrapper.getCopyright());
        getComposerFin().setText(id3Wrapper.getComposer());
        getCommentFin().setText(id3Wrapper.getComment());
        getUrlFin().setText(id3Wrapper.getUrl());
        byte[] imageData = id3Wrapper.getAlbumImage();
        // Without image data the cover handler keeps its previous image and the file's placeholder
        // flag is not touched.
        if (imageData != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(imageData);
            final Image img = new Image(in);
            // The file's placeholder flag is taken from the value setCoverImage returns for this
            // image.
            selectedMp3File.setHasPlaceholderAlbumCover(getCoverImageHandler().setCoverImage(img));
        }
    }

    /**
     * Creates the menu which is shown when a user right clicks on a row in the drag and drop area
     *
     * @param resourceBundle The resource bundle for the labels
     * @param mp3TableFiles  the observableList that contains the info for the drag and drop area
     */
    public void createRightClickMenu(ResourceBundle resourceBundle, ObservableList<Mp3TableFile> mp3TableFiles) {
        // The menu is built once per call and attached to the table, so each action reads the
        // selection at the moment it is clicked.
        ContextMenu menu = new ContextMenu();
        MenuItem deleteFile = new MenuItem(resourceBundle.getString("dragndroptable.contextmenu.deleteFile"));
        // The row is removed only after the file was actually deleted from disk; a failed delete
        // leaves the table unchanged.
        deleteFile.setOnAction(event -> {
            File mp3File = new File(getSingleSelectedFile().getMp3File().getFilename());
            if (mp3File.delete()) {
                removeFileFromDragAndDropArea(mp3File, mp3TableFiles);
            }
        });
        MenuItem openFolder = new MenuItem(resourceBundle.getString("dragndroptable.contextmenu.openFolder"));
        // Opening runs on a new thread so the Desktop.open call does not block the JavaFX
        // application thread.
        openFolder.setOnAction(event -> new Thread(() -> {
            File mp3File = new File(getSingleSelectedFile().getMp3File().getFilename());
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(mp3File.getParentFile());
            } catch (IOException e) {
                Controller.debugHandler.appendTextToDebugger("Cannot open folder " + mp3File.getParentFile().getAbsolutePath(), e);
            }
        }).start());
        MenuItem removeFile = new MenuItem(resourceBundle.getString("dragndroptable.contextmenu.removeFile"));
        // Unlike delete, this removes the row only and leaves the file on disk.
        removeFile.setOnAction(event -> {
            File mp3File = new File(getSingleSelectedFile().getMp3File().getFilename());
            removeFileFromDragAndDropArea(mp3File, mp3TableFiles);
        });
        MenuItem copyFile = new MenuItem(resourceBundle.getString("dragndroptable.contextmenu.copyFile"));
        // Copy file and copy tag both put the selected file's path on the clipboard; paste tag
        // later reads the tags back from that file.
        copyFile.setOnAction(event -> copyFile());
        MenuItem openFile = new MenuItem(resourceBundle.getString("dragndroptable.contextmenu.openFile"));
        openFile.setStyle("-fx-font-weight: bold");
        openFile.setOnAction(event -> new Thread(() -> {
            try {
                Desktop.getDesktop().open(new File(getSingleSelectedFile().getMp3File().getFilename()));
            } catch (IOException e) {
                Controller.debugHandler.appendTextToDebugger("Cannot open file", e);
            }
        }).start());
        MenuItem playFile = new MenuItem(resourceBundle.getString("dragndroptable.contextmenu.playFile"));
        playFile.setOnAction(event -> {
            // Playback is stopped first so play starts fresh rather than overlapping the current
            // song.
            mediaController.stopPlaying();
            mediaController.playMusic();
        });
        MenuItem copyTag = new MenuItem(resourceBundle.getString("dragndroptable.contextmenu.copyTag"));
        copyTag.setOnAction(event -> copyFile());
        MenuItem pasteTag = new MenuItem(resourceBundle.getString("dragndroptable.contextmenu.pasteTag"));
        Clipboard clipboard = Clipboard.getSystemClipboard();
        // The clipboard is read once while the menu is built, so paste reflects the clipboard at
        // that time, not when the menu is later shown.
        List<File> files = (List<File>) clipboard.getContent(DataFormat.FILES);
        // Paste is enabled only for exactly one clipboard file whose name is accepted by
        // Controller.isMp3File.
        pasteTag.setDisable(files == null || files.size() != 1 || !Controller.isMp3File(files.get(0).getName()));
        pasteTag.setOnAction(event -> {
            // Tags are loaded from the copied file into the form, then the comparison writes them
            // into the selected file's wrapper and marks it changed.
            Mp3TableFile mp3TableFile = new Mp3TableFile(files.get(0), Controller.debugHandler);
            fillFinFieldsFromIDWrapper(mp3TableFile);
            checkFinFieldsAndID3Wrapper();
            refreshDragAndDropArea();
        });
        MenuItem deleteTag = new MenuItem(resourceBundle.getString("dragndroptable.contextmenu.deleteTags"));
        // Removes ID3v1, ID3v2 and custom tags, rebuilds the wrapper and reloads the form;
        // getSingleSelectedFile must keep returning the same file across these calls.
        deleteTag.setOnAction(event -> {
            getSingleSelectedFile().getMp3File().removeId3v1Tag();
            getSingleSelectedFile().getMp3File().removeId3v2Tag();
            getSingleSelectedFile().getMp3File().removeCustomTag();
            getSingleSelectedFile().setID3Wrapper();
            fillFinFieldsFromIDWrapper(getSingleSelectedFile());
            // Marked changed explicitly because the form was just reloaded from the wrapper and
            // the comparison would find no difference.
            getSingleSelectedFile().setChanged();
            refreshDragAndDropArea();
        });
        // separator
        SeparatorMenuItem tagSeparator = new SeparatorMenuItem();
        SeparatorMenuItem fileSeparator = new SeparatorMenuItem();
        // add menu items to menu
        menu.getItems().addAll(openFile, openFolder, playFile, fileSeparator, copyFile, deleteFile, removeFile, tagSeparator, copyTag, pasteTag, deleteTag);
        dragndroparea.setContextMenu(menu);
    }

    /**
     * Remove the file from the drag and drop area
     *
     * @param file          File to remove
     * @param mp3TableFiles List of files to compare with the filenames
     */
    private synchronized void removeFileFromDragAndDropArea(File file, ObservableList<Mp3TableFile> mp3TableFiles) {
        // Files are matched by absolute path; the loop breaks right after the removal so iteration
        // never continues over the modified list.
        for (Mp3TableFile mp3TableFile : mp3TableFiles) {
            if (mp3TableFile.getFile().getAbsoluteFile().equals(file.getAbsoluteFile())) {
                mp3TableFiles.remove(mp3TableFile);
                break;
            }
        }
        // replace ObservableList with updated observableList
        dragndroparea.setItems(mp3TableFiles);
    }

    /**
     * Copy the selected file to the copy/paste buffer
     */
    private void copyFile() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent clipboardContent = new ClipboardContent();
        // Only the file path goes on the clipboard, in the files format that paste tag checks for.
        clipboardContent.putFilesByPath(Arrays.asList(getSingleSelectedFile().getMp3File().getFilename()));
        clipboard.setContent(clipboardContent);
    }

    /**
     * Opens the selected file with the desktop's default application on the calling thread, unlike
     * the menu action, which starts a new thread.
     */
    public void createDoubleClickEvent() {
        try {
            Desktop.getDesktop().open(new File(getSingleSelectedFile().getMp3File().getFilename()));
        } catch (IOException e) {
            Controller.debugHandler.appendTextToDebugger("Cannot open file", e);
        }
    }
}
