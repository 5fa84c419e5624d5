/*
 * Checks that the tag form shows the selected files, that an edit marks its row with a leading "*
 * ", and that saving writes the tags and renames the file to "artist - title". Single-file tests
 * select one row and save with the save button or Ctrl+S. Multi-file tests build three tagged
 * files with threeFiles, select all three and read the renamed results back through
 * savedThreeFiles, which relies on the ARTISTS and TITLES arrays. Covers are made by png and
 * dropped on the cover pane, and the row menu is driven through rowMenu.
 */
package mp3tag;

import static mp3tag.TestProgram.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import mp3tag.items.Genre;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Editing tags: one file, several files, the cover and the row menu.
 */
class EditTest {
    /**
     * ARTISTS and TITLES are used by the same index: file i + 1 gets ARTISTS[i] and TITLES[i] and
     * is expected back as, for example, "Second Artist - Two.mp3" for i = 1.
     */
    private static final String[] ARTISTS = {"First Artist", "Second Artist", "Third Artist"};
    private static final String[] TITLES = {"One", "Two", "Three"};

    @TempDir
    Path folder;

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    private String text(String id) throws Exception {
        TextField field = node(id);
        return fx(field::getText);
    }

    @Test
    void oneFileIsFilledIntoTheFormAndSavedUnderItsNewName() throws Exception {
        // The form fields take artist and title from the tag. The search fields are built from the
        // file name instead: "feat." is dropped, giving "Some Artist Guest", and the bracket part
        // is cut, leaving "Old Title " with a trailing space.
        mp3(folder, "Some Artist feat. Guest - Old Title (Official Video).mp3", 3, "Some Artist", "Old Title");
        open(folder);
        select(0);
        assertEquals("Some Artist", text("artistFin"));
        assertEquals("Old Title", text("songFin"));
        assertEquals("Some Artist Guest", text("artistSearchField"));
        assertEquals("Old Title ", text("songSearchField"));

        edit("songFin", "New Title");
        edit("albumFin", "Some Album");
        // Until the save, the row name carries the "* " mark of an unsaved change.
        assertEquals("* Some Artist feat. Guest - Old Title (Official Video).mp3", fx(() -> table().getItems().get(0).getName()));
        click("saveMp3TagsBtn");

        // The new name comes from the tag artist and the edited title; a single file in the folder
        // shows that the old name was replaced and not copied.
        Path saved = folder.resolve("Some Artist - New Title.mp3");
        waitUntil(() -> Files.exists(saved));
        assertEquals(1, list(folder).length);
        ID3v2 tag = read(saved).getId3v2Tag();
        assertEquals("Some Artist", tag.getArtist());
        assertEquals("New Title", tag.getTitle());
        assertEquals("Some Album", tag.getAlbum());
        assertEquals("Some Artist - New Title.mp3", fx(() -> table().getItems().get(0).getName()));
    }

