/*
 * Drives the customize window and the player of the main window against a generated 20-second mp3
 * in a temporary folder, and checks what the labels show and what ends up on disk. Every test
 * opens the folder and selects the first row. The customize and press helpers open the cut window,
 * fill its two fields and close it again by a button. The player test reads its progress from the
 * time label through played, and closeAll runs after each test.
 */
package mp3tag;

import static mp3tag.TestProgram.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cutting the start or end of a song, and the player.
 */
class CustomizeAndPlayTest {
    /**
     * JUnit gives each test a new empty folder here and deletes it afterwards, so files from one
     * test never reach the next.
     */
    @TempDir
    Path folder;

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    /** Opens the customize window of the first file and enters the seconds to cut, leaving each field. */
    private Scene customize(String fromBegin, String fromEnd) throws Exception {
        click("customizeButton");
        // The window is picked among the open windows by its title and cast to Stage to reach its
        // scene.
        Stage window = (Stage) window(w -> w instanceof Stage && "Customize".equals(((Stage) w).getTitle()));
        focus(window);
        Scene scene = window.getScene();
        Button play = fx(() -> (Button) scene.lookup("#playButtonBegin"));
        // After typing, focus goes to the play button so that the field is left; both fields are
        // left to the same button.
        typeAndLeave(fx(() -> (TextField) scene.lookup("#removeFromBegin")), fromBegin, play);
        typeAndLeave(fx(() -> (TextField) scene.lookup("#removeFromEnd")), fromEnd, play);
        return scene;
    }

    private void press(Scene scene, String buttonId) throws Exception {
        Button button = fx(() -> (Button) scene.lookup(buttonId));
        // The button is fired through later, and the wait that follows ensures that the file is
        // only checked once the window has closed.
        later(button::fire);
        waitUntil(() -> !scene.getWindow().isShowing());
    }

    @Test
    void okWritesTheShorterFileAndCancelLeavesIt() throws Exception {
        Path song = mp3(folder, "song.mp3", 20, null, null);
        long size = Files.size(song);
        open(folder);
        select(0);

        // Cutting 2 seconds from the start of 20 makes the time label show 0:18; Cancel must then
        // leave the file at its old byte size.
        Scene cancelled = customize("2", "0");
        assertEquals("0:18", fx(() -> ((Label) cancelled.lookup("#time")).getText()));
        press(cancelled, "#cancelButton");
        assertEquals(size, Files.size(song));

        // Cutting 2 from the start and 1 from the end gives 20 - 2 - 1 = 17, the length read back
        // after OK.
        Scene accepted = customize("2", "1");
        assertEquals("46.7 KB", fx(() -> ((Label) accepted.lookup("#kilobytes")).getText()));
        press(accepted, "#okButton");
        assertEquals(17, read(song).getLengthInSeconds());
    }

    @Test
    void aClearedFieldCutsNothing() throws Exception {
        Path song = mp3(folder, "song.mp3", 20, null, null);
        open(folder);
        select(0);

        Scene scene = customize("2", "0");
        // Clearing the begin field again means no cut at all, so the label returns to the full
        // 0:20 and OK writes the song at 20 seconds.
        typeAndLeave(fx(() -> (TextField) scene.lookup("#removeFromBegin")), "", fx(() -> scene.lookup("#playButtonBegin")));
        assertEquals("0:20", fx(() -> ((Label) scene.lookup("#time")).getText()));
        press(scene, "#okButton");
        assertEquals(20, read(song).getLengthInSeconds());
    }

    @Test
    void aFileThatIsNoLongerAnMp3ShowsTheCustomizeError() throws Exception {
        Path song = mp3(folder, "song.mp3", 20, null, null);
        open(folder);
        select(0);
        // The file is overwritten after it has been listed, so it is still in the table but no
        // longer reads as an mp3 when the customize button is pressed.
        Files.writeString(song, "no song\n".repeat(500));

        click("customizeButton");
        TestProgram.press(dialog("Cannot customize"), "OK");
    }

    @Test
    void moreSecondsThanTheSongHasShowTheWarning() throws Exception {
        Path song = mp3(folder, "song.mp3", 20, null, null);
        open(folder);
        select(0);

        // A 25-second cut exceeds the 20-second song, so the warning shows, the size reads 0.0 KB
        // and OK leaves the length at 20.
        Scene scene = customize("25", "0");

        assertTrue(fx(() -> scene.lookup("#secondWarning").isVisible()));
        assertEquals("0.0 KB", fx(() -> ((Label) scene.lookup("#kilobytes")).getText()));
        press(scene, "#okButton");
        assertEquals(20, read(song).getLengthInSeconds());
    }

    /** The seconds played that the time label shows, as in "00:12/00:20". */
    private static int played(Label time) throws Exception {
        String text = fx(time::getText);
        // The total may read 19 or 20 seconds, so the pattern accepts both; substring(3, 5) takes
        // the played seconds, for example "12" from "00:12/00:20".
        assertTrue(text.matches("00:\\d\\d/00:(19|20)"), text);
        return Integer.parseInt(text.substring(3, 5));
    }

    @Test
    void playForwardPauseAndStop() throws Exception {
        mp3(folder, "song.mp3", 20, null, null);
        open(folder);
        select(0);
        Button play = node("playButton");
        Button pause = node("pauseButton");
        Button stop = node("stopButton");
        Label time = node("playTime");
        Slider position = node("positionSlider");

        mouseClick(play);
        // The wait ends once 1 to 5 seconds have played, which shows that playback started, well
        // before the end of the song.
        waitUntil(() -> time.getText().matches("00:0[1-5]/00:(19|20)"));
        assertTrue(fx(pause::isVisible));
        assertFalse(fx(play::isVisible));
        int before = played(time);
        mouseClick(node("forwardButton"));
        // The forward button must move the time at least 10 seconds ahead; the next wait then
        // shows that playing continues after the jump.
        waitUntil(() -> played(time) >= before + 10);
        int forward = played(time);
        waitUntil(() -> played(time) > forward);

        mouseClick(pause);
        // Half a second lets the pause take hold; after 1.5 more seconds the played time must not
        // have moved.
        Thread.sleep(500);
        int paused = played(time);
        Thread.sleep(1500);
        assertEquals(paused, played(time));
        assertTrue(fx(play::isVisible));

        // Stop clears the time label, puts the slider back to 0, shows the play button again and
        // disables stop.
        mouseClick(stop);
        assertEquals("", fx(time::getText));
        assertEquals(0, fx(position::getValue));
        assertTrue(fx(play::isVisible));
        assertTrue(fx(stop::isDisabled));
    }
}
