/*
 * Drives playback of the selected MP3 through buttons, a position slider and a time label.
 * setCurrentFile records the file. playMusic copies it to a temporary file, plays that copy and
 * enables the transport buttons, while stopPlaying disposes the player, deletes the copy and
 * resets the controls. The player, the copy and the media duration are shared between these
 * methods and the handlers wired in the constructor. updateValues keeps label and slider in step
 * with the current time by posting its work to the JavaFX thread.
 */
package mp3tag;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import mp3tag.items.TemporaryFileHandler;

public class MediaController {
    private final static int MINUTE_IN_SECONDS = 60;
    private final static int ONE_HOUR_VALUE = 3600;
    private final static String TIME_FORMATING_WITH_HOURS = "%d:%02d:%02d";
    private final static String TIME_FORMATING_MINUTES = "%02d:%02d";

    private final Button playButton;
    private final Button pauseButton;
    private final Button stopButton;
    private final Button forwardButton;
    private final Button backwardButton;
    private final Slider positionSlider;
    private final Label playTime;

    private MediaPlayer mediaPlayer;
    private File currentFile;
    /**
     * File chosen by the user, whereas currentFile is the temporary copy that is played and later
     * deleted.
     */
    private File originalFile;
    /**
     * Total media length, set when the player is ready; while null, updateValues refreshes nothing
     * and slider dragging does not seek.
     */
    private Duration duration;

    public MediaController(final Button playButton, final Button pauseButton, final Button stopButton,
                           final Button forwardButton, final Button backwardButton,
                           final Slider positionSlider, final Label playTime) {
        this.playButton = playButton;
        this.pauseButton = pauseButton;
        this.stopButton = stopButton;
        this.forwardButton = forwardButton;
        this.backwardButton = backwardButton;
        this.positionSlider = positionSlider;
        this.playTime = playTime;
        initMediaControls();
    }

    /**
     * A null file only disables the play button and keeps the previous original file.
     */
    public void setCurrentFile(File currentFile) {
        if (currentFile == null) {
            playButton.setDisable(true);
            return;
        }

        originalFile = currentFile;
        playButton.setDisable(false);
    }

    /**
     * Returns the temporary copy's path, or null before the first playback.
     */
    public String getCurrentFilePath() {
        if (currentFile != null) {
            return currentFile.getPath();
        }
        return null;
    }