    @Test
    void ctrlSSavesAnEmptiedFieldAsClearedAndReplacesCharactersThatNoFileNameHolds() throws Exception {
        // retag adds a comment so the test can check that an emptied field removes it.
        retag(mp3(folder, "a.mp3", 3, "Artist", "Title"), file -> file.getId3v2Tag().setComment("old comment"));
        Stage stage = open(folder);
        select(0);
        assertEquals("old comment", text("commentFin"));

        edit("commentFin", "");
        edit("artistFin", "AC/DC: Live?");
        // The four booleans are shift, control, alt and meta, so this is a released S with control
        // held, sent to the root of the main scene.
        run(() -> stage.getScene().getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.S, false, true, false, false)));

        // The "/", ":" and "?" of the artist each become "_" in the file name, giving "AC_DC_
        // Live_ - Title.mp3", while the tag keeps the text unchanged.
        Path saved = folder.resolve("AC_DC_ Live_ - Title.mp3");
        waitUntil(() -> Files.exists(saved));
        ID3v2 tag = read(saved).getId3v2Tag();
        assertEquals("AC/DC: Live?", tag.getArtist());
        // An emptied field is saved as no comment at all, so getComment returns null rather than
        // an empty string.
        assertNull(tag.getComment());
    }

    @Test
    void aSaveThatCannotWriteTheNewFileKeepsTheOldOne() throws Exception {
        mp3(folder, "a.mp3", 3, "Artist", "Title");
        // A folder with content already sits at the target name, so writing "Artist - Title.mp3"
        // fails; a.mp3 must keep its old artist after the "Cannot save" dialog.
        Files.createDirectories(folder.resolve("Artist - Title.mp3").resolve("in the way"));
        open(folder);
        select(0);
        edit("albumFin", "Some Album");
        click("saveMp3TagsBtn");

        press(dialog("Cannot save"), "OK");
        assertEquals("Artist", read(folder.resolve("a.mp3")).getId3v2Tag().getArtist());
    }

    /** Writes a png image of this width. */
    private byte[] png(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image is always 30 pixels high; only its width matters, as it tells covers apart
        // after saving.
        ImageIO.write(new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Three files with ID3v1 and ID3v2 tags of these genres; the first has the cover, if one is given. */
    private void threeFiles(int[] genres, byte[] cover) throws Exception {
        for (int i = 0; i < 3; i++) {
            // genre and first are copied into locals because the lambda below may only use
            // effectively final variables.
            int genre = genres[i];
            boolean first = i == 0;
            retag(mp3(folder, (i + 1) + ".mp3", 3, ARTISTS[i], TITLES[i]), file -> {
                file.setId3v1Tag(new ID3v1Tag());
                file.getId3v1Tag().setGenre(genre);
                file.getId3v2Tag().setGenre(genre);
                // Only file 1 gets the cover, so for the other two the saved image is expected to
                // be null.
                if (first && cover != null) {
                    file.getId3v2Tag().setAlbumImage(cover, "image/png");
                }
            });
        }
    }

    /** Waits until the three files are saved under their new names and reads them. */
    private Mp3File[] savedThreeFiles() throws Exception {
        Mp3File[] saved = new Mp3File[3];
        for (int i = 0; i < 3; i++) {
            Path file = folder.resolve(ARTISTS[i] + " - " + TITLES[i] + ".mp3");
            // Each file is awaited under its new name before it is read, because the save and
            // rename finish after the click.
            waitUntil(() -> Files.exists(file));
            saved[i] = read(file);
        }
        return saved;
    }

    @Test
    void severalFilesShowTheirCommonValuesAndSaveAllWritesAnEditToEach() throws Exception {
        // File 1 has a different genre from the others, so the genre box shows Genre.Placeholder.
        int[] genres = {17, 13, 13};
        byte[] cover = png(40);
        threeFiles(genres, cover);
        open(folder);
        select(0, 1, 2);
        // The three artists differ, so the artist field shows the placeholder; the single-file
        // save button is disabled while several rows are selected.
        assertEquals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS, text("artistFin"));
        ComboBox<Genre> genre = node("genre");
        assertSame(Genre.Placeholder, fx(genre::getValue));
        Button save = node("saveMp3TagsBtn");
        assertTrue(save.isDisabled());

        edit("albumFin", "Common Album");
        // The album edit marks every selected row, checked here on row 2.
        assertEquals("* 2.mp3", fx(() -> table().getItems().get(1).getName()));
        click("saveAllBtn");

        // Only the album becomes common; each file keeps its own artist, its genre in both tags
        // and, for file 1 only, its cover.
        Mp3File[] saved = savedThreeFiles();
        for (int i = 0; i < 3; i++) {
            ID3v2 tag = saved[i].getId3v2Tag();
            assertEquals("Common Album", tag.getAlbum());
            assertEquals(ARTISTS[i], tag.getArtist());
            assertEquals(genres[i], tag.getGenre());
            assertEquals(genres[i], saved[i].getId3v1Tag().getGenre());
            assertArrayEquals(i == 0 ? cover : null, tag.getAlbumImage());
        }
        assertEquals("Second Artist - Two.mp3", fx(() -> table().getItems().get(1).getName()));
        Button saveAll = node("saveAllBtn");
        // Once everything is saved, the save-all button is disabled again.
        assertTrue(saveAll.isDisabled());
    }

    @Test
    void aCoverDroppedOnSeveralFilesIsSavedInEach() throws Exception {
        // File 1 starts with a 20-pixel-wide cover and the dropped one is 40 wide, so the width
        // shows which cover was saved.
        threeFiles(new int[] {13, 13, 13}, png(20));
        Path cover = folder.resolve("cover.png");
        Files.write(cover, png(40));
        open(folder);
        select(0, 1, 2);

        drop(node("imageGridPane"), cover.toFile());
        ImageView coverView = node("albumCoverImage");
        // Waiting for the 40-wide image confirms that the drop was loaded before the edit and the
        // save.
        waitUntil(() -> coverView.getImage().getWidth() == 40);
        edit("albumFin", "Common Album");
        click("saveAllBtn");

        for (Mp3File saved : savedThreeFiles()) {
            // Every file, not only the one that had a cover, must now hold the dropped 40-wide
            // image.
            assertEquals(40, ImageIO.read(new ByteArrayInputStream(saved.getId3v2Tag().getAlbumImage())).getWidth());
        }
    }

    @Test
    void aDroppedCoverIsShownAndSavedInTheTag() throws Exception {
        mp3(folder, "Artist - Title.mp3", 3, "Artist", "Title");
        Path cover = folder.resolve("cover.png");
        Files.write(cover, png(40));
        open(folder);
        select(0);

        GridPane coverPane = node("imageGridPane");
        ImageView coverView = node("albumCoverImage");
        drop(coverPane, cover.toFile());
        waitUntil(() -> coverView.getImage().getWidth() == 40);
        assertTrue(coverPane.getChildren().contains(coverView));
        click("saveMp3TagsBtn");

        // The wait on the row's own file, not on the disk, marks the end of the save before the
        // file is read from disk.
        waitUntil(() -> table().getItems().get(0).getMp3File().getId3v2Tag().getAlbumImage() != null);
        ID3v2 tag = read(folder.resolve("Artist - Title.mp3")).getId3v2Tag();
        // The dropped png is stored in the tag as jpeg, with its width of 40 kept.
        assertEquals("image/jpeg", tag.getAlbumImageMimeType());
        assertEquals(40, ImageIO.read(new ByteArrayInputStream(tag.getAlbumImage())).getWidth());
    }

    /** Chooses the item of the row menu. */
    private void rowMenu(String text) throws Exception {
        // orElseThrow fails the test if the row menu has no item with this text.
        MenuItem item = fx(() -> table().getContextMenu().getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow());
        run(item::fire);
    }

    @Test
    void deleteTagsOfTheRowMenuEmptiesTheForm() throws Exception {
        mp3(folder, "Artist - Title.mp3", 3, "Artist", "Title");
        open(folder);
        select(0);

        rowMenu("Delete tags");
        // After deleting tags the field may hold null or an empty string; both count as empty.
        assertEquals("", text("artistFin") == null ? "" : text("artistFin"));
        assertEquals("* Artist - Title.mp3", fx(() -> table().getItems().get(0).getName()));
        click("saveMp3TagsBtn");

        waitUntil(() -> !table().getItems().get(0).isChanged());
        Mp3File saved = read(folder.resolve("Artist - Title.mp3"));
        // After the save the file may have no ID3v2 tag at all, and then the artist counts as
        // missing too.
        assertNull(saved.hasId3v2Tag() ? saved.getId3v2Tag().getArtist() : null);
        assertNull(saved.hasId3v2Tag() ? saved.getId3v2Tag().getTitle() : null);
    }

    @Test
    void pasteTagMarksTheSelectedRowAndSaveAllWritesThePastedTags() throws Exception {
        mp3(folder, "a.mp3", 3, "Copied Artist", "Copied Title");
        mp3(folder, "b.mp3", 3, "Other Artist", "Other Title");
        open(folder);
        select(0);
        // The tag of a.mp3 is copied and pasted onto b.mp3, which alone is marked and then renamed
        // after the copied artist and title.
        rowMenu("Copy tag");
        select(1);

        rowMenu("Paste tag");
        assertEquals("* b.mp3", fx(() -> table().getItems().get(1).getName()));
        click("saveAllBtn");

        Path saved = folder.resolve("Copied Artist - Copied Title.mp3");
        waitUntil(() -> Files.exists(saved));
        assertEquals("Copied Artist", read(saved).getId3v2Tag().getArtist());
        assertEquals("Copied Title", read(saved).getId3v2Tag().getTitle());
        // a.mp3 keeps its name because only the pasted row had a change to save.
        assertTrue(Files.exists(folder.resolve("a.mp3")));
    }
}
