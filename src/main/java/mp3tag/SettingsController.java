/*
 * Connects the settings tab's controls, which the constructor receives ready-made, to the shared
 * property handler. After construction, initSettings must be called once. For each control it
 * loads the stored value and then registers a listener that writes edits back. The values are
 * stored as strings: booleans as "true" or "false", and filtered words joined by "||". Calling
 * initSettings again would register every listener twice and add the save-format choices a second
 * time.
 */
package mp3tag;

import java.io.File;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import mp3tag.items.TemporaryFileHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.commons.lang.SystemUtils;

public class SettingsController {

    private final TextArea debugLog;
    private final TabPane tabPane;
    private Button settingsDefaultFolderButton;
    private TextField settingsDefaultFolder;
    private Controller controller;
    private CheckBox sendErrorDataToServer;
    private TextField settingReplacementCharacter;
    private ResourceBundle resourceBundle;
    private ComboBox<String> settingsSaveFormat;
    private TextArea settingsFilteredWords;
    private final CheckBox showAllAlbumCover;
    private final CheckBox setVolume;
    private final TextField volumeValue;
    private final Slider donateSlider;
    private final Label donateAmount;
    /**
     * A singleton shared with the rest of the program, so writes here are visible to any other
     * code that reads the same keys.
     */
    private IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

    /**
     * Only stores references; nothing is read or wired until initSettings runs.
     */
    public SettingsController(final TextArea debugLog, TabPane tabPane, Button settingsDefaultFolderButton, TextField settingsDefaultFolder, Controller controller, CheckBox sendErrorDataToServer, TextField settingReplacementCharacter, ResourceBundle resourceBundle, ComboBox<String> settingsSaveFormat, TextArea settingsFilteredWords, CheckBox showAllAlbumCover, CheckBox setVolume, TextField volumeValue, Slider donateSlider, Label donateAmount) {
        this.debugLog = debugLog;
        this.tabPane = tabPane;
        this.settingsDefaultFolderButton = settingsDefaultFolderButton;
        this.settingsDefaultFolder = settingsDefaultFolder;
        this.controller = controller;
        this.sendErrorDataToServer = sendErrorDataToServer;
        this.settingReplacementCharacter = settingReplacementCharacter;
        this.resourceBundle = resourceBundle;
        this.settingsSaveFormat = settingsSaveFormat;
        this.settingsFilteredWords = settingsFilteredWords;
        this.showAllAlbumCover = showAllAlbumCover;
        this.setVolume = setVolume;
        this.volumeValue = volumeValue;
        this.donateSlider = donateSlider;
        this.donateAmount = donateAmount;
    }

