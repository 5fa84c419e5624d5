/*
 * End-to-end tests of the album search. Each test writes mp3 files into a JUnit temporary folder
 * with TestProgram helpers, opens that folder in the program and selects rows. It then presses the
 * search button and works the album window and the dialogs that follow through node lookups. At
 * the end it checks the saved ID3v2 tags, the form fields or the album table rows. Nodes are read
 * through fx and changed through run, and buttons are fired through later.
 */
package mp3tag;

import static mp3tag.TestProgram.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mpatric.mp3agic.ID3v2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Window;

import mp3tag.items.Album;
import mp3tag.items.Genre;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Album search on the stand-ins of Deezer and iTunes.
 */
class AlbumSearchTest {
    /**
     * JUnit gives each test its own new folder.
     */
    @TempDir
    Path folder;

    @AfterEach
    void close() throws Exception {
        // Closes all windows after each test, so none of them carries over into the next test.
        closeAll();
    }

    /** Presses the search button and waits for the album window. */
    private Scene searchAlbums() throws Exception {
        click("searchBtn");
        // The album window is the one whose scene contains #albumChooseBtn.
        return window(w -> w.getScene() != null && w.getScene().lookup("#albumChooseBtn") != null).getScene();
    }

    @SuppressWarnings("unchecked")
    private TreeTableView<Album> albums(Scene albumWindow) throws Exception {
        // Takes the first tree table found in the album window.
        return fx(() -> (TreeTableView<Album>) albumWindow.lookup(".tree-table-view"));
    }

    private void choose(Scene albumWindow, int row) throws Exception {
        TreeTableView<Album> albums = albums(albumWindow);
        // The row is selected before the choose button is fired, so the button acts on that album.
        run(() -> albums.getSelectionModel().select(row));
        Button next = fx(() -> (Button) albumWindow.lookup("#albumChooseBtn"));
        later(next::fire);
    }

    private void type(String fieldId, String text) throws Exception {
        TextField field = node(fieldId);
        // Setting the text in code does not move focus, so no focus-lost check runs on the field.
        run(() -> field.setText(text));
    }

    @Test
    void oneFileGetsTheChosenTrackOfTheChosenAlbum() throws Exception {
        mp3(folder, "The Example Band - Blue Days.mp3", 3, null, null);
        open(folder);
        select(0);

        Scene albumWindow = searchAlbums();
        assertEquals("Blue Days", fx(() -> albums(albumWindow).getRoot().getChildren().get(0).getValue().getAlbumName()));
        choose(albumWindow, 0);
        // Choosing index 1 in the track box selects the second track, which the checks below
        // expect to be track 2, "Evening Rain".
        DialogPane choice = dialog("Choose the track");
        run(() -> ((ComboBox<?>) choice.lookup(".combo-box")).getSelectionModel().select(1));
        press(choice, "OK");
        closed(choice);
        click("saveMp3TagsBtn");

        // The expected file name shows that saving renames the file from the new artist and title.
        Path saved = folder.resolve("The Example Band feat. Guest Singer - Evening Rain.mp3");
        // Waits, because the renamed file may appear only after some delay.
        waitUntil(() -> Files.exists(saved));
        ID3v2 tag = read(saved).getId3v2Tag();
        assertEquals("Evening Rain", tag.getTitle());
        assertEquals("2", tag.getTrack());
        assertEquals("Blue Days", tag.getAlbum());
        assertEquals("2019", tag.getYear());
        assertEquals("The Example Band", tag.getAlbumArtist());
        // The genre is compared by its ID3 id, looked up by name.
        assertEquals(Genre.getGenreByName("Pop").getId(), tag.getGenre());
        assertNotNull(tag.getAlbumImage());
    }

    @Test
    void severalFilesGetTheAlbumsTracksInTheCompareWindowsOrder() throws Exception {
        mp3(folder, "a.mp3", 3, null, "Open Sky");
        mp3(folder, "b.mp3", 3, null, "Morning Light");
        mp3(folder, "c.mp3", 3, null, "Night Drive");
        mp3(folder, "d.mp3", 3, null, "Bonus Track");
        open(folder);
        // Selecting all four rows makes the search use the multiple-file handler.
        select(0, 1, 2, 3);
        type("artistSearchField", "The Example Band");
        type("songSearchField", "Harbour");

        choose(searchAlbums(), 0);
        // The compare window is found by its stage title.
        Window compare = window(w -> w instanceof javafx.stage.Stage && "Match the files with the tracks".equals(((javafx.stage.Stage) w).getTitle()));
        Button accept = fx(() -> (Button) compare.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> "Accept".equals(((Button) b).getText())).findFirst().orElseThrow());
        later(accept::fire);
        waitUntil(() -> !compare.isShowing());
        click("saveAllBtn");

