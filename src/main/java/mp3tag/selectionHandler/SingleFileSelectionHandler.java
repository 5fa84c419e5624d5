/*
 * Ties the form to one chosen MP3 file, filling its tag and search fields, applying online tag
 * results and adding lyrics. The constructor wires the lyric search button. That search asks two
 * lyric services, lets the user choose a result, then opens an editable text dialog. Whatever text
 * is confirmed is written into the file's ID3v2 tag and sent to the lyric database on a background
 * thread. Every tag change marks the file as changed, enables the save-all button and refreshes
 * the table. fillMP3FileToForm loads the file into the player and fills the fields, with search
 * terms taken from the file name.
 */
package mp3tag.selectionHandler;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import mp3tag.Controller;
import mp3tag.MediaController;
import mp3tag.alertHandler.StaticAlertHandler;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.lyricManager.AbstractLyricManager;
import mp3tag.lyricManager.ChartlyricManager;
import mp3tag.lyricManager.LyricResult;
import mp3tag.lyricManager.OnotesLyricManager;
import mp3tag.property.PropertyFileHandler;

/**
 * Handles all javafx items from the GUI that a single file can e.g. be selected
 */
public class SingleFileSelectionHandler extends AbstractSelectionHandler {

    /**
     * The one file every action of this handler reads and writes; it never changes after
     * construction.
     */
    private final Mp3TableFile selectedMp3File;
    private final ResourceBundle bundle;

    /**
     * Both lyric managers are rebuilt on every press of the lyric search button, so no search
     * results carry over between presses.
     */
    private AbstractLyricManager chartLyricManager;
    private AbstractLyricManager onotesLyricManager;

    /**
     * Creates a new SingleFileSelectionHandler which will fill the left area of the application.
     */
    public SingleFileSelectionHandler(final Mp3TableFile selectedMp3File, final TextField artistSearchField, final TextField songSearchField,
                                      final TextField artistFin, final TextField songFin, final TextField trackFin, final TextField albumFin,
                                      final TextField yearFin, final TextField albumArtistFin, final TextField commentFin,
                                      final TextField composerFin, final TextField copyrightFin, final TextField urlFin,
                                      final ComboBox<Genre> genre, final Button saveMp3TagsBtn, Button customizeButton, final Button searchBtn,
                                      final Button searchLyricBtn, final Button saveAllBtn, final TableView<Mp3TableFile> dragndroparea,
                                      final MediaController mediaController, ResourceBundle bundle) {
        // Passes all GUI controls to the base class, which this class then reaches through getters
        // such as getArtistSearchField and getSaveAllBtn.
        super(artistSearchField, songSearchField, artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin, commentFin, composerFin, copyrightFin,
                urlFin, genre, saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn, saveAllBtn, dragndroparea, mediaController);
        this.selectedMp3File = selectedMp3File;
        this.bundle = bundle;

        // The search uses the current text of the two search fields, not the file's tags, so the
        // user can edit the terms first.
        searchLyricBtn.setOnAction(event -> {
            chartLyricManager = new ChartlyricManager(bundle);
            onotesLyricManager = new OnotesLyricManager(bundle);
            try {
                List<LyricResult> lyrics = onotesLyricManager.findSongs(artistSearchField.getText(), songSearchField.getText());

                // A null from the first service means no results, so the second service's list
                // (possibly also null) is used alone; otherwise the second list is appended to the
                // first.
                if (lyrics == null) {
                    lyrics = chartLyricManager.findSongs(artistSearchField.getText(), songSearchField.getText());
                } else {
                    final List<LyricResult> chartLyricLyrics = chartLyricManager.findSongs(artistSearchField.getText(), songSearchField.getText());
                    if (chartLyricLyrics != null) {
                        lyrics.addAll(chartLyricLyrics);
                    }
                }
                if (lyrics != null) {
                    // The chooser is opened through the first service's manager even when the list
                    // holds results from both services.
                    final LyricResult lyricResult = onotesLyricManager.createChooseWindow(lyrics);

                    if (lyricResult != null) {
                        // Each result knows which manager found it, so the full text is loaded
                        // from the matching service.
                        final String lyric = lyricResult.getLyricManager().loadLyric(lyricResult);

                        addCustomSongText(selectedMp3File, lyric, bundle.getString("lyricManager.checkResult.title"),
                                bundle.getString("lyricManager.checkResult.header"), bundle.getString("lyricManager.checkResult.text"));
                    } else {
                        // Choosing nothing, or getting no results at all, still opens the manual
                        // dialog, prefilled with the lyrics already in the tag.
                        addCustomSongText(selectedMp3File);
                    }
                } else {
                    addCustomSongText(selectedMp3File);
                }
            } catch (IOException | NoSuchAlgorithmException e) {
                // Either exception ends the search with an error alert naming the file's artist
                // and title; the tag is left untouched.
                StaticAlertHandler.createAlert(Alert.AlertType.ERROR, bundle.getString("lyricManager.noLyricFound.header"),
                        bundle.getString("lyricManager.noLyricFound.content") + " " + selectedMp3File.getArtist() + " - " + selectedMp3File.getTitle());

                Controller.debugHandler.appendTextToDebugger("Fehler bei der Lyric Suche", e);
            }
        });
    }

