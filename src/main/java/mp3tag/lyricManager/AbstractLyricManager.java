/*
 * Base for lyric sources. Subclasses search for candidates in findSongs and fetch one lyric text
 * in loadLyric. This class shows the candidates in a JavaFX choice dialog so the user can pick
 * one. The expected order is findSongs, then createChooseWindow, then loadLyric on the chosen
 * result. addLyricsToDatabase forwards user-supplied lyrics to PostLyric.
 */
package mp3tag.lyricManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;

import mp3tag.AbstractJsonHandler;
import mp3tag.alertHandler.StaticAlertHandler;

public abstract class AbstractLyricManager extends AbstractJsonHandler {
    private ResourceBundle bundle;

    public AbstractLyricManager(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public abstract List<LyricResult> findSongs(String artist, String song) throws IOException, NoSuchAlgorithmException;

    /**
     * The first result is preselected. The default buttons are replaced by OK and a cancel-close
     * "new lyric" button, so that button or closing the dialog returns null. An empty list shows
     * an error alert and also returns null. Since showAndWait blocks, this must run on the JavaFX
     * application thread.
     */
    public LyricResult createChooseWindow(List<LyricResult> lyricResults) {
        if (!lyricResults.isEmpty()) {
            ChoiceDialog<LyricResult> dialog = new ChoiceDialog<>(lyricResults.get(0), lyricResults);
            dialog.setTitle(bundle.getString("lyrics.select"));
            dialog.setHeaderText(bundle.getString("lyrics.choose"));
            dialog.setContentText(bundle.getString("lyrics.result"));

            ButtonType ok = new ButtonType(bundle.getString("lyricManager.lyrics.okButton"), ButtonBar.ButtonData.OK_DONE);
            ButtonType newLyric = new ButtonType(bundle.getString("lyricManager.lyrics.newLyric"), ButtonBar.ButtonData.CANCEL_CLOSE);

            List<ButtonType> buttonTypes = new ArrayList<>();
            buttonTypes.add(ok);
            buttonTypes.add(newLyric);
            dialog.getDialogPane().getButtonTypes().clear();
            dialog.getDialogPane().getButtonTypes().addAll(buttonTypes);

            Optional<LyricResult> result = dialog.showAndWait();

            return result.orElse(null);
        } else {
            StaticAlertHandler.createAlert(Alert.AlertType.ERROR, bundle.getString("lyricManager.noLyricFound.header"), bundle.getString("lyricManager.noLyricFound.content"));
            return null;
        }
    }

    public abstract String loadLyric(LyricResult lyricResult) throws IOException;

    public static void addLyricsToDatabase(String artist, String song, String lyric) throws Exception {
        PostLyric.sendLyricData(artist, song, lyric);
    }
}
