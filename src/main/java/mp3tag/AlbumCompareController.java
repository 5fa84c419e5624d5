/*
 * Shows a modal window that sets songs found on the web beside the user's selected files, lets the
 * user reorder the files by dragging rows, and on accept writes the ordered list into a list
 * property supplied by the caller. The constructor copies both inputs, pads the file list with
 * empty placeholders until it is at least as long as the song list, and then pre-orders the files
 * by title similarity. The right-hand table is bound directly to selectedFiles, so the
 * drag-and-drop handlers reorder the same list that accept hands back.
 */
package mp3tag;

import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;

import mp3tag.items.Mp3TableFile.EmptyMp3TableFile;
import mp3tag.items.Mp3TableFile.IMp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.utils.StringSimilarity;

public class AlbumCompareController {

    /**
     * Carries only the dragged row's index, so a drag can be resolved only against the same
     * table's items.
     */
    private static final DataFormat SERIALIZED_MIME_TYPE =
            new DataFormat("application/x-java-serialized-object");

    private final ObservableList<Mp3TagObject> foundedSongs = FXCollections.observableArrayList();
    /**
     * Holds copies of the caller's files plus any placeholders; reordering never touches the
     * caller's list.
     */
    private final ObservableList<IMp3TableFile> selectedFiles = FXCollections.observableArrayList();
    private final ResourceBundle bundle;

    /**
     * Constructor.
     *
     * @param foundedSongs  songs from web
     * @param selectedFiles selected files
     * @param bundle        resource bundle
     */
    public AlbumCompareController(List<Mp3TagObject> foundedSongs, List<Mp3TableFile> selectedFiles, ResourceBundle bundle) {

        this.foundedSongs.addAll(foundedSongs);
        this.selectedFiles.addAll(selectedFiles);

        // Example: 12 found songs and 10 files append 2 EmptyMp3TableFile rows, making 12; with
        // fewer songs than files nothing is added.
        if (foundedSongs.size() > selectedFiles.size()) {
            // The bound uses the constructor parameters, which this loop does not change; the
            // field this.selectedFiles grows on each add, so using its size would shrink the count
            // as the loop runs.
            for (int i = 0; i < foundedSongs.size() - selectedFiles.size(); i++) {
                this.selectedFiles.add(new EmptyMp3TableFile());
            }
        }

        // Must run after padding: the sort swaps selectedFiles at indices up to
        // foundedSongs.size()-1, which exist only because the list is now at least that long.
        sortSelectedFilesBySimilarity();

        this.bundle = bundle;
    }

