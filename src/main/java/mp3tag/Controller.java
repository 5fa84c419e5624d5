/*
 * Drives the main window of the mp3 tag editor. initialize builds the debug log, the cover
 * handler, the media controller and the settings, then loads the default folder's mp3 files into
 * an observable list that backs the table, and starts a message fetch and a daily version check on
 * background threads. Each selection change in the table replaces the shared selectionHandler with
 * a single-file or multiple-file handler, which fills the tag form and is then used for saving,
 * focus checks, album search, customizing and double clicks. Saving goes through each
 * Mp3TableFile, whose changed flag drives the save-all button and the quit prompt. The static
 * debugHandler is set only in initialize, so any code that uses it relies on initialize having
 * run.
 */
package mp3tag;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;

import mp3tag.alertHandler.StaticAlertHandler;
import mp3tag.debugHandler.IDebugHandler;
import mp3tag.debugHandler.TextareaDebugHandlerImpl;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.jsonMessages.MessageHandler;
import mp3tag.manipulateAudio.ManipulateAudio;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.selectionHandler.AbstractSelectionHandler;
import mp3tag.selectionHandler.MultipleFileSelectionHandler;
import mp3tag.selectionHandler.SingleFileSelectionHandler;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.tagManager.AppleTagManager;
import mp3tag.tagManager.DeezerTagManager;

/**
 * Controller of the main window (fxml/main.fxml): the files table, the tag form, the player and the settings.
 */
public class Controller extends AbstractJsonHandler implements IController {

    /**
     * Text shown in a form field when the selected files have different values.
     */
    public static final String PLACEHOLDER_FOR_DIFFERENT_TAGS = "<different values>";

    /**
     * Log of the program, shown in the debug tab.
     */
    public static IDebugHandler debugHandler;

    /**
     * Shared settings store, read here under the keys DefaultFolder, SaveFormat and
     * LastUpdateCheck, and written under LastUpdateCheck and Language.
     */
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
    /**
     * Item list of the table, set in initDragAndDropArea, so adding to it or clearing it shows in
     * the table at once; hasChangedFiles and saveAllFiles walk this same list.
     */
    private final ObservableList<Mp3TableFile> mp3TableFiles = FXCollections.observableArrayList();
    private ResourceBundle resources;
    private MediaController mediaController;
    /**
     * Null until the first non-empty selection; checkFinFields and the double-click handler test
     * for null before using it.
     */
    private AbstractSelectionHandler selectionHandler;

    @FXML
    private TabPane tabPane;
    @FXML
    private TableView<Mp3TableFile> dragndroparea;
    @FXML
    private GridPane imageGridPane;
    @FXML
    private ImageView albumCoverImage;
    @FXML
    private TextField artistSearchField;
    @FXML
    private TextField songSearchField;
    @FXML
    private TextField artistFin;
    @FXML
    private TextField songFin;
    @FXML
    private TextField trackFin;
    @FXML
    private TextField albumFin;
    @FXML
    private TextField yearFin;
    @FXML
    private TextField albumArtistFin;
    @FXML
    private TextField commentFin;
    @FXML
    private TextField composerFin;
    @FXML
    private TextField copyrightFin;
    @FXML
    private TextField urlFin;
    @FXML
    private ComboBox<Genre> genre;
    @FXML
    private Button saveMp3TagsBtn;
    @FXML
    private Button customizeButton;
    @FXML
    private Button searchBtn;
    @FXML
    private Button searchLyricBtn;
    @FXML
    private Button saveAllBtn;
    @FXML
    private Button playButton;
    @FXML
    private Button pauseButton;
    @FXML
    private Button stopButton;
    @FXML
    private Button forwardButton;
    @FXML
    private Button backwardButton;
    @FXML
    private Slider positionSlider;
    @FXML
    private Label playTime;
    @FXML
    private Button settingsDefaultFolderButton;
    @FXML
    private TextField settingsDefaultFolder;
    @FXML
    private CheckBox sendErrorDataToServer;
    @FXML
    private TextField settingReplacementCharacter;
    @FXML
    private ComboBox<String> settingsSaveFormat;
    @FXML
    private TextArea settingsFilteredWords;
    @FXML
    private CheckBox showAllAlbumCover;
    @FXML
    private CheckBox setVolume;
    @FXML
    private TextField volumeValue;
    @FXML
    private Slider donateSlider;
    @FXML
    private Label donateAmount;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Kept for the error alerts and for the handlers that are created later on each selection.
        this.resources = resources;
        // The log area is created in code rather than taken from the fxml; the same instance goes
        // to the debug handler and to SettingsController.
        final TextArea debugLog = new TextArea();
        debugHandler = new TextareaDebugHandlerImpl(debugLog);

