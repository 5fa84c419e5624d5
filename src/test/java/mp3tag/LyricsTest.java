/*
 * Runs the lyric search from the main window and also directly through ChartlyricManager, then
 * checks the lyric written to the file and the lines the server log from standInOutput records.
 * The UI tests go from the search button through dialogs titled Lyrics: chooseLyric picks a result
 * by its text, and editLyric returns the lyric it was shown before it optionally replaces it.
 * anEnteredLyricIsSentAndFoundByTheNextSearch depends on its first search finding nothing and on
 * the entered lyric being kept, so that its second search lists it.
 */
package mp3tag;

import static mp3tag.TestProgram.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;

import mp3tag.lyricManager.ChartlyricManager;
import mp3tag.lyricManager.LyricResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Lyrics from the stand-ins of the program's own server and of ChartLyrics.
 */
class LyricsTest {
    @TempDir
    Path folder;

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    /** Waits for the dialog with the lyric to edit, and presses OK with this text in it. */
    private String editLyric(String header, String text) throws Exception {
        DialogPane edit = dialog("Lyrics");
        assertEquals(header, fx(edit::getHeaderText));
        TextArea lyric = fx(() -> (TextArea) edit.lookup(".text-area"));
        // The text is read before any replacement, so the return value is what the program
        // offered; a null text leaves the lyric as it is.
        String shown = fx(lyric::getText);
        if (text != null) {
            run(() -> lyric.setText(text));
        }
        press(edit, "OK");
        closed(edit);
        return shown;
    }

    private void chooseLyric(String result) throws Exception {
        DialogPane choice = dialog("Lyrics");
        // Items are matched by their toString. If nothing matches, the box is left unchanged and
        // OK is still pressed. The cast to ComboBox<Object> lets setValue take an item whose type
        // is unknown here.
        run(() -> ((ComboBox<?>) choice.lookup(".combo-box")).getItems().stream().filter(item -> item.toString().equals(result))
                .findFirst().ifPresent(item -> ((ComboBox<Object>) choice.lookup(".combo-box")).setValue(item)));
        press(choice, "OK");
        closed(choice);
    }

    @Test
    void aFoundLyricIsWrittenToTheFileAndSentToTheServer() throws Exception {
        mp3(folder, "The Example Band - Night Drive.mp3", 3, null, null);
        open(folder);
        select(0);

        click("searchLyricBtn");
        chooseLyric("The Example Band - Night Drive");
        assertEquals("We drive along the empty road\nThe radio is all we know", editLyric("Check and edit the lyrics", null));
        // The row is marked changed only after the edit dialog's OK, so the save waits for that
        // mark.
        waitUntil(() -> table().getItems().get(0).isChanged());
        click("saveMp3TagsBtn");

        waitUntil(() -> !table().getItems().get(0).isChanged());
        assertEquals("We drive along the empty road\nThe radio is all we know", read(folder.resolve("The Example Band - Night Drive.mp3")).getId3v2Tag().getLyrics());
        waitUntil(() -> standInOutput().contains("lyric kept: The Example Band - Night Drive"));
    }

    @Test
    void anEnteredLyricIsSentAndFoundByTheNextSearch() throws Exception {
        mp3(folder, "Harbour Lights - Lanterns.mp3", 3, null, null);
        open(folder);
        select(0);

        click("searchLyricBtn");
        // The first search finds nothing, so the program asks for the lyric to be entered instead.
        DialogPane noLyric = dialog("No lyrics found");
        press(noLyric, "OK");
        editLyric("Enter the lyrics", "Lanterns on the water");
        waitUntil(() -> standInOutput().contains("lyric kept: Harbour Lights - Lanterns"));

        click("searchLyricBtn");
        chooseLyric("Harbour Lights - Lanterns");
        assertEquals("Lanterns on the water", editLyric("Check and edit the lyrics", null));
    }

    @Test
    void chartLyricsAnswersAreReadWithoutTheirEmptyLastElement() throws Exception {
        open(folder);
        ChartlyricManager chartLyrics = new ChartlyricManager(ResourceBundle.getBundle("bundles.i18n_en"));

        List<LyricResult> found = chartLyrics.findSongs("The Example Band", "Night Drive");
        assertEquals(1, found.size());
        assertEquals("The Example Band - Night Drive", found.get(0).toString());
        assertEquals("7002", found.get(0).getLyricId());
        String lyric = "We drive along the empty road\nThe radio is all we know";
        // The checksum must be the MD5 hex of the lyric's UTF-8 bytes; signum 1 keeps the
        // BigInteger positive, and %032x pads it to 32 digits.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(lyric.getBytes(StandardCharsets.UTF_8)))),
                found.get(0).getLyricChecksum());
        assertEquals(lyric, chartLyrics.loadLyric(found.get(0)));

        // A search without results gives null, not an empty list.
        assertNull(chartLyrics.findSongs("Nobody", "Nothing"));
    }
}
