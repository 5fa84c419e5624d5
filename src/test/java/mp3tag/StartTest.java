/*
 * Checks what the main window lists at start and after a drop, and that closing it with an unsaved
 * edit asks first. listsTheMp3FilesOfTheDefaultFolder mixes two real songs with a text file, a
 * folder named like an mp3 and an mp3 name that holds text, and expects only the two songs.
 */
package mp3tag;

import static mp3tag.TestProgram.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start, the files table and quitting.
 */
class StartTest {
    @TempDir
    Path folder;

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    @Test
    void listsTheMp3FilesOfTheDefaultFolder() throws Exception {
        mp3(folder, "b.mp3", 3, null, null);
        // The upper-case extension still counts, and a.MP3 is expected in the first row although
        // it was created after b.mp3.
        mp3(folder, "a.MP3", 5, "Some Artist", "Some Title");
        Files.writeString(folder.resolve("notes.txt"), "no song");
        Files.createDirectory(folder.resolve("folder.mp3"));
        Files.writeString(folder.resolve("damaged.mp3"), "no song\n".repeat(500));

        Stage stage = open(folder);

        assertEquals("Mp3TagsForTracks - v2.0.0", stage.getTitle());
        assertEquals(2, fx(() -> table().getItems().size()));
        assertEquals("a.MP3", fx(() -> table().getItems().get(0).getName()));
        assertEquals("Some Artist", fx(() -> table().getItems().get(0).getArtist()));
        assertEquals("Some Title", fx(() -> table().getItems().get(0).getTitle()));
        assertEquals("0:05", fx(() -> table().getItems().get(0).getLengthInMintutes()));
        assertEquals(128, fx(() -> table().getItems().get(1).getBitrate()));
        // The path column holds the folder of the file, not the file's full path.
        assertEquals(folder.toString(), fx(() -> table().getItems().get(1).getPath()));

        Path dropped = mp3(Files.createDirectory(folder.resolve("other")), "dropped.mp3", 3, null, null);
        // A file dropped from another folder is added as a third row at the end.
        drop(table(), dropped.toFile());
        assertEquals(3, fx(() -> table().getItems().size()));
        assertEquals("dropped.mp3", fx(() -> table().getItems().get(2).getName()));
    }

    @Test
    void quittingWithAChangedFileAsksFirstAndCancelKeepsTheWindow() throws Exception {
        mp3(folder, "a.mp3", 3, "Some Artist", "Some Title");
        Stage stage = open(folder);
        select(0);
        edit("artistFin", "Another Artist");
        assertEquals("* a.mp3", fx(() -> table().getItems().get(0).getName()));

        later(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        DialogPane question = dialog("Unsaved changes");
        // Cancel must keep the window open and leave the artist on disk unchanged.
        press(question, "Cancel");

        closed(question);
        assertTrue(stage.isShowing());
        assertEquals("Some Artist", read(folder.resolve("a.mp3")).getId3v2Tag().getArtist());
    }
}