        CoverImageHandler.getInstance().init(resources, imageGridPane, albumCoverImage);
        mediaController = new MediaController(playButton, pauseButton, stopButton, forwardButton, backwardButton, positionSlider, playTime);
        new SettingsController(debugLog, tabPane, settingsDefaultFolderButton, settingsDefaultFolder, this, sendErrorDataToServer,
                settingReplacementCharacter, resources, settingsSaveFormat, settingsFilteredWords, showAllAlbumCover, setVolume,
                volumeValue, donateSlider, donateAmount).initSettings();
        // Runs after initSettings, so the field ends up showing the stored DefaultFolder value.
        settingsDefaultFolder.setText(propertyHandler.getProperty("DefaultFolder"));

        genre.getItems().addAll(Genre.getGenres());
        // Every form field, the genre box included, makes the selection handler re-check the form
        // when it loses focus; gaining focus does nothing.
        for (Node finField : Arrays.asList(artistFin, songFin, trackFin, albumFin, yearFin, genre, albumArtistFin, commentFin, composerFin, copyrightFin, urlFin)) {
            finField.focusedProperty().addListener((observable, oldValue, focused) -> {
                if (!focused) {
                    checkFinFields();
                }
            });
        }

        // readFilesFromFolder clears and fills the list that the table has just been given.
        initDragAndDropArea();
        readFilesFromFolder();

