/*
 * Checks the settings tab, switching the default folder and switching the language through the
 * menu, and reads the PropertyFileHandler singleton to see what was stored. close sets Language
 * back to en after closeAll because deutschShowsGermanLabelsAndTheNewWindowAsksBeforeQuitting
 * switches to German. The replacement-character test resets its own setting before it goes on.
 */
package mp3tag;

import static mp3tag.TestProgram.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings tab and the language menu.
 */
class SettingsTest {
    @TempDir
    Path folder;

    @AfterEach
    void close() throws Exception {
        closeAll();
        PropertyFileHandler.getInstance().setProperty("Language", "en");
    }

    private void showSettings() throws Exception {
        TabPane tabs = node("tabPane");
        // Tab 1 is the settings tab, shown as "Einstellungen" in German.
        run(() -> tabs.getSelectionModel().select(1));
    }

    @Test
    void theReplacementCharacterIsSavedOnlyIfAFileNameCanHoldIt() throws Exception {
        open(folder);
        showSettings();
        TextField character = node("settingReplacementCharacter");
        TextField other = node("settingsDefaultFolder");
        // Each entry is an input and a part of the expected tooltip, with null meaning the input
        // is accepted. A rejected input turns the field red, explains why in its tooltip and
        // leaves the stored "_". "-" comes last so that the accepted style and value can be
        // checked after the loop.
        for (String[] entry : new String[][] {{"", "must not be empty"}, {"/", "cannot hold"}, {"-", null}}) {
            typeAndLeave(character, entry[0], other);
            if (entry[1] != null) {
                assertTrue(fx(character::getStyle).contains("rgba(255,0,0,0.35)"));
                assertTrue(fx(() -> character.getTooltip().getText()).contains(entry[1]));
                assertEquals("_", PropertyFileHandler.getInstance().getProperty("filenameReplacementCharacter"));
            }
        }
        assertEquals("-fx-background-color: white;", fx(character::getStyle));
        assertEquals("-", PropertyFileHandler.getInstance().getProperty("filenameReplacementCharacter"));
        // The underscore is put back so that later file names use it again.
        PropertyFileHandler.getInstance().setProperty("filenameReplacementCharacter", "_");

        CheckBox setVolume = node("setVolume");
        assertTrue(fx(setVolume::isDisabled));
        Slider donate = node("donateSlider");
        run(() -> donate.setValue(12));
        Label amount = node("donateAmount");
        // The slider value of 12 appears in the amount text as "12,- EUR".
        assertEquals("Amount: 12,- EUR", fx(amount::getText));
    }

    @Test
    void aNewDefaultFolderIsListed() throws Exception {
        mp3(folder, "old.mp3", 3, null, null);
        Path newFolder = Files.createDirectory(folder.resolve("new"));
        mp3(newFolder, "new.mp3", 3, null, null);
        open(folder);
        assertEquals("old.mp3", fx(() -> table().getItems().get(0).getName()));

        // what the settings' folder button does once the folder is chosen
        PropertyFileHandler.getInstance().setProperty("DefaultFolder", newFolder.toString());
        run(() -> {
            try {
                // The checked exceptions of readFilesFromFolder are wrapped because the lambda
                // passed to run cannot throw them.
                controller().readFilesFromFolder();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // The table is replaced by the new folder's contents, so old.mp3 is gone.
        assertEquals(1, fx(() -> table().getItems().size()));
        assertEquals("new.mp3", fx(() -> table().getItems().get(0).getName()));
    }

    @Test
    void deutschShowsGermanLabelsAndTheNewWindowAsksBeforeQuitting() throws Exception {
        mp3(folder, "a.mp3", 3, "Artist", "Title");
        Stage stage = open(folder);
        // The item is found by position, second menu and second item, so it depends on the menu
        // order.
        MenuItem deutsch = fx(() -> ((MenuBar) stage.getScene().lookup(".menu-bar")).getMenus().get(1).getItems().get(1));
        run(deutsch::fire);

        Button save = node("saveMp3TagsBtn");
        assertEquals("Speichern", fx(save::getText));
        TabPane tabs = node("tabPane");
        assertEquals("Einstellungen", fx(() -> tabs.getTabs().get(1).getText()));
        assertEquals("de", PropertyFileHandler.getInstance().getProperty("Language"));

        select(0);
        edit("artistFin", "Another Artist");
        // The close request is fired through later so the test can go on to find the question it
        // opens.
        later(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        DialogPane question = dialog("Ungespeicherte Änderungen");
        press(question, "Abbrechen");
        closed(question);
        assertTrue(stage.isShowing());
    }
}
