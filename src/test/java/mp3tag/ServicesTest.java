/*
 * Checks what the program asks its servers: the messages shown at start, the update check that
 * runs once a day, and the error report after a failed save. Settings are set and read through the
 * PropertyFileHandler singleton, and requests are counted in the log returned by standInOutput.
 * close puts DeveloperMode back to false after closeAll because aNewerVersionIsOfferedOnceADay
 * turns it on.
 */
package mp3tag;

import static mp3tag.TestProgram.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.web.WebView;

import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the program asks its own servers: messages, updates and error reports.
 */
class ServicesTest {
    private final PropertyFileHandler properties = PropertyFileHandler.getInstance();

    @TempDir
    Path folder;

    @AfterEach
    void close() throws Exception {
        closeAll();
        properties.setProperty("DeveloperMode", "false");
    }

    private long requests(String start) {
        // Counts the log lines that begin with the given request, such as a GET of one path.
        return standInOutput().stream().filter(line -> line.startsWith(start)).count();
    }

    @Test
    void theMessagesSinceTheLastOneAreShownAtStart() throws Exception {
        // Only messages newer than this date are shown; after OK the date moves on to that of the
        // newest message shown.
        properties.setProperty("lastMessageDate", "2026-11-01 00:00:00");
        open(folder);

        DialogPane messages = dialog("Messages");
        WebView view = (WebView) messages.getContent();
        // The script returns an empty string while the page has no body yet, so the wait can poll
        // during loading.
        waitUntil(() -> String.valueOf(view.getEngine().executeScript("document.body ? document.body.textContent : ''")).contains("two services"));
        assertTrue(fx(() -> (String) view.getEngine().executeScript("document.body.textContent")).contains("iTunes too"));
        press(messages, "OK");
        closed(messages);
        assertEquals("2026-12-01 09:30:00", properties.getProperty("lastMessageDate"));
    }

    @Test
    void aNewerVersionIsOfferedOnceADay() throws Exception {
        properties.setProperty("DeveloperMode", "true");
        // A last check dated yesterday makes a check due today.
        properties.setProperty("LastUpdateCheck", LocalDate.now().minusDays(1).toString());
        open(folder);

        DialogPane update = dialog("Update");
        assertEquals("A new version is available: 2.1.0", fx(update::getContentText));
        press(update, "Download");
        closed(update);
        TextArea log = node("debugLog");
        // The Download choice is checked through the line it writes to the debug log.
        waitUntil(() -> log.getText().contains("Open in the browser: https://tagger-home.example/Mp3TagsForTracks/download"));
        assertEquals(LocalDate.now().toString(), properties.getProperty("LastUpdateCheck"));

        // Both request counts are taken before the restart; the new message request shows that the
        // second start went through, and after a further second the version request must not have
        // repeated on the same day.
        long checks = requests("GET tagger-home.example/Mp3TagsForTracks/dist/version.json");
        long messageChecks = requests("GET www.musicserver.example/mp3tagsfortracks/userMessages/");
        closeAll();
        open(folder);
        waitUntil(() -> requests("GET www.musicserver.example/mp3tagsfortracks/userMessages/") > messageChecks);
        Thread.sleep(1000);
        assertEquals(checks, requests("GET tagger-home.example/Mp3TagsForTracks/dist/version.json"));
    }

    @Test
    void aFailedSaveIsShownAndReportedToTheErrorServer() throws Exception {
        Path song = mp3(folder, "a.mp3", 3, "Artist", "Title");
        open(folder);
        select(0);
        // The file is deleted after it was listed, so saving its edit fails.
        Files.delete(song);
        edit("songFin", "Other Title");
        click("saveMp3TagsBtn");

        DialogPane error = dialog("Cannot save");
        press(error, "OK");
        closed(error);
        // The report line must carry the same text as the dialog.
        waitUntil(() -> standInOutput().stream().anyMatch(line -> line.startsWith("error report ") && line.contains("Cannot save: The tags cannot be saved to a.mp3")));
    }
}
