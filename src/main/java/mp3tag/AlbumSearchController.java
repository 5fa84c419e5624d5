/*
 * Builds and runs a modal dialog that lists albums from a chain of tag managers and reports the
 * album the user picks. The constructor queries the tag managers in list order, moving on while a
 * query yields no albums, and fills a tree table under a hidden root. createAlbumWindow builds the
 * dialog around that table and wires three buttons: switch to the next tag manager, load the next
 * page of results, and accept the selection. Loading runs in background tasks that hand results
 * back with Platform.runLater, while the shared fields tagManagerIndex, currentTagManager,
 * albumListObject and offset track which source and page are shown.
 */
package mp3tag;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;

import mp3tag.items.Album;
import mp3tag.property.PropertyFileHandler;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.tagManager.AlbumListObject;

/**
 * <p>
 * Controller class for loads a list with all albums. Include song count, artist and album cover
 * </p>
 */
public class AlbumSearchController {

    private final ResourceBundle bundle;
    /**
     * Position of currentTagManager in tagManagers; it only ever grows, so a tag manager once
     * passed is never queried again.
     */
    private int tagManagerIndex = 0;
    private AbstractTagManager currentTagManager;
    private final List<AbstractTagManager> tagManagers;
    /**
     * Result of the most recent query; the paging task reads its next URL and then replaces it,
     * and the change-manager task replaces it too.
     */
    private AlbumListObject albumListObject;
    /**
     * Number of albums requested beyond the first page for the current tag manager; it grows by
     * DEFAULT_ALBUM_LOAD_LIMIT per page and is reset to 0 when the tag manager changes.
     */
    private int offset = 0;
    private final PropertyFileHandler propertyFileHandler = PropertyFileHandler.getInstance();
    /**
     * Hidden root of the table; every album is a direct child of it, so clearing its children
     * empties the table.
     */
    private final TreeItem<Album> albumItems = new TreeItem<>(new Album("", "", 0, "", ""));
    private final TreeTableView<Album> treeTableView = new TreeTableView<>(albumItems);
    private final Button changeTagManagerButton = new Button();
    private final Button chooseBtn = new Button();
    private final Button incrementLimitButton = new Button();
    /**
     * One progress bar shared by the load buttons, set as the graphic of whichever button started
     * a background load.
     */
    private final ProgressBar bar = new ProgressBar();

    /**
     * Loads a list of albums by its search keyword.<br>
     * This list is set to 3 by default.<br>
     * You can load additional 3 songs by clicking on the release button.<br>
     *
     * @param bundle      {@link ResourceBundle} for language settings.
     * @param tagManagers List of imported {@link AbstractTagManager}.
     */
    public AlbumSearchController(ResourceBundle bundle, List<AbstractTagManager> tagManagers) {
        this.bundle = bundle;
        this.tagManagers = tagManagers;

        // The first tag manager is tried first; an empty list makes get(0) throw here.
        currentTagManager = tagManagers.get(tagManagerIndex);

        //as long as no songs are found for the search query, the tagmanagerindex is increased
        albumListObject = createAlbumList(currentTagManager);

        removeAllAlbumsFromTable();
        // albumListObject stays null only when the last tag manager tried threw, in which case the
        // table is left empty.
        if (albumListObject != null) {
            addAlbumsToTable(albumListObject);
        }
    }

    public AlbumListObject getAlbumListObject() {
        return albumListObject;
    }

    /**
     * Queries the given tag manager and, when the result is null, has no album list or an empty
     * one, advances to the next tag manager and recurses on it; with three managers where only the
     * third finds albums, the call recurses twice and returns the third's list. When no manager is
     * left, the last result is returned even if it is null or empty. An IOException is logged and
     * treated like an empty result.
     */
    private AlbumListObject createAlbumList(AbstractTagManager tagManager) {
        AlbumListObject albumList = null;
        try {
            albumList = tagManager.createAlbumList();
        } catch (IOException e) {
            tagManager.getDebugHandler().appendTextToDebugger("Exception in search for album in " + tagManager.getClass(), e);
        }

        if ((albumList == null || albumList.getAlbumList() == null || albumList.getAlbumList().isEmpty())
                && incrementTagManagerIndex()) {

            // The recursion uses currentTagManager, which incrementTagManagerIndex has just moved
            // forward, not the tagManager argument.
            return createAlbumList(currentTagManager);
        }
        return albumList;
    }

