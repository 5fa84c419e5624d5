/*
 * Loads an MP3 through mp3agic, keeps the whole file as a byte array, and trims a chosen number of
 * bytes from its start and end into a temporary file. The constructor reads the bytes once. Each
 * makeManipulation call slices from that same unchanged array, so trims don't stack, and updates
 * the size and estimated length that the getters report. saveFile then passes the result to the
 * TemporaryFileHandler.
 */
package mp3tag.manipulateAudio;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;

import mp3tag.debugHandler.IDebugHandler;
import mp3tag.items.TemporaryFileHandler;

public class ManipulateAudio {
    /**
     * The complete original file, tags included; every trim starts from it.
     */
    private final byte[] audioBytes;
    private Mp3File mp3File;
    private final IDebugHandler debugHandler;
    private float kilobytes;
    private float mp3FileLengthSeconds;
    private final TemporaryFileHandler temporaryFileHandler;


    public ManipulateAudio(IDebugHandler debugHandler, TemporaryFileHandler temporaryFileHandler) throws IOException {
        this.debugHandler = debugHandler;
        try {
            mp3File = new Mp3File(temporaryFileHandler.getOriginalFile());
        } catch (IOException | UnsupportedTagException | InvalidDataException e) {
            debugHandler.appendTextToDebugger("Cannot create MP3-File", e);
            // Logs, then rethrows wrapped, so every parse failure reaches the caller as one
            // IOException type.
            throw new IOException("Cannot create MP3-File", e);
        }

        FileInputStream fileInputStream = createFileInputStream(mp3File);
        audioBytes = mp3FileToBytes(fileInputStream);

        mp3FileLengthSeconds = mp3File.getLengthInSeconds();
        this.temporaryFileHandler = temporaryFileHandler;
    }

    /**
     * Rounds to one decimal place, half up; going through Float.toString keeps the short decimal
     * form, so 0.35f rounds to 0.4.
     */
    private static float round(float d) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * start and end are byte counts cut from the front and back. Example: 2048 and 1024 give
     * kilobytes 3.0, and at 16000 bytes per second the length drops by 3072/16000 = 0.192 s.
     */
    public void makeManipulation(float start, float end) {
        kilobytes = (start+end)/1024f;
        mp3FileLengthSeconds = mp3File.getLengthInSeconds() - ((start + end) / calculateBytesPerSeconds());
        // Copies bytes [start, length - end), truncated to int.
        byte[] filteredByteArray = Arrays.copyOfRange(audioBytes, (int) start, (audioBytes.length - (int) end));
        try {
            temporaryFileHandler.writeContentToTemporaryFile(filteredByteArray);
        } catch (IOException e) {
            // Only logged; kilobytes and length already hold the new values.
            debugHandler.appendTextToDebugger("Error Save Temporary File", e);
        }
    }

    public void saveFile(){
        try {
            temporaryFileHandler.renameFile();
        } catch (IOException e) {
            debugHandler.appendTextToDebugger("Cannot save file", e);
        }
    }




    private FileInputStream createFileInputStream(Mp3File mp3File) throws FileNotFoundException {
        File file = new File(mp3File.getFilename());
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            debugHandler.appendTextToDebugger("Cannot create input stream", e);
            throw e;
        }
    }

    /**
     * Reads 1024-byte chunks until read returns -1; try-with-resources closes the buffered stream
     * and the FileInputStream under it. Returns null if a read fails.
     */
    private byte[] mp3FileToBytes(FileInputStream fileInputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buff = new byte[1024];
        byte[] bytes = null;
        int read;
        try (BufferedInputStream in = new BufferedInputStream(fileInputStream)) {
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
            out.flush();
            bytes = out.toByteArray();

            out.close();
        } catch (IOException e) {
            debugHandler.appendTextToDebugger("Cannot save file", e);
        }

        return bytes;
    }

    public int getAudioBytesLength() {
        return audioBytes.length;
    }

    public Mp3File getMp3File() {
        return mp3File;
    }

    /**
     * Integer division by mp3agic's whole-second length, e.g. 4,000,000 bytes over 250 s gives
     * 16000.
     */
    public long calculateBytesPerSeconds(){
        int bytes = getAudioBytesLength();
        long seconds = mp3File.getLengthInSeconds();
        return bytes/seconds;
    }

    public float getKilobytes() {
        return round(kilobytes);
    }

    public float getMp3FileLengthSeconds() {
        return mp3FileLengthSeconds;
    }

    public TemporaryFileHandler getTemporaryFileHandler() {
        return temporaryFileHandler;
    }

    /**
     * Return the Length of the File in the Format M:SS
     */
    public String getLengthFormatted() {
        // Both parts are truncated, e.g. 125.7 s gives 2 and 5, shown as 2:05.
        int minutes = (int) (getMp3FileLengthSeconds() / 60);
        int seconds = (int) (getMp3FileLengthSeconds() % 60);

        if (seconds < 10) {
            return minutes + ":0" + seconds;
        }
        return minutes + ":" + seconds;
    }
}