        // Both calls start their own thread, so initialize returns without waiting for the
        // network.
        showMessages();
        checkForUpdate();
    }

    private void initDragAndDropArea() {
        dragndroparea.setItems(mp3TableFiles);
        dragndroparea.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Any change to the selected rows rebuilds the handler; see selectFiles for what happens
        // when nothing is selected.
        dragndroparea.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Mp3TableFile>) change -> selectFiles());
        dragndroparea.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && selectionHandler != null) {
                // Runs on a new thread so the UI thread is not held up, and only once some
                // selection has created a handler.
                new Thread(selectionHandler::createDoubleClickEvent).start();
            }
        });
        dragndroparea.setOnDragOver(event -> {
            // Only drags that carry files are accepted, and only as COPY; other drags are not
            // offered a drop.
            if (event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });
        dragndroparea.setOnDragDropped(event -> {
            // Dropped files go through the same filter as folder reading, so directories are
            // skipped rather than searched, and non-mp3 files are ignored.
            addFiles(event.getDragboard().getFiles());
            event.setDropCompleted(true);
            event.consume();
        });
    }

    /**
     * Creates the selection handler for the selected rows and fills the form with their tags.
     */
    private void selectFiles() {
        // Copied so that dropping the null entry does not touch the selection model's own list.
        final List<Mp3TableFile> selectedFiles = new ArrayList<>(dragndroparea.getSelectionModel().getSelectedItems());
        selectedFiles.remove(null);
        // With no real row selected, the previous handler and the form stay as they were.
        if (selectedFiles.isEmpty()) {
            return;
        }
        if (selectedFiles.size() == 1) {
            // Only the single-file handler is given the resource bundle.
            selectionHandler = new SingleFileSelectionHandler(selectedFiles.get(0), artistSearchField, songSearchField, artistFin, songFin,
                    trackFin, albumFin, yearFin, albumArtistFin, commentFin, composerFin, copyrightFin, urlFin, genre, saveMp3TagsBtn,
                    customizeButton, searchBtn, searchLyricBtn, saveAllBtn, dragndroparea, mediaController, resources);
        } else {
            selectionHandler = new MultipleFileSelectionHandler(selectedFiles, artistSearchField, songSearchField, artistFin, songFin,
                    trackFin, albumFin, yearFin, albumArtistFin, commentFin, composerFin, copyrightFin, urlFin, genre, saveMp3TagsBtn,
                    customizeButton, searchBtn, searchLyricBtn, saveAllBtn, dragndroparea, mediaController);
        }
        // The form is filled first; the context menu is then rebuilt with the full table list, not
        // only the selection.
        selectionHandler.fillMP3FileToForm();
        selectionHandler.createRightClickMenu(resources, mp3TableFiles);
    }

    private void checkFinFields() {
        if (selectionHandler != null) {
            selectionHandler.checkFinFieldsAndID3Wrapper();
        }
    }

    /**
     * Lists the mp3 files of the default folder in the table.
     */
    public void readFilesFromFolder() {
        // Cleared first, so calling this again replaces the rows instead of appending duplicates.
        mp3TableFiles.clear();
        // listFiles returns null when the path is not a readable directory, and the table then
        // stays empty.
        final File[] files = new File(propertyHandler.getProperty("DefaultFolder")).listFiles();
        if (files != null) {
            // File sorts by path name, so "a.mp3" comes before "b.mp3"; the row order follows
            // this.
            Arrays.sort(files);
            addFiles(Arrays.asList(files));
        }
    }

    private void addFiles(List<File> files) {
        for (File file : files) {
            // The extension check ignores case, so "SONG.MP3" passes and "song.mp3.txt" does not.
            if (file.isFile() && isMp3File(file.getName())) {
                try {
                    // A file whose constructor throws IllegalArgumentException is left out
                    // silently; other exceptions are not caught here.
                    mp3TableFiles.add(new Mp3TableFile(file, debugHandler));
                } catch (IllegalArgumentException e) {
                    // not a readable mp3 file: left out of the list
                }
            }
        }
    }

    /**
     * Saves the tags of the selected file (save button and Ctrl+S).
     *
     * @param event the button's event, null for Ctrl+S
     */
    @FXML
    public void saveMP3File(ActionEvent event) {
        // Ctrl+S calls this with a null event, and the disabled state of the button blocks that
        // path too.
        if (saveMp3TagsBtn.isDisabled()) {
            return;
        }
        // The form is checked before saving because Ctrl+S does not move focus, so the last typed
        // value would otherwise never reach the file through a focus-lost check.
        selectionHandler.checkFinFieldsAndID3Wrapper();
        saveFile(selectionHandler.getSingleSelectedFile());
        // Redraws the rows so they show the saved values and the updated changed state.
        dragndroparea.refresh();
    }

    @FXML
    private void saveAllFiles() {
        // Only changed files are written; a failing file is marked changed again in saveFile.
        for (Mp3TableFile mp3TableFile : mp3TableFiles) {
            if (mp3TableFile.isChanged()) {
                saveFile(mp3TableFile);
            }
        }
        // Stays enabled if any save failed, because those files are still marked changed.
        saveAllBtn.setDisable(!hasChangedFiles());
        dragndroparea.refresh();
    }

    private void saveFile(Mp3TableFile mp3TableFile) {
        try {
            // The save format is read from the settings on every save, so a changed setting
            // applies to the next save.
            mp3TableFile.saveMp3File(propertyHandler.getProperty("SaveFormat", "DEFAULT_PROPERTY_SAVE_FORMAT"));
        } catch (Exception e) {
            // The exception is caught here, so one failing file does not stop saveAllFiles, and
            // the file still counts for the save-all button and the quit prompt.
            mp3TableFile.setChanged();
            StaticAlertHandler.createAlert(resources.getString("error.save.header"), resources.getString("error.save.content") + " " + mp3TableFile.getFile().getName(), e, debugHandler);
        }
    }

    /**
     * Searches the albums of the search fields' artist and title and writes the chosen album's tags to the selected files.
     */
    @FXML
    private void searchAlbum() {
        // Deezer comes first and Apple second; the search fields are read once here, so later
        // edits do not change this search.
        final List<AbstractTagManager> tagManagers = Arrays.asList(
                new DeezerTagManager(artistSearchField.getText(), songSearchField.getText(), debugHandler, resources),
                new AppleTagManager(artistSearchField.getText(), songSearchField.getText(), debugHandler, resources));
        final AlbumSearchController albumSearchController = new AlbumSearchController(resources, tagManagers);
        // Captures the current handler, so a selection change while the album window is open does
        // not redirect the result.
        final AbstractSelectionHandler handler = selectionHandler;
        final StringProperty albumId = new SimpleStringProperty();
        // Runs whenever the album window sets a different id; setting the same id again fires no
        // change.
        albumId.addListener((observable, oldValue, id) -> {
            try {
                final AbstractTagManager tagManager = albumSearchController.getCurrentTagManager();
                // One file gets the matching tracks of the album; several files get all songs of
                // the album.
                final List<Mp3TagObject> mp3TagObjects = handler instanceof SingleFileSelectionHandler
                        ? tagManager.searchMatchingMp3Objects(new SongInformationObject(id))
                        : tagManager.findAllSongsOfAnAlbum(new SongInformationObject(id));
                handler.addMp3TagObjectsToSong(mp3TagObjects, resources);
            } catch (IOException e) {
                StaticAlertHandler.createAlert(resources.getString("error.albumSearch.header"), resources.getString("error.albumSearch.content"), e, debugHandler);
            }
        });
        albumSearchController.createAlbumWindow(albumId);
    }

    @FXML
    private void customizeFile() {
        try {
            // Works on the single selected file only.
            final ManipulateAudio manipulateAudio = new ManipulateAudio(debugHandler, new TemporaryFileHandler(selectionHandler.getSingleSelectedFile().getFile()));
            Main.getInstance().createCustomizeWindow(manipulateAudio, manipulateAudio.calculateBytesPerSeconds() / 1000);
        } catch (IOException e) {
            StaticAlertHandler.createAlert(resources.getString("error.customize.header"), resources.getString("error.customize.content"), e, debugHandler);
        }
    }

    /**
     * Ends the program, asking first whether changed files are saved.
     */
    public void handleQuitAction() {
        if (hasChangedFiles()) {
            // Save all quits only when no file is still changed, that is when every save
            // succeeded; otherwise the program keeps running with the error alerts shown. Don't
            // save quits at once.
            StaticAlertHandler.createAlertWithButtons(resources, Alert.AlertType.WARNING, resources.getString("quit.title"), resources.getString("quit.content"),
                    new ButtonType(resources.getString("quit.saveAll")), () -> {
                        saveAllFiles();
                        if (!hasChangedFiles()) {
                            quit();
                        }
                    },
                    new ButtonType(resources.getString("quit.dontSave")), this::quit, true);
        } else {
            quit();
        }
    }

    private boolean hasChangedFiles() {
        // False for an empty table, so the quit then needs no prompt.
        return mp3TableFiles.stream().anyMatch(Mp3TableFile::isChanged);
    }

    private void quit() {
        // Playback is stopped before the temporary directory is deleted and the platform exits.
        mediaController.stopPlaying();
        TemporaryFileHandler.deleteTempDirectory();
        Platform.exit();
    }

    /**
     * Shows the messages of the server that are newer than the last one shown.
     */
    private void showMessages() {
        final Task<String> messageTask = new Task<String>() {
            @Override
            protected String call() throws Exception {
                // A null result means no alert is shown.
                return new MessageHandler(debugHandler, resources).sendGet();
            }
        };
        // Task success and failure handlers run on the JavaFX thread, which is why they can open
        // alerts.
        messageTask.setOnSucceeded(event -> {
            if (messageTask.getValue() != null) {
                StaticAlertHandler.createWebViewAlert(Alert.AlertType.INFORMATION, resources.getString("messages.title"), messageTask.getValue());
            }
        });
        // A failure is only logged, without an alert.
        messageTask.setOnFailed(event -> debugHandler.appendTextToDebugger("Cannot read the messages", messageTask.getException()));
        new Thread(messageTask).start();
    }

    /**
     * Once a day: offers the download if the server has a newer version.
     */
    private void checkForUpdate() {
        // ISO text of the form yyyy-MM-dd, compared as a string with the stored date.
        final String today = LocalDate.now().toString();
        if (today.equals(propertyHandler.getProperty("LastUpdateCheck", "DEFAULT_LAST_UPDATE_CHECK"))) {
            return;
        }
        final Task<String> updateTask = new Task<String>() {
            @Override
            protected String call() throws Exception {
                return readJsonFromUrl(MP3_TAG_FOR_TRACKS_VERSION_URL).getString("version");
            }
        };
        updateTask.setOnSucceeded(event -> {
            // The date is stored only on success, so a failed check is tried again at the next
            // start on the same day.
            propertyHandler.setProperty("LastUpdateCheck", today);
            if (isNewerVersion(updateTask.getValue(), Main.VERSION_NUMBER)) {
                StaticAlertHandler.createAlertWithButtons(resources, Alert.AlertType.INFORMATION, resources.getString("update.title"),
                        resources.getString("update.content") + " " + updateTask.getValue(),
                        new ButtonType(resources.getString("update.download")), () -> openInBrowser(MP3_TAGS_FOR_TRACKS_DOWNLOAD_URL),
                        null, null, true);
            }
        });
        updateTask.setOnFailed(event -> debugHandler.appendTextToDebugger("Cannot check for updates", updateTask.getException()));
        new Thread(updateTask).start();
    }

    /**
     * Compares dot-separated numbers part by part, with a missing part counting as 0: "1.10"
     * against "1.9" gives 10 > 9, so true; "2.0" against "2" is equal, so false. Every part must
     * be a decimal integer for Integer.parseInt.
     */
    private static boolean isNewerVersion(String version, String currentVersion) {
        final String[] parts = version.split("\\.");
        final String[] currentParts = currentVersion.split("\\.");
        for (int i = 0; i < Math.max(parts.length, currentParts.length); i++) {
            final int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            final int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            if (part != currentPart) {
                return part > currentPart;
            }
        }
        return false;
    }

    private void openInBrowser(String url) {
        debugHandler.appendTextToDebugger("Open in the browser: " + url);
        // Opens the address with the host services of the running Main instance.
        Main.getInstance().getHostServices().showDocument(url);
    }

    @FXML
    private void openDonatePage() {
        openInBrowser(PAYPAL_URL);
    }

    @FXML
    private void showAboutDialog() {
        StaticAlertHandler.createAboutDialog(resources.getString("programTitle") + " - v" + Main.VERSION_NUMBER, MP3_TAGS_FOR_TRACKS_URL,
                "images/mp3tagsfortracks_small.png");
    }

    @FXML
    private void switchToEnglish() throws IOException {
        switchLanguage("en");
    }

    @FXML
    private void switchToGerman() throws IOException {
        switchLanguage("de");
    }

    private void switchLanguage(String language) throws IOException {
        // Stored before the reload, so the choice stays in effect on the next start.
        propertyHandler.setProperty("Language", language);
        // The country argument is upper-cased by Locale, giving en_EN or de_DE.
        Main.getInstance().loadView(new Locale(language, language));
    }

    /**
     * @param text text to check
     * @return true if the text has at least one character
     */
    public static boolean isStringNotNullOrEmpty(String text) {
        // False for null and for an empty string; " " counts as not empty.
        return text != null && !text.isEmpty();
    }

    /**
     * @param fileName name of a file
     * @return true if the name ends with .mp3, ignoring case
     */
    public static boolean isMp3File(String fileName) {
        // Lower-cases with the default locale; a null name throws NullPointerException.
        return fileName.toLowerCase().endsWith(".mp3");
    }
}