    /**
     * Moves to the next tag manager and returns true, or returns false once the index passes the
     * end; the index is incremented even then, so later calls keep returning false. The change
     * button is hidden as soon as the last manager is reached, since none follows it.
     */
    private boolean incrementTagManagerIndex() {
        tagManagerIndex++;

        if (tagManagerIndex < tagManagers.size()) {
            currentTagManager = tagManagers.get(tagManagerIndex);
            Controller.debugHandler.appendTextToDebugger("Change tag manager to " + currentTagManager.toString());
            if (tagManagerIndex == tagManagers.size() - 1) {
                changeTagManagerButton.setVisible(false);
            }

            return true;
        }

        changeTagManagerButton.setVisible(false);
        return false;
    }

    /**
     * Creates a new album window to select the matching album.
     *
     * @param stringPropertyResult receives the id of the chosen album
     */
    public void createAlbumWindow(StringProperty stringPropertyResult) {
        Stage myDialog = new Stage();
        // Columns read Album values by property name through TreeItemPropertyValueFactory, so
        // Album needs matching accessors for id, name, albumName and image.
        TreeTableColumn<Album, Integer> columnId = new TreeTableColumn<>(bundle.getString("table.noTracks"));
        TreeTableColumn<Album, String> columnName = new TreeTableColumn<>(bundle.getString("table.artist"));
        TreeTableColumn<Album, String> columnAlbumName = new TreeTableColumn<>(bundle.getString("table.album"));
        TreeTableColumn<Album, ImageView> columnImage = new TreeTableColumn<>(bundle.getString("table.albumCover"));

        columnId.setCellValueFactory(new TreeItemPropertyValueFactory<>("id"));
        columnName.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));
        columnAlbumName.setCellValueFactory(new TreeItemPropertyValueFactory<>("albumName"));
        columnImage.setCellValueFactory(new TreeItemPropertyValueFactory<>("image"));

        // With covers enabled, the image column takes the ImageView straight from getImage instead
        // of through the property-name factory.
        if (getShowAllAlbumCover())
            columnImage.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getValue().getImage()));

        // the cover column is only shown if the setting is enabled
        if (getShowAllAlbumCover()) {
            treeTableView.getColumns().add(columnImage);
        }

        treeTableView.getColumns().add(columnName);
        treeTableView.getColumns().add(columnAlbumName);
        treeTableView.getColumns().add(columnId);

        // The root only groups the rows, so it is hidden and row 0 is the first album.
        treeTableView.setShowRoot(false);

        // the table fills the dialog width and its columns share that width
        treeTableView.prefWidthProperty().bind(myDialog.widthProperty());
        treeTableView.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);

        // the layout of the window "Trackchooser"
        BorderPane layout = new BorderPane();
        VBox outerContainer = new VBox(20);
        // The stylesheet is looked up on the classpath; getResource returns null when it is
        // absent, and toString then throws.
        outerContainer.getStylesheets().add(getClass().getClassLoader().getResource("fxml/theme.css").toString());
        VBox.setVgrow(outerContainer, Priority.ALWAYS);
        HBox hbButtons = new HBox(130);
        hbButtons.setAlignment(Pos.BOTTOM_RIGHT);
        hbButtons.setPadding(new Insets(0, 10, 10, 20));

        //in the hbButtons contained button
        chooseBtn.setDefaultButton(true);
        chooseBtn.setText(bundle.getString("album.nextStep"));
        // Choose stays disabled until the selection listener sees a non-null row, so it cannot
        // accept while albumId[0] is still null.
        chooseBtn.setDisable(true);
        chooseBtn.setAlignment(Pos.BASELINE_CENTER);
        chooseBtn.setId("albumChooseBtn");

        incrementLimitButton.setDefaultButton(false);
        incrementLimitButton.setAlignment(Pos.BASELINE_CENTER);

        changeTagManagerButton.setDefaultButton(false);
        changeTagManagerButton.setText(bundle.getString("album.changeTagManager"));
        changeTagManagerButton.setAlignment(Pos.BASELINE_CENTER);
        // Visible only while a later tag manager exists: with three managers it shows at index 0
        // or 1 and hides at index 2.
        changeTagManagerButton.setVisible(tagManagerIndex < tagManagers.size() - 1);

        HBox.setHgrow(changeTagManagerButton, Priority.ALWAYS);
        HBox.setHgrow(incrementLimitButton, Priority.ALWAYS);
        HBox.setHgrow(chooseBtn, Priority.ALWAYS);
        incrementLimitButton.setMaxWidth(300);
        chooseBtn.setMaxWidth(300);

        incrementLimitButton.getStyleClass().add("button-limit");
        changeTagManagerButton.getStyleClass().add("button-change-tag-manager");

        hbButtons.getChildren().addAll(changeTagManagerButton, incrementLimitButton, chooseBtn);

        // array with the selected albumId
        String[] albumId = new String[1];

        // value of the treeTableView is listened, as soon as the user selects an entry
        treeTableView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // The one-element array lets these lambdas share a changing value, since captured
            // locals must be effectively final; each new selection overwrites it, and a cleared
            // selection keeps the last id.
            if (newValue != null) {
                albumId[0] = newValue.getValue().getAlbumId();
                chooseBtn.setDisable(false);
            }
        });

        // Selecting row 0 fires the listener, so the first album is preselected and Choose is
        // enabled; with an empty table nothing is selected.
        treeTableView.getSelectionModel().select(0);

        outerContainer.getChildren().addAll(treeTableView, hbButtons);
        layout.setCenter(outerContainer);

        // the treeTableView is inserted into the scene
        Scene scene = new Scene(layout, 800, 400);
        myDialog.setScene(scene);
        // The dialog blocks input to other windows, but show returns at once, so the choice
        // arrives later through stringPropertyResult.
        myDialog.initModality(Modality.APPLICATION_MODAL);
        myDialog.show();

        // sets focus to the first row of the treeTableView
        Platform.runLater(() -> {
            // Deferred until the window is shown, so focus and selection apply to a displayed
            // table.
            treeTableView.requestFocus();
            treeTableView.getSelectionModel().select(0);
            treeTableView.getFocusModel().focus(0);
        });

        // if the user double-clicks an entry, the selected album is accepted
        treeTableView.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                acceptAlbum(stringPropertyResult, albumId, myDialog);
            }
        });

        changeTagManagerButton.setOnAction(event -> changeTagManager());

        // if a album is selected, this is transferred back to the controller, so that the selected albumId
        // can be processed in the main controller
        chooseBtn.setOnAction(event -> acceptAlbum(stringPropertyResult, albumId, myDialog));

        // loads additional albums
        incrementLimitButton.setOnAction(event -> incrementLimit(currentTagManager, myDialog));
    }

    /**
     * Switches the table to the next tag manager: clears the rows, resets paging, shows a spinner
     * placeholder and disables its own button while a background task queries.
     */
    private void changeTagManager() {
        changeTagManagerButton.setGraphic(bar);
        changeTagManagerButton.setText("");
        changeTagManagerButton.setDisable(true);
        ProgressIndicator progress = new ProgressIndicator();
        progress.setMaxSize(90, 90);
        treeTableView.setPlaceholder(new StackPane(progress));

        removeAllAlbumsFromTable();
        offset = 0;
        incrementLimitButton.setVisible(false);
        // Advanced on the UI thread before the task starts, so the task queries the new manager;
        // when none is left, currentTagManager stays as it was.
        incrementTagManagerIndex();

        Task<Void> changeTagManagerTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // createAlbumList may skip further tag managers that return nothing; rows are
                // added on the UI thread through runLater.
                albumListObject = createAlbumList(currentTagManager);
                if (albumListObject != null) {
                    Platform.runLater(() -> addAlbumsToTable(albumListObject));
                }

                return null;
            }
        };

        bar.progressProperty().bind(changeTagManagerTask.progressProperty());
        new Thread(changeTagManagerTask).start();

        changeTagManagerTask.setOnSucceeded(event -> {
            // With no albums, a text placeholder replaces the spinner and Choose is hidden; the
            // change button is restored either way.
            if(albumListObject == null || albumListObject.getTotalResults() == 0){
                treeTableView.setPlaceholder(new Label("Keine weiteren Lieder gefunden."));
                chooseBtn.setVisible(false);
            }
            changeTagManagerButton.setGraphic(null);
            changeTagManagerButton.setDisable(false);
            changeTagManagerButton.setText(bundle.getString("album.changeTagManager"));
        });

        changeTagManagerTask.setOnFailed(event -> {
            Controller.debugHandler.appendTextToDebugger("Error in Change Tag Manager", changeTagManagerTask.getException());
        });
    }

    /**
     * Loads the next page from the same tag manager and appends its albums after the existing rows
     * instead of replacing them.
     */
    private void incrementLimit(AbstractTagManager songTagManager, Stage myDialog) {
        incrementLimitButton.setGraphic(bar);
        incrementLimitButton.setText("");
        incrementLimitButton.setDisable(true);
        Task<AlbumListObject> loadNewAlbs = new Task<AlbumListObject>() {
            @Override
            protected AlbumListObject call() throws Exception {
                // With a limit of 3, the first click sets offset to 3 and the second to 6.
                offset = offset + AbstractTagManager.DEFAULT_ALBUM_LOAD_LIMIT;
                // albumListObject is read before it is replaced, so each page continues from the
                // next URL of the page before it.
                albumListObject = songTagManager.createAlbumList(albumListObject.getNextUrl(), offset);
                Platform.runLater(() -> addAlbumsToTable(albumListObject));

                return albumListObject;
            }
        };

        bar.progressProperty().bind(loadNewAlbs.progressProperty());
        new Thread(loadNewAlbs).start();

        // The button text is set again by addAlbumsToTable, so only the graphic and disabled state
        // are restored here.
        loadNewAlbs.setOnSucceeded(event -> {
            incrementLimitButton.setGraphic(null);
            incrementLimitButton.setDisable(false);
        });

        loadNewAlbs.setOnFailed(event -> {
            Controller.debugHandler.appendTextToDebugger("Error in Album Search Controller", loadNewAlbs.getException());
        });
    }

    /**
     * After choosing an album the process popup for this album will be started
     *
     * @param result    The result of the selection
     * @param albumId   Holds the id of the selected album
     * @param myDialog  The dialog itself
     */
    public void acceptAlbum(StringProperty result, String[] albumId, Stage myDialog) {
        // With a dialog, its scene is swapped for a loading label; a null dialog skips both the
        // label and the later close.
        if (myDialog != null) {
            BorderPane root = new BorderPane();
            Label label = new Label();
            label.setText(bundle.getString("albumDialog.loadingSong"));
            label.setId("loadingSongLabel");
            label.setAlignment(Pos.CENTER);
            label.setFont(Font.font("Verdana", FontWeight.BOLD, 20));
            root.setCenter(label);
            myDialog.setScene(new Scene(root, 799, 400));
        }

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                // The result is written on the UI thread, so listeners bound to it run there.
                Platform.runLater(() -> result.set(albumId[0]));

                return null;
            }
        };

        new Thread(task).start();

        task.setOnSucceeded(event -> {
            if (myDialog != null)
                myDialog.close();
        });

        task.setOnFailed(event -> {
            Controller.debugHandler.appendTextToDebugger("Error in Album Search Controller", task.getException());
        });
    }

    /**
     * Adds the retrieved albums into the treeTableView
     *
     * @param albumListObject Object list of all retrieved albums
     */
    private void addAlbumsToTable(AlbumListObject albumListObject) {
        // Rows are only appended, so callers clear the table first when a new search starts.
        for (Album album : albumListObject.getAlbumList()) {
            TreeItem<Album> item = new TreeItem<>(album);
            albumItems.getChildren().add(item);
        }

        incrementLimitButton.setText(bundle.getString("album.loadAdditionalSongs"));

        // With 10 total results, a limit of 3 and offset 6, 10 > 9 keeps the button visible; at
        // offset 9, 10 > 12 fails and it hides.
        incrementLimitButton.setVisible(albumListObject.getTotalResults() > AbstractTagManager.DEFAULT_ALBUM_LOAD_LIMIT + offset);
    }

    /**
     * Reads the album cover setting.
     *
     * @return {@code true} if the album covers should be displayed in the album list.
     */
    private boolean getShowAllAlbumCover() {
        // Boolean.parseBoolean yields true only for the text true in any letter case; any other
        // text yields false.
        return Boolean.parseBoolean(propertyFileHandler.getProperty("ShowAllAlbumCover", "DEFAULT_PROPERTY_TRUE"));
    }

    private void removeAllAlbumsFromTable() {
        albumItems.getChildren().clear();
    }

    /**
     * Reflects every switch, so after changeTagManager it names the manager whose albums are
     * shown.
     */
    public AbstractTagManager getCurrentTagManager() {
        return currentTagManager;
    }
}