    /**
     * Show compare window.
     *
     * @param listValue list as result
     */
    @SuppressWarnings("unchecked")
    public void createAlbumCompareWindow(SimpleListProperty listValue) {
        Stage myDialog = new Stage();
        myDialog.setTitle(bundle.getString("albumCompareWindow.headline"));    //the dialog
        BorderPane borderPane = new BorderPane();
        borderPane.getStylesheets().add(getClass().getClassLoader().getResource("fxml/theme.css").toString());

        Label headline = new Label(bundle.getString("albumCompareWindow.headline"));
        headline.setFont(Font.font(20));

        Label hint = new Label(bundle.getString("albumCompareWindow.hint"));
        VBox topBox = new VBox(5, headline, hint);
        topBox.setAlignment(Pos.CENTER);
        borderPane.setTop(topBox);

        TableView albumSongsTable = new TableView();
        albumSongsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // With no selection model, the found-songs table is display-only and its rows cannot be
        // selected.
        albumSongsTable.setSelectionModel(null);
        TableColumn trackNr = new TableColumn<>();
        trackNr.setSortable(false);
        trackNr.setMinWidth(30);
        trackNr.setMaxWidth(30);
        // PropertyValueFactory looks up a trackNumber property or getter on each Mp3TagObject by
        // reflection; the other columns resolve their names the same way.
        trackNr.setCellValueFactory(
                new PropertyValueFactory<Mp3TagObject, String>("trackNumber"));
        TableColumn artist = new TableColumn(bundle.getString("dragnDropTableArtist"));
        artist.setSortable(false);
        artist.setCellValueFactory(
                new PropertyValueFactory<Mp3TagObject, String>("artist"));
        TableColumn song = new TableColumn(bundle.getString("dragnDropTableTitle"));
        song.setSortable(false);
        song.setCellValueFactory(
                new PropertyValueFactory<Mp3TagObject, String>("song"));
        albumSongsTable.getColumns().addAll(trackNr, artist, song);
        albumSongsTable.setItems(foundedSongs);
        borderPane.setLeft(albumSongsTable);


        //List that should be order
        TableView<IMp3TableFile> selectedSongsTable = new TableView<>();
        Tooltip tooltip = new Tooltip("Sort by drag and drop");
        selectedSongsTable.setTooltip(tooltip);
        selectedSongsTable.setCursor(Cursor.HAND);
        selectedSongsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Single selection matches the drop handler, which selects exactly the moved row.
        selectedSongsTable.getSelectionModel().setSelectionMode(
                SelectionMode.SINGLE
        );
        selectedSongsTable.setPadding(new Insets(0, 0, 0, 10));
        TableColumn selectedArtist = new TableColumn(bundle.getString("dragnDropTableArtist"));

        // iMp3TableFile is the object, it should be similar to the values
        selectedArtist.setCellValueFactory(
                new PropertyValueFactory<IMp3TableFile, String>("artist"));

        TableColumn selectedSong = new TableColumn(bundle.getString("dragnDropTableTitle"));
        selectedSong.setCellValueFactory(
                new PropertyValueFactory<IMp3TableFile, String>("title"));

        TableColumn path = new TableColumn(bundle.getString("dragnDropTablePath"));
        path.setCellValueFactory(
                new PropertyValueFactory<IMp3TableFile, String>("path"));

        selectedSongsTable.getColumns().addAll(selectedArtist, selectedSong, path);
        selectedSongsTable.setItems(selectedFiles);

        addDragAndDropToTable(selectedSongsTable);

        borderPane.setCenter(selectedSongsTable);
        Button acceptButton = new Button(bundle.getString("albumCompareWindow.acceptButton"));
        acceptButton.setOnAction(event -> {
            Task<Void> task = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    // The task only posts the assignment to the FX thread, so it succeeds almost
                    // at once; listValue then holds this controller's selectedFiles list itself.
                    Platform.runLater(() -> listValue.set(selectedFiles));
                    return null;
                }
            };

            Thread taskThread = new Thread(task);
            taskThread.start();
            // Task state handlers are invoked on the FX application thread, and this code is
            // already running there, so they cannot fire before these two registrations are made.
            task.setOnSucceeded(successEvent -> myDialog.close());
            task.setOnFailed(w -> Controller.debugHandler.appendTextToDebugger("Erro in Compare Album", task.getException()));
        });
        HBox buttonRow = new HBox(20, acceptButton);
        buttonRow.setPadding(new Insets(10, 5, 10, 5));
        buttonRow.setAlignment(Pos.CENTER_RIGHT);
        borderPane.setBottom(buttonRow);
        Scene scene = new Scene(borderPane, 800, 400);
        myDialog.setScene(scene);
        // The window blocks other application windows, but show() returns at once; the result
        // arrives only through listValue.
        myDialog.initModality(Modality.APPLICATION_MODAL);
        myDialog.show();
    }

    private void addDragAndDropToTable(TableView<IMp3TableFile> selectedSongsTable) {
        selectedSongsTable.setRowFactory(tv -> {
            TableRow<IMp3TableFile> row = new TableRow<>();
            row.setOnDragDetected(event -> {
                // Rows with no item cannot start a drag.
                if (!row.isEmpty()) {
                    Integer index = row.getIndex();
                    Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                    db.setDragView(row.snapshot(null, null));
                    ClipboardContent cc = new ClipboardContent();
                    cc.put(SERIALIZED_MIME_TYPE, index);
                    db.setContent(cc);
                    event.consume();
                }
            });

            row.setOnDragOver(event -> {
                Dragboard db = event.getDragboard();
                if (db.hasContent(SERIALIZED_MIME_TYPE)) {
                    // A drop is accepted only over a row other than the one the drag started from.
                    if (row.getIndex() != (Integer) db.getContent(SERIALIZED_MIME_TYPE)) {
                        event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                        event.consume();
                    }
                }
            });

            row.setOnDragDropped(event -> {
                Dragboard db = event.getDragboard();
                if (db.hasContent(SERIALIZED_MIME_TYPE)) {
                    int draggedIndex = (Integer) db.getContent(SERIALIZED_MIME_TYPE);
                    // The item is removed before the insert index is computed. Example: [A,B,C,D],
                    // drag row 0 onto row 2: after removal [B,C,D], insert at 2 gives [B,C,A,D],
                    // so a downward move lands just after the target item.
                    IMp3TableFile draggedMp3File = selectedSongsTable.getItems().remove(draggedIndex);

                    int dropIndex;

                    if (row.isEmpty()) {
                        // Dropping on an empty row appends the item at the end of the shortened
                        // list.
                        dropIndex = selectedSongsTable.getItems().size();
                    } else {
                        dropIndex = row.getIndex();
                    }
                    selectedSongsTable.getItems().add(dropIndex, draggedMp3File);

                    event.setDropCompleted(true);
                    selectedSongsTable.getSelectionModel().select(dropIndex);
                    event.consume();
                }
            });
            return row;
        });
    }

    /**
     * Sort files by similarity on title
     */
    private void sortSelectedFilesBySimilarity() {

        // For each position i, every found song j is checked, and when the title at i is similar
        // enough to song j, positions i and j are swapped. The item now at i is compared against
        // the remaining songs. Example: files [X,Y], songs [y,x]: at i=0, X matches x at j=1,
        // giving [Y,X]; at i=1, X matches x at j=1, and swapping 1 with 1 changes nothing.
        for (int i = 0; i < selectedFiles.size(); i++) {
            for (int j = 0; j < foundedSongs.size(); j++) {

                // Placeholders at position i are never matched, but a swap with a real file can
                // still move them to position j.
                if (!(selectedFiles.get(i) instanceof EmptyMp3TableFile)) {
                    if (StringSimilarity.similarity(selectedFiles.get(i).getTitle(),
                            foundedSongs.get(j).getSong()) > AbstractTagManager.DEFAULT_SIMILARITY_LEVEL) {

                        Collections.swap(selectedFiles, i, j);
                    }
                }
            }
        }

    }
}
