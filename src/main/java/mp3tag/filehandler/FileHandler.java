package mp3tag.filehandler;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import mp3tag.Mp3GainVolume;
import mp3tag.debugHandler.IDebugHandler;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.commons.lang.SystemUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * this class is used to handle the local file transactions.
 */
public class FileHandler implements IFileHandler {

    /**
     * Initialise handler to get informationen viea properties
     */
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

    /**
     * {@link File} where the file should be saved at in the end.
     */
    private File saveFolder;

    /**
     * {@link IDebugHandler} for debugging errors.
     */
    private final IDebugHandler debugHandler;

    /**
     * Initialise the debugHandler.
     *
     * @param debugHandler is needed for error feedback.
     */
    public FileHandler(final IDebugHandler debugHandler) {
        this.debugHandler = debugHandler;
    }

    /**
     * This method will save the {@link Mp3File} with the {@link ID3Wrapper} and the format into the right path.
     *
     * @param mp3FileToSave {@link Mp3File} to be saved
     * @param id3Wrapper {@link ID3Wrapper} which includes the id3tags
     * @param saveFormat {@link String} which is the format for saving
     * @return {@link Mp3File} which was saved
     * @throws Exception
     */
    @Override
    public Mp3File saveMp3File(final Mp3File mp3FileToSave, final ID3Wrapper id3Wrapper, final String saveFormat) throws Exception {

        Velocity.init();
        final VelocityContext context = new VelocityContext();
        // put all (needed) parts of velocity into context
        context.put("artist", id3Wrapper.getArtist());
        context.put("title", id3Wrapper.getTitle());
        // "title" and "song" hold the same value, so a save format may use either name.
        context.put("song", id3Wrapper.getTitle());
        context.put("album", id3Wrapper.getAlbum());
        context.put("tracknr", id3Wrapper.getTrack());
        context.put("year", id3Wrapper.getYear());
        final StringWriter writer = new StringWriter();
        // The save format is evaluated as an inline template; e.g. "$artist - $title" with empty
        // artist and title gives " - ".
        Velocity.evaluate(context, writer, "TemplateName", saveFormat);
        String fileName = writer.toString();

        // if no velocity Tags are there, the filename will be the saveFormat
        if (fileName.equals(saveFormat) || fileName.equals(" - ")) {
            final File file = new File(mp3FileToSave.getFilename());
            fileName = replaceLast(file.getName(), ".mp3", "");
        }

        // initialise temporary file
        final TemporaryFileHandler temporaryFileHandler = new TemporaryFileHandler(new File(mp3FileToSave.getFilename()));

        // ID3tags to the new object
        final Mp3File mp3File = new Mp3File(temporaryFileHandler.getTemporaryFile());
        mp3File.setId3v1Tag(id3Wrapper.getId3v1Tag());
        mp3File.setId3v2Tag(id3Wrapper.getId3v2Tag());

        // save id3tags to temporary file
        mp3File.save(temporaryFileHandler.getTemporaryFile().getAbsolutePath() + "_tmp");
        // Point the handler at the tagged copy, so renameFile copies that file and not the
        // untagged one.
        temporaryFileHandler.setTemporaryFile(new File(temporaryFileHandler.getTemporaryFile().getAbsolutePath() + "_tmp"));

        // Copies into the source's folder under the cleaned name plus ".mp3", and deletes the
        // source if that path differs.
        final Mp3File returnMp3File = new Mp3File(temporaryFileHandler.renameFile(fileName));

        // the volume is only adjusted on windows systems
        if (SystemUtils.IS_OS_WINDOWS) {
            this.setMp3Volumne(returnMp3File);
        } else {
            this.debugHandler.appendTextToDebugger("Keine Lautst\u00e4rkeanpassung da es sich um kein Windowssystem handelt. System: " + SystemUtils.OS_NAME);
        }
        return returnMp3File;
    }

    /**
     * This method is a wrapper for {@link Mp3GainVolume} to manipulating the volumne.
     *
     * @param mp3File {@link Mp3File} to be manipulated.
     */
    private void setMp3Volumne(final Mp3File mp3File) throws IOException, InterruptedException {
        // A second copy of the final file is adjusted; renameFile() then copies it back over the
        // same path, so nothing is deleted.
        final TemporaryFileHandler temporaryFileHandler = new TemporaryFileHandler(new File(mp3File.getFilename()));
        final Mp3GainVolume mp3gain = new Mp3GainVolume(this.debugHandler);
        // parseBoolean is false for anything but "true"; "Volume" must parse as an int or
        // NumberFormatException is thrown.
        if (Boolean.parseBoolean(this.propertyHandler.getProperty("SetVolume", "DEFAULT_PROPERTY_TRUE"))) {
            final String volumneString = this.propertyHandler.getProperty("Volume", "DEFAULT_VOLUMNE");
            mp3gain.analyze(temporaryFileHandler.getTemporaryFile().getPath(), Integer.parseInt(volumneString));
            temporaryFileHandler.renameFile();
        }
    }

    /**
     * this method sets the saved-folder variable and will be returned
     *
     * @param saveFolder {@link File} which is the save-folder an will be saved into the propertyfile
     * @return {@link String} with the new saved-path
     */
    @Override
    public String setSaveFolder(final File saveFolder) {
        this.saveFolder = saveFolder;
        // Null only clears the field; the stored property is left as it was.
        if (saveFolder != null) {
            this.propertyHandler
                    .setProperty("SaveFolder", saveFolder.toString());
            return saveFolder.toString();
        } else
            return null;
    }


    @Override
    public File getSaveFolder() {
        return saveFolder;
    }

    /**
     * method to replace the last occurence of the given regex.
     *
     * @param text        {@link String} which is the base text
     * @param regex       {@link String} tho be replaced
     * @param replacement {@link String} to replace
     * @return {@link String} with the replaced text
     */
    public static String replaceLast(final String text, final String regex, final String replacement) {
        // The greedy "(.*)" with "(?s)" runs to the last match, even across line breaks; regex is
        // a pattern, so "." matches any char, and "$" or "\" in replacement are group syntax. E.g.
        // replaceLast("a.mp3.mp3", ".mp3", "") gives "a.mp3".
        return text.replaceFirst("(?s)(.*)" + regex, "$1" + replacement);
    }

}