    public void initSettings() {
        // The Debug tab, holding the read-only debug log, appears only for developer mode and is
        // added at the end of the existing tabs.
        if (propertyHandler.isDeveloper()) {
            debugLog.setId("debugLog");
            debugLog.setEditable(false);
            tabPane.getTabs().add(new Tab("Debug", debugLog));
        }

        // Picking a folder saves it as DefaultFolder, shows it in the text field and makes the
        // controller reload files from it.
        settingsDefaultFolderButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            final DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setInitialDirectory(
                new File(System.getProperty("user.home"))
            );
            // A fresh Stage serves as the dialog's owner; showDialog blocks until the user picks a
            // folder or cancels.
            File dir = directoryChooser.showDialog(new Stage());
            // Cancel yields null, which leaves the setting, the field and the file list as they
            // were.
            if (dir == null) {
                return;
            }
            propertyHandler.setProperty("DefaultFolder", dir.getAbsolutePath());
            settingsDefaultFolder.setText(dir.getAbsolutePath());
            controller.readFilesFromFolder();
        });

        // Boolean.parseBoolean yields false for anything other than "true" (ignoring case), so an
        // unexpected stored value leaves the box unchecked.
        sendErrorDataToServer.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("sendErrorData", "DEFAULT_PROPERTY_TRUE")));
        sendErrorDataToServer.setOnAction(event -> {
            propertyHandler.setProperty("sendErrorData", sendErrorDataToServer.isSelected() + "");
        });

        //filenameReplacementCharacter
        settingReplacementCharacter.setText(propertyHandler.getProperty("filenameReplacementCharacter", "DEFAULT_REPLACEMENT_CHARACTER"));
        // Validation runs only when the field loses focus (newValue false), not on every
        // keystroke.
        settingReplacementCharacter.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                String replaceCharaterField = settingReplacementCharacter.getText();
                // Empty input is marked invalid and never saved, so the last stored character
                // stays in effect.
                if (replaceCharaterField == null || replaceCharaterField.length() == 0) {
                    //Input ist leer
                    settingReplacementCharacter.setStyle(IController.INVALID_FIELD_COLOR);
                    settingReplacementCharacter.setTooltip(new Tooltip(resourceBundle.getString("settingsSaveReplacementCharacter.error.empty")));
                } else {
                    // Input is accepted only if cleaning it as a filename leaves it unchanged,
                    // meaning it contains nothing that cleanFilenameString would replace.
                    if (TemporaryFileHandler.cleanFilenameString(replaceCharaterField).equals(replaceCharaterField)) {
                        propertyHandler.setProperty("filenameReplacementCharacter", replaceCharaterField);
                        settingReplacementCharacter.setStyle(IController.DEFAULT_FIELD_COLOR);
                    } else {
                        settingReplacementCharacter.setStyle(IController.INVALID_FIELD_COLOR);
                        settingReplacementCharacter.setTooltip(new Tooltip(resourceBundle.getString("settingsSaveReplacementCharacter.error.invalidCharacter")));
                    }
                }
            }
        });

        // The value is set before the three preset formats are added, so a stored custom format is
        // shown even though it is not one of the list items.
        settingsSaveFormat.setValue(propertyHandler.getProperty("SaveFormat"));
        settingsSaveFormat.focusedProperty().addListener((observable, oldPropertyValue, newPropertyValue) -> {
            if (!newPropertyValue) {
                // Saved on focus loss, so a format is persisted only once the user leaves the
                // combo box.
                propertyHandler.setProperty("SaveFormat", settingsSaveFormat.getValue());
            }
        });
        settingsSaveFormat.getItems().addAll(
            "$tracknr   $artist - $title",
            "$artist - $title",
            "$artist - $tracknr ($title)"
        );

        // Stored "a||b" is shown as "a, b"; the regex escapes the pipes because split takes a
        // pattern.
        settingsFilteredWords.setText(String.join(", ", Arrays.asList(propertyHandler.getProperty("FilteredWords", "DEFAULT_FILTERED_WORDS").split("\\|\\|"))));
        // Fires on every text change, so each keystroke rewrites FilteredWords. For example,
        // typing "a, b, c" stores "a||b||c". A comma without a following space is not converted.
        settingsFilteredWords.textProperty().addListener((observable, oldValue, newValue) -> {
            propertyHandler.setProperty("FilteredWords", newValue.replace(", ", "||"));
        });

        showAllAlbumCover.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("ShowAllAlbumCover")));
        showAllAlbumCover.setOnAction(event -> {
            propertyHandler.setProperty("ShowAllAlbumCover", showAllAlbumCover.isSelected() + "");
        });

        // Volume controls work only on Windows; on other systems both stay disabled and their
        // stored values are not loaded.
        if(SystemUtils.IS_OS_WINDOWS){
            setVolume.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("SetVolume")));
            setVolume.setOnAction(event -> {
                boolean selected = setVolume.isSelected();
                propertyHandler.setProperty("SetVolume", selected + "");
                volumeValue.setDisable(!selected);
            });
            volumeValue.setText(propertyHandler.getProperty("Volume"));
            // Installed after setText, so the filter does not apply to the stored value itself,
            // only to later edits.
            numberFormatter(volumeValue);
            // The field follows the checkbox state that was just loaded, and the action handler
            // above keeps it in step afterwards.
            volumeValue.setDisable(!setVolume.isSelected());
            volumeValue.focusedProperty().addListener((observable, oldPropertyValue, newPropertyValue) -> {
                if (!newPropertyValue) {
                    // Leere oder zu große Eingaben gelten als ungültig
                    int volume;
                    // Empty text or a number too large for int makes parseInt throw. Mapping that
                    // to -1 sends it to the rejection branch.
                    try {
                        volume = Integer.parseInt(volumeValue.getText());
                    } catch (NumberFormatException e) {
                        volume = -1;
                    }
                    // Only 89 to 105 inclusive is saved. For example, "95" is stored, while "120"
                    // or "" restores the last stored Volume in the field.
                    if(volume >= 89 && volume <= 105){
                        propertyHandler.setProperty("Volume", volumeValue.getText());
                    } else {
                        volumeValue.setText(propertyHandler.getProperty("Volume"));
                    }
                }
            });
        } else {
            setVolume.setDisable(true);
            volumeValue.setDisable(true);
        }

        // The cast truncates the slider value, so 12.7 is shown as 12. The label is only updated
        // when the slider moves, never at startup.
        donateSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            donateAmount.textProperty().setValue(resourceBundle.getString("donate.sliderText") + ": " + (int) donateSlider.getValue() + ",- " + resourceBundle.getString("donate.currency"));
        });
    }

    private void numberFormatter(TextField tx){
        // Rejects any edit whose inserted text has a non-digit, for example a pasted "9a".
        // Deletions insert empty text, which matches, so they always pass.
        UnaryOperator<TextFormatter.Change> filter = change -> {
            String text = change.getText();
            if (text.matches("[0-9]*")) {
                return change;
            }
            return null;
        };

        tx.setTextFormatter(new TextFormatter<>(filter));
    }

}