    /**
     * Does nothing without a player; otherwise it also deletes the temporary copy and leaves only
     * the play button visible.
     */
    public void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.dispose();
            currentFile.delete();
            mediaPlayer = null;
            playButton.setVisible(true);
            pauseButton.setVisible(false);
            backwardButton.setDisable(true);
            forwardButton.setDisable(true);
            stopButton.setDisable(true);
            positionSlider.setValue(0);
            positionSlider.setDisable(true);
            playTime.setText("");
        }
    }

    private void initMediaPlayer(File currentFile) {
        Media media = new Media(currentFile.toURI().toASCIIString());
        mediaPlayer = new MediaPlayer(media);
    }

    private void initMediaControls() {
        playButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            playMusic();
        });

        stopButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            stopPlaying();
        });

        pauseButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
                mediaPlayer.pause();
                pauseButton.setVisible(false);
                playButton.setVisible(true);
            }
        });

        backwardButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // Seeks 10 seconds back, and the next handler 10 seconds forward, from the current
            // time; playMusic enables these buttons once a player exists.
            mediaPlayer.seek(mediaPlayer.getCurrentTime().subtract(Duration.seconds(10)));
        });

        forwardButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            mediaPlayer.seek(mediaPlayer.getCurrentTime().add(Duration.seconds(10)));
        });

        // Seeks only while the user drags the thumb, reading the slider as a 0–100 percentage;
        // e.g. 25 on a 200-second track seeks to 50 seconds.
        positionSlider.valueProperty().addListener(ov -> {
            if (positionSlider.isValueChanging()) {
                if (duration != null) {
                    mediaPlayer.seek(duration.multiply(positionSlider.getValue() / 100.0));
                }
                updateValues();
            }
        });

        // A primary click seeks to the clicked fraction of the slider width, e.g. x 150 on a
        // 300-pixel slider seeks to half the duration.
        positionSlider.setOnMouseClicked(mouseEvent -> {
            if (mouseEvent.getButton() == MouseButton.PRIMARY) {
                double mouseX = mouseEvent.getX();
                double percent = mouseX / positionSlider.getWidth();
                mediaPlayer.seek(duration.multiply(percent));
                updateValues();
            }
        });
    }

    /**
     * Resumes only from PAUSED. In any other status a fresh temporary copy of the original file is
     * made and a new player is built on it, and an IOException from the copy is rethrown
     * unchecked.
     */
    public void playMusic() {
        if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PAUSED) {
            mediaPlayer.play();
            pauseButton.setVisible(true);
            playButton.setVisible(false);
        } else {
            TemporaryFileHandler temporaryFileHandler;
            try {
                temporaryFileHandler = new TemporaryFileHandler(originalFile);
            } catch (IOException e) {
                throw new UncheckedIOException("Temporary FileHandler Exception", e);
            }

            currentFile = temporaryFileHandler.getTemporaryFile();

            if (currentFile != null) {
                initMediaPlayer(currentFile);
                mediaPlayer.stop();
                mediaPlayer.play();
                mediaPlayer.currentTimeProperty().addListener(
                        (observable, oldValue, newValue) -> updateValues());
                // The duration is only known once the media is ready, so it is read here and the
                // display refreshed.
                mediaPlayer.setOnReady(() -> {
                    duration = mediaPlayer.getMedia().getDuration();
                    updateValues();
                });
                playButton.setVisible(false);
                pauseButton.setVisible(true);
                backwardButton.setDisable(false);
                forwardButton.setDisable(false);
                stopButton.setDisable(false);
            }
        }
    }

    /**
     * Skips work until duration is set. The slider is disabled while the duration is unknown and
     * is not moved while the user drags it.
     */
    private void updateValues() {
        if (mediaPlayer != null && playTime != null && positionSlider != null && duration != null) {
            Platform.runLater(() -> {
                Duration currentTime = mediaPlayer.getCurrentTime();
                playTime.setText(formatTime(currentTime, duration));
                positionSlider.setDisable(duration.isUnknown());
                if (!positionSlider.isDisabled() && duration.greaterThan(Duration.ZERO) && !positionSlider.isValueChanging()) {
                    // The current time divided by the total milliseconds gives the played
                    // fraction; e.g. 30 s of 120 s gives 0.25 and a slider value of 25.
                    positionSlider.setValue(currentTime.divide(duration.toMillis()).toMillis() * 100.0);
                }

            });
        }
    }

    /**
     * Floors both times to whole seconds and splits them into hours, minutes and seconds. The
     * duration decides whether hours are shown, so 3725.4 s of 4000 s prints "1:02:05/1:06:40",
     * while 65 s of 200 s prints "01:05/03:20". When the duration is not positive, only the
     * elapsed time is printed.
     */
    private static String formatTime(Duration elapsed, Duration duration) {
        int intElapsed = (int) Math.floor(elapsed.toSeconds());
        int elapsedHours = intElapsed / ONE_HOUR_VALUE;
        if (elapsedHours > 0) {
            intElapsed -= elapsedHours * ONE_HOUR_VALUE;
        }
        int elapsedMinutes = intElapsed / MINUTE_IN_SECONDS;
        int elapsedSeconds = intElapsed - elapsedMinutes * MINUTE_IN_SECONDS;

        if (duration.greaterThan(Duration.ZERO)) {
            int intDuration = (int) Math.floor(duration.toSeconds());
            int durationHours = intDuration / ONE_HOUR_VALUE;
            if (durationHours > 0) {
                intDuration -= durationHours * ONE_HOUR_VALUE;
            }
            int durationMinutes = intDuration / MINUTE_IN_SECONDS;
            int durationSeconds = intDuration - durationMinutes * MINUTE_IN_SECONDS;
            if (durationHours > 0) {
                return String.format(TIME_FORMATING_WITH_HOURS + "/" + TIME_FORMATING_WITH_HOURS, elapsedHours,
                        elapsedMinutes, elapsedSeconds, durationHours, durationMinutes, durationSeconds);
            } else {
                return String.format(TIME_FORMATING_MINUTES + "/" + TIME_FORMATING_MINUTES,
                        elapsedMinutes, elapsedSeconds, durationMinutes, durationSeconds);
            }
        } else {
            if (elapsedHours > 0) {
                return String.format(TIME_FORMATING_WITH_HOURS, elapsedHours, elapsedMinutes, elapsedSeconds);
            } else {
                return String.format(TIME_FORMATING_MINUTES, elapsedMinutes, elapsedSeconds);
            }
        }
    }
}