    /**
     * Writes the confirmed text into the tag, then records it in the database without waiting. The
     * order matters: the tag and the save state change on the caller's thread right away, even if
     * the upload fails later.
     */
    private void addLyricToFile(final Mp3TableFile selectedMp3File, final String lyric) {
        if (lyric.isEmpty()) {
            // An empty text is stored as a single space, so the tag gets a non-empty value; the
            // database still receives the original empty string.
            selectedMp3File.getId3Wrapper().getId3v2Tag().setLyrics(" ");
        } else {
            selectedMp3File.getId3Wrapper().getId3v2Tag().setLyrics(lyric);
        }

        final Task<Void> sendLyricToDatabase = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // The database key is the trimmed search field text, not the tag's artist and
                // title.
                AbstractLyricManager.addLyricsToDatabase(getArtistSearchField().getText().trim(), getSongSearchField().getText().trim(), lyric);
                return null;
            }
        };
        // A failed upload is only logged to the debug window; the user sees no alert and the tag
        // change stays.
        sendLyricToDatabase.setOnFailed(event -> Controller.debugHandler.appendTextToDebugger("Error when sending lyric to database", sendLyricToDatabase.getException()));
        new Thread(sendLyricToDatabase).start();

        selectedMp3File.setChanged();
        getSaveAllBtn().setDisable(false);

        refreshDragAndDropArea();
    }

    /**
     * Prefills the dialog with the lyrics already stored in the file's tag.
     */
    private void addCustomSongText(final Mp3TableFile selectedMp3File, final String title, final String header, final String content) {
        addCustomSongText(selectedMp3File, selectedMp3File.getId3Wrapper().getId3v2Tag().getLyrics(), title, header, content);
    }

    /**
     * The manual-entry case: uses the "add custom lyric" texts from the bundle and prefills the
     * dialog with the current tag lyrics.
     */
    private void addCustomSongText(final Mp3TableFile selectedMp3File) {
        addCustomSongText(selectedMp3File, bundle.getString("lyricManager.addCustomLyric.title"), bundle.getString("lyricManager.addCustomLyric.header"),
                bundle.getString("lyricManager.addCustomLyric.content"));
    }

    private void addCustomSongText(final Mp3TableFile selectedMp3File, final String lyric, final String title, final String header, final String content) {
        // A null lyric is shown as an empty field, and any other lyric is trimmed first. If the
        // dialog is cancelled, the Optional is empty and nothing is written.
        final Optional<String> songtext = StaticAlertHandler.createAlertWithTextInput(title, header, content, lyric == null ? "" : lyric.trim());
        songtext.ifPresent(s -> addLyricToFile(selectedMp3File, s));
    }

    @Override
    public synchronized void checkFinFieldsAndID3Wrapper(boolean runInThread) {
        super.compareFinFieldsWithID3Wrapper(selectedMp3File, runInThread);
    }

    @Override
    public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects, ResourceBundle resourceBundle) {
        final Mp3TagObject mp3TagObject;
        // With more than one candidate the user chooses in a dialog that preselects the first one.
        // Exactly one is taken as is. The list must not be empty, because get(0) would then throw.
        if (mp3TagObjects.size() > 1) {
            final ChoiceDialog<Mp3TagObject> dialog = new ChoiceDialog<>(mp3TagObjects.get(0), mp3TagObjects);

            final DialogPane dialogPane = dialog.getDialogPane();
            dialogPane.getStylesheets().add(this.getClass().getClassLoader().getResource("fxml/theme.css").toString());
            dialogPane.getStyleClass().add("myDialog");

            dialog.setTitle(resourceBundle.getString("chooseDialogTitle"));
            dialog.setHeaderText(resourceBundle.getString("chooseDialogTitle"));
            dialog.setContentText(resourceBundle.getString("chooseDialogText"));

            // Traditional way to get the response value.
            final Optional<Mp3TagObject> result = dialog.showAndWait();

            // Cancelling the dialog gives null, which skips every change below.
            mp3TagObject = result.orElse(null);
        } else {
            mp3TagObject = mp3TagObjects.get(0);
        }

        if (mp3TagObject != null) {
            // The tag is written first so that the table refresh and the refilled fields both show
            // the new values.
            writeMp3ObjectToId3Wrapper(selectedMp3File, mp3TagObject);
            refreshDragAndDropArea();

            fillFinFieldsFromIDWrapper(selectedMp3File);

            selectedMp3File.setChanged();
            getSaveAllBtn().setDisable(false);
        }
    }

    /**
     * fill all informations from a file to all textfields and the songimage
     */
    @Override
    public void fillMP3FileToForm() {
        // The cover is reset with a null image, and the returned flag is stored on the file as
        // whether it shows a placeholder cover.
        selectedMp3File.setHasPlaceholderAlbumCover(getCoverImageHandler().setCoverImage(null));

        getMediaController().setCurrentFile(selectedMp3File.getFile());

        fillFinFieldsFromIDWrapper(selectedMp3File);
        fillSongSearchFields(selectedMp3File);
        // The last flag is true when either search field is empty after filling, for example when
        // the file name has no " - " separator.
        setButtonsDisableStatus(false, false, false, getArtistSearchField().getText().isEmpty() || getSongSearchField().getText().isEmpty());
    }

    @Override
    public Mp3TableFile getSingleSelectedFile() {
        return selectedMp3File;
    }

    /**
     * Guesses the search terms from a file name shaped as "Artist - Song.mp3". Example: "Band -
     * Tune.mp3" gives artist "Band" and song "Tune". A name with no separator, or with more than
     * one, such as "A - B - C.mp3", goes whole into the artist field and leaves the song field
     * empty.
     */
    private void fillSongSearchFields(Mp3TableFile selectedTableFile) {
        final String filename = selectedTableFile.getFile().getName();

        final String[] filenameSplit = filename.split(" - ");
        if (filenameSplit.length == 2) {
            getArtistSearchField().setText(replaceFeaturingInString(filenameSplit[0]));

            String songName = filenameSplit[1];

            // The words to strip come from the FilteredWords property, separated by "||". Each
            // word is removed wherever it appears in the song part, by plain text replacement
            // rather than as a pattern.
            List<String> filteredWords = Arrays.asList(PropertyFileHandler.getInstance().getProperty("FilteredWords", "DEFAULT_FILTERED_WORDS").split("\\|\\|"));
            for (String filterWord : filteredWords) {
                songName = songName.replace(filterWord, "");
            }

            // If the song part is exactly ".mp3" (as in "Band - .mp3"), the split drops both empty
            // pieces and yields an empty array, so the song field is cleared instead of indexing
            // into it.
            if (replaceFeaturingInString(songName).split("\\.mp3").length > 0) {
                getSongSearchField().setText(replaceFeaturingInString(songName).split("\\.mp3")[0]);
            } else {
                getSongSearchField().setText("");
            }

            // Focus is requested later on the FX thread, after the current event has been handled.
            Platform.runLater(() -> getArtistSearchField().requestFocus());
        } else {
            getArtistSearchField().setText(filename);
            getSongSearchField().setText("");
        }
    }
}