        // Titles are listed in track order: Morning Light is track 1, Night Drive track 2 and Open
        // Sky track 3.
        String[] titles = {"Morning Light", "Night Drive", "Open Sky"};
        for (int track = 1; track <= 3; track++) {
            Path saved = folder.resolve("The Example Band - " + titles[track - 1] + ".mp3");
            waitUntil(() -> Files.exists(saved));
            ID3v2 tag = read(saved).getId3v2Tag();
            assertEquals(String.valueOf(track), tag.getTrack());
            assertEquals("Live at the Harbour", tag.getAlbum());
        }
        // The file without a matching track keeps its name and gets no album.
        assertNull(read(folder.resolve("d.mp3")).getId3v2Tag().getAlbum());
    }

    @Test
    void whenDeezerFindsNothingITunesIsAsked() throws Exception {
        mp3(folder, "Harbour Lights - Slow Tide.mp3", 3, null, null);
        open(folder);
        select(0);

        Scene albumWindow = searchAlbums();
        // The first album row comes from iTunes, which the request check at the end of this test
        // confirms.
        assertEquals("Quiet Harbour", fx(() -> albums(albumWindow).getRoot().getChildren().get(0).getValue().getAlbumName()));
        choose(albumWindow, 0);

        TextField album = node("albumFin");
        // Waits until the chosen album's tags have reached the form.
        waitUntil(() -> "Quiet Harbour".equals(album.getText()));
        ComboBox<Genre> genre = node("genre");
        assertEquals("Jazz", fx(() -> genre.getValue().toString()));
        TextField track = node("trackFin");
        assertEquals("1", fx(track::getText));
        assertTrue(standInOutput().stream().anyMatch(line -> line.startsWith("GET itunes.apple.com/lookup?entity=song&id=303")));
    }

    @Test
    void changeServiceShowsTheITunesAlbumsInTheTableOnTheJavaFxThread() throws Exception {
        mp3(folder, "The Example Band - Morning Light.mp3", 3, null, null);
        open(folder);
        select(0);
        Scene albumWindow = searchAlbums();
        TreeTableView<Album> albums = albums(albumWindow);
        List<Boolean> changedOnFxThread = new ArrayList<>();
        // Records, for each change of the album rows, whether it ran on the JavaFX thread.
        run(() -> albums.getRoot().getChildren().addListener((ListChangeListener<TreeItem<Album>>) change -> changedOnFxThread.add(Platform.isFxApplicationThread())));

        Button changeService = fx(() -> (Button) albumWindow.getRoot().lookupAll(".button-change-tag-manager").iterator().next());
        later(changeService::fire);
        // Waits both for the two iTunes albums and for the change button to be enabled again.
        waitUntil(() -> albums.getRoot().getChildren().size() == 2 && !changeService.isDisabled());
        assertTrue(standInOutput().stream().anyMatch(line -> line.startsWith("GET itunes.apple.com/search?term=The+Example+Band")));
        // Exactly three changes are expected, and every one of them on the JavaFX thread.
        assertEquals(List.of(true, true, true), changedOnFxThread);
    }

    @Test
    void loadMoreAddsTheNextAlbums() throws Exception {
        mp3(folder, "a.mp3", 3, null, null);
        open(folder);
        select(0);
        type("artistSearchField", "The Example Band");
        // Leaves the title empty, so the search goes by the artist only.
        type("songSearchField", "");

        Scene albumWindow = searchAlbums();
        TreeTableView<Album> albums = albums(albumWindow);
        assertEquals(3, fx(() -> albums.getRoot().getChildren().size()));
        Button loadMore = fx(() -> (Button) albumWindow.getRoot().lookupAll(".button-limit").iterator().next());
        later(loadMore::fire);
        waitUntil(() -> albums.getRoot().getChildren().size() == 6);
        // A disabled button ignores fire, so the second load has to wait until the button is
        // enabled again.
        waitUntil(() -> !loadMore.isDisabled());
        later(loadMore::fire);
        // The second load adds only one album, and the load-more button is then hidden.
        waitUntil(() -> albums.getRoot().getChildren().size() == 7);
        assertFalse(fx(loadMore::isVisible));
        assertEquals("Live at the Harbour", fx(() -> albums.getRoot().getChildren().get(6).getValue().getAlbumName()));
    }
}
