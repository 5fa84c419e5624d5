/*
 * Lets the user trim audio from the start and end of an MP3 and preview the result. It takes the
 * shared ManipulateAudio from Main. When either seconds field loses focus, it converts both
 * entries to byte counts, re-trims into a temporary file, refreshes the size and length labels and
 * rebuilds the preview player on that file. OK applies the latest start and end and saves, while
 * cancel only stops playback and closes.
 */
package mp3tag;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;
import javafx.util.Duration;

import mp3tag.manipulateAudio.ManipulateAudio;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

public class MP3ManipulateController implements Initializable {
    @FXML
    private Button okButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Button playButtonBegin;
    @FXML
    private Button playButtonEnd;
    @FXML
    private TextField removeFromBegin;
    @FXML
    private TextField removeFromEnd;
    @FXML
    private Label kilobytes;
    @FXML
    private Label time;
    @FXML
    private Label secondWarning;
    private ManipulateAudio manipulateAudio;
    private IPropertyHandler propertyHandler;

    private MediaPlayer mediaPlayer;
    private Mp3File mp3File;
    /**
     * Byte counts cut from the beginning and end, always passed together to makeManipulation; each
     * focus listener recomputes only its own value and reuses the other.
     */
    private float start;
    private float end;
    private boolean playBegin = false;
    private boolean playEnd = false;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Main stores ManipulateAudio in createCustomizeWindow before loading this FXML, so it is
        // available here.
        manipulateAudio = Main.getInstance().getManipulateAudio();
        // The fields' initial texts must be integers or parseInt throws; these values stay
        // unconverted until a field loses focus.
        start = Integer.parseInt(removeFromBegin.getText());
        end = Integer.parseInt(removeFromEnd.getText());
        mp3File = manipulateAudio.getMp3File();
        // Captured by both focus listeners to turn entered seconds into bytes.
        long bytesPerSeconds = manipulateAudio.calculateBytesPerSeconds();
        time.setText(manipulateAudio.getLengthFormatted());
        propertyHandler = PropertyFileHandler.getInstance();
        initMediaPlayer(manipulateAudio.getTemporaryFileHandler().getTemporaryFile());

        Locale locale = new Locale(propertyHandler.getProperty("Language"));
        // Symbols come from the configured language, so the accepted decimal separator follows
        // that locale.
        DecimalFormat format = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(locale));
        // An edit whose whole new text does not parse is refused by returning null, while an empty
        // field is allowed. For example, with an English locale "2.5" parses fully, but "2.5x"
        // leaves the parse position before "x" and is rejected.
        removeFromBegin.setTextFormatter(new TextFormatter<>(c -> {
            if (c.getControlNewText().isEmpty()) {
                return c;
            }
            ParsePosition parsePosition = new ParsePosition(0);
            Object object = format.parse(c.getControlNewText(), parsePosition);
            if (object == null || parsePosition.getIndex() < c.getControlNewText().length()) {
                return null;
            } else {
                return c;
            }
        }));
        // Runs only on focus loss and when both amounts fit the track; e.g. 2.5 seconds at 16000
        // bytes per second gives start 40000.
        removeFromBegin.focusedProperty().addListener((observable, oldValue, newValue) -> {
                    if (!newValue && validateStartEnd(removeFromBegin.getText(), removeFromEnd.getText())) {
                        start = bytesPerSeconds * stringToFloat(removeFromBegin.getText());
                        manipulateAudio.makeManipulation(start, end);
                        kilobytes.setText(manipulateAudio.getKilobytes() + " KB");
                        time.setText(manipulateAudio.getLengthFormatted());
                        initMediaPlayer(manipulateAudio.getTemporaryFileHandler().getTemporaryFile());
                    }
                }
        );
        removeFromEnd.focusedProperty().addListener((observable, oldValue, newValue) -> {
                    if (!newValue && validateStartEnd(removeFromBegin.getText(), removeFromEnd.getText())) {
                        end = bytesPerSeconds * stringToFloat(removeFromEnd.getText());
                        manipulateAudio.makeManipulation(start, end);
                        kilobytes.setText(manipulateAudio.getKilobytes() + " KB");
                        time.setText(manipulateAudio.getLengthFormatted());
                        initMediaPlayer(manipulateAudio.getTemporaryFileHandler().getTemporaryFile());
                    }
                }
        );
    }

    /**
     * Shows the warning and fails when both cuts together exceed the track length; e.g. 100 and 90
     * seconds on a 180-second file sum to 190 and fail, while 100 and 80 pass.
     */
    private boolean validateStartEnd(String start, String end) {
        if ((stringToFloat(start) + stringToFloat(end)) > mp3File.getLengthInSeconds()) {
            secondWarning.setVisible(true);
            return false;
        }
        secondWarning.setVisible(false);
        return true;
    }

    /**
     * Turns a comma separator into a dot so Float can parse it, and an empty field into zero; e.g.
     * "1,5" becomes 1.5f.
     */
    private Float stringToFloat(String s) {
        String valueStr = s.replace(',', '.');
        return valueStr.isEmpty() ? 0f : new Float(valueStr);
    }

    /**
     * Stops the preview, then applies the trim with the current start and end and saves before
     * closing the window.
     */
    public void customizeOkAction(ActionEvent event) {
        mediaPlayer.stop();
        manipulateAudio.makeManipulation(start, end);
        manipulateAudio.saveFile();
        Stage stage = (Stage) okButton.getScene().getWindow();
        stage.close();
    }

    public void customizeCancelAction(ActionEvent event) {
        mediaPlayer.stop();
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        stage.close();
    }

    /**
     * Toggles a preview of the first ten seconds (0 to 10000 ms); a second click stops it.
     */
    public void playFromBegin(ActionEvent event) {
        if (!playBegin) {
            playBegin = true;
            playButtonBegin.setText("■");
            mediaPlayer.setStartTime(Duration.millis(0));
            mediaPlayer.setStopTime(Duration.millis(10000));
            mediaPlayer.play();
        } else {
            playButtonBegin.setText("▶");
            playBegin = false;
            mediaPlayer.stop();
        }
    }

    public void playFromEnd(ActionEvent event) {
        if (!playEnd) {
            playEnd = true;
            playButtonEnd.setText("■");
            // Previews the last ten seconds, clamped at zero so a 7-second track plays from 0 to
            // 7.
            mediaPlayer.setStartTime(Duration.seconds(Math.max(0, manipulateAudio.getMp3FileLengthSeconds() - 10)));
            mediaPlayer.setStopTime(Duration.seconds(manipulateAudio.getMp3FileLengthSeconds()));
            mediaPlayer.play();
        } else {
            playButtonEnd.setText("▶");
            playEnd = false;
            mediaPlayer.stop();
        }
    }

    public void setSecondsAutomatically(ActionEvent event) {
        System.out.println("setSecondsAutomatically");
    }

    /**
     * Disposes any previous player before building one on the given file. Its end-of-media handler
     * resets both preview buttons and flags so either preview can start again.
     */
    private void initMediaPlayer(File currentFile) {
        Media media = new Media(currentFile.toURI().toASCIIString());
        if (mediaPlayer != null) {
            mediaPlayer.dispose();
        }
        mediaPlayer = new MediaPlayer(media);
        mediaPlayer.setOnEndOfMedia(() -> {
            playButtonEnd.setText("▶");
            playEnd = false;
            playButtonBegin.setText("▶");
            playBegin = false;
            mediaPlayer.stop();
        });
    }
}
