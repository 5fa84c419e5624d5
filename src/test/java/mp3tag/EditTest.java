package mp3tag;

import static mp3tag.TestProgram.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.awt.image.BufferedImage;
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
        mp3(folder, "Some Artist feat. Guest - Old Title (Official Video).mp3", 3, "Some Artist", "Old Title");
        open(folder);
        select(0);
        assertEquals("Some Artist", text("artistFin"));
        assertEquals("Old Title", text("songFin"));
        assertEquals("Some Artist Guest", text("artistSearchField"));
        assertEquals("Old Title ", text("songSearchField"));

        edit("songFin", "New Title");
        edit("albumFin", "Some Album");
        assertEquals("* Some Artist feat. Guest - Old Title (Official Video).mp3", fx(() -> table().getItems().get(0).getName()));
        click("saveMp3TagsBtn");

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
        retag(mp3(folder, "a.mp3", 3, "Artist", "Title"), tag -> tag.setComment("old comment"));
        Stage stage = open(folder);
        select(0);
        assertEquals("old comment", text("commentFin"));

        edit("commentFin", "");
        edit("artistFin", "AC/DC: Live?");
        run(() -> stage.getScene().getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.S, false, true, false, false)));

        Path saved = folder.resolve("AC_DC_ Live_ - Title.mp3");
        waitUntil(() -> Files.exists(saved));
        ID3v2 tag = read(saved).getId3v2Tag();
        assertEquals("AC/DC: Live?", tag.getArtist());
        assertNull(tag.getComment());
    }

    @Test
    void severalFilesShowTheirCommonValuesAndSaveAllWritesAnEditToEach() throws Exception {
        retag(mp3(folder, "1.mp3", 3, "First Artist", "One"), tag -> tag.setGenre(17));
        mp3(folder, "2.mp3", 3, "Second Artist", "Two");
        mp3(folder, "3.mp3", 3, "Third Artist", "Three");
        open(folder);
        select(0, 1, 2);
        assertEquals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS, text("artistFin"));
        ComboBox<Genre> genre = node("genre");
        assertSame(Genre.Placeholder, fx(genre::getValue));
        Button save = node("saveMp3TagsBtn");
        assertTrue(save.isDisabled());

        edit("albumFin", "Common Album");
        assertEquals("* 2.mp3", fx(() -> table().getItems().get(1).getName()));
        click("saveAllBtn");

        String[] artists = {"First Artist", "Second Artist", "Third Artist"};
        String[] titles = {"One", "Two", "Three"};
        for (int i = 0; i < 3; i++) {
            Path saved = folder.resolve(artists[i] + " - " + titles[i] + ".mp3");
            waitUntil(() -> Files.exists(saved));
            ID3v2 tag = read(saved).getId3v2Tag();
            assertEquals("Common Album", tag.getAlbum());
            assertEquals(artists[i], tag.getArtist());
            assertEquals(i == 0 ? 17 : -1, tag.getGenre());
        }
        assertEquals("Second Artist - Two.mp3", fx(() -> table().getItems().get(1).getName()));
        Button saveAll = node("saveAllBtn");
        assertTrue(saveAll.isDisabled());
    }

    @Test
    void aDroppedCoverIsShownAndSavedInTheTag() throws Exception {
        mp3(folder, "Artist - Title.mp3", 3, "Artist", "Title");
        Path cover = folder.resolve("cover.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", cover.toFile());
        open(folder);
        select(0);

        GridPane coverPane = node("imageGridPane");
        ImageView coverView = node("albumCoverImage");
        drop(coverPane, cover.toFile());
        waitUntil(() -> coverView.getImage().getWidth() == 40);
        assertTrue(coverPane.getChildren().contains(coverView));
        click("saveMp3TagsBtn");

        waitUntil(() -> table().getItems().get(0).getMp3File().getId3v2Tag().getAlbumImage() != null);
        ID3v2 tag = read(folder.resolve("Artist - Title.mp3")).getId3v2Tag();
        assertEquals("image/jpeg", tag.getAlbumImageMimeType());
        assertEquals(40, ImageIO.read(new java.io.ByteArrayInputStream(tag.getAlbumImage())).getWidth());
    }

    @Test
    void deleteTagsOfTheRowMenuEmptiesTheForm() throws Exception {
        mp3(folder, "Artist - Title.mp3", 3, "Artist", "Title");
        open(folder);
        select(0);

        MenuItem deleteTags = fx(() -> table().getContextMenu().getItems().stream().filter(item -> "Delete tags".equals(item.getText())).findFirst().orElseThrow());
        run(deleteTags::fire);
        assertEquals("", text("artistFin") == null ? "" : text("artistFin"));
        assertEquals("* Artist - Title.mp3", fx(() -> table().getItems().get(0).getName()));
        click("saveMp3TagsBtn");

        waitUntil(() -> !table().getItems().get(0).isChanged());
        Mp3File saved = read(folder.resolve("Artist - Title.mp3"));
        assertNull(saved.hasId3v2Tag() ? saved.getId3v2Tag().getArtist() : null);
        assertNull(saved.hasId3v2Tag() ? saved.getId3v2Tag().getTitle() : null);
    }
}
