package mp3tag.items;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import mp3tag.property.PropertyFileHandler;

/**
 * This class is used to handle the location and the filename of the new created filename
 * => The Song can be analyze & saved without overwriting the original file.
 */
public class TemporaryFileHandler {

    /**
     * This array is filled with all illegal signs for the {@link File} creating
     */
    private static final int[] ILLEGAL_CHARS_FOR_FILLENAME = {34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
            13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47};

    /**
     * This is the {@link TemporaryFileHandler#TEMPORARY_DIRECTORY} where the temporary file will be stored at
     */
    private static final File TEMPORARY_DIRECTORY = new File(System.getProperty("java.io.tmpdir") + "/mp3TagsForTracks");

    /**
     * the originalFile is the file where the song was retrieved from
     */
    private final File originalFile;

    /**
     * the temporary file is the file what will manipulate (lautstärke)
     */
    private File temporaryFile;

    /**
     * Sort the {@link TemporaryFileHandler#ILLEGAL_CHARS_FOR_FILLENAME} to make the string search the illegal-chars easier.
     * {@link Arrays#binarySearch(int[], int)} needs a sorted array variable.
     */
    static {
        // binarySearch in cleanFilenameString needs a sorted array; this block runs at class init,
        // before any call can search it.
        Arrays.sort(ILLEGAL_CHARS_FOR_FILLENAME);
    }

    /**
     * Magic Method to create the temporaryFile
     *
     * @param originalFile {@link File} the origial file where the new file will be saved into.
     * @throws IOException if some file couldn't be saved or read
     */
    public TemporaryFileHandler(final File originalFile) throws IOException {
        this.originalFile = originalFile;
        // mkdir creates only the last level and returns false, without error, if the folder
        // already exists.
        TEMPORARY_DIRECTORY.mkdir();

        // The nanoTime suffix gives each handler its own file, so two handlers in one JVM do not
        // share a copy.
        temporaryFile = new File(TEMPORARY_DIRECTORY.getAbsolutePath() + "/temp" + Long.toString(System.nanoTime()) + ".mp3");

        // All edits happen on this copy; the original is only touched by renameFile.
        Files.copy(originalFile.toPath(), this.temporaryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Only this path is marked for deletion on exit; deleteTempDirectory clears whatever else
        // is left in the folder.
        temporaryFile.deleteOnExit();
    }

    /**
     * this method will only work with a file where only the last part was changed e.g. Volume Mp3Gain
     * @return {@link String} the absolute path to the new file where the original file was replaced at
     * @throws IOException when rename failed.
     */
    public String renameFile() throws IOException {
        // A null name means the temporary file is copied back over the original path.
        return this.renameFile(null);
    }

    /**
     * called from the outside to replace the original file with the new file in the right path with input format.
     *
     * @param newFileName is the new file name e.g how the file should be named in the end.
     * @return {@link String} the absolute path to the new file where the original file was replaced at
     * @throws IOException when rename failed.
     */
    public String renameFile(String newFileName) throws IOException {
        String originalFilePath;
        if (newFileName != null) {
            newFileName = cleanFilenameString(newFileName);
            // The target is the original file's folder plus the cleaned name plus ".mp3", e.g.
            // "/music/old.mp3" with "New" gives "/music/New.mp3".
            originalFilePath = this.originalFile.getAbsolutePath().substring(0, this.originalFile.getAbsolutePath().lastIndexOf(File.separator));
            originalFilePath = originalFilePath + File.separator + newFileName + ".mp3";
        } else {
            originalFilePath = this.originalFile.getAbsolutePath();
        }
        // Copy before delete, so the original is removed only after the new file exists; an
        // existing file with the target name is overwritten.
        Files.copy(this.temporaryFile.toPath(), new File(originalFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // If the target is the original itself, deleting it would remove the file just written, so
        // the delete is skipped.
        if (!Files.isSameFile(this.originalFile.toPath(), new File(originalFilePath).toPath()) && !this.originalFile.delete()) {
            throw new FileSystemException("Cannot delete File");
        }
        return originalFilePath;
    }

    /**
     * Will write the whole content to the temporary {@link File} and will overwrite it.
     *
     * @param content {@link byte[ ]} byte-array with the content what will be saved into the file
     * @throws IOException is thrown when file writing fails
     */
    public void writeContentToTemporaryFile(final byte[] content) throws IOException {
        // Truncates and overwrites whatever file is current, including one set by
        // setTemporaryFile.
        try (FileOutputStream fileOutputStream = new FileOutputStream(this.temporaryFile.getAbsolutePath())) {
            fileOutputStream.write(content);
        }
    }

    /**
     * This is to get the temporary {@link File}
     * @return {@link File} this is the temporary file where the new content will be saved
     */
    public File getTemporaryFile() {
        return temporaryFile;
    }

    /**
     * this is to reset the temporary {@link File}
     * @param temporaryFile {@link File} this is the temporary file where the new content will be saved
     */
    public void setTemporaryFile(final File temporaryFile) {
        this.temporaryFile = temporaryFile;
    }

    /**
     * small getter for whole class
     * @return {@link File} this is the original file which be changed on the client.
     */
    public File getOriginalFile() {
        return originalFile;
    }

    /**
     * delete the temporary directory where all temporary mp3 files are saved into.
     */
    public static void deleteTempDirectory() {
        // Only goes one level deep; list returns null if the folder does not exist. If any entry
        // remains, the final folder delete fails silently.
        final String[] entries = TEMPORARY_DIRECTORY.list();
        if (entries != null) {
            for (final String s : entries) {
                final File currentFile = new File(TEMPORARY_DIRECTORY.getPath(), s);
                currentFile.delete();
            }
        }
        TEMPORARY_DIRECTORY.delete();
    }

    /**
     * replacing all illegal filename signs with the in the {@link PropertyFileHandler} defined sign
     * @param badFileName {@link String} the string which should be checked for illegal filename signs
     * @return {@link String} the cleaned filename
     */
    public static String cleanFilenameString(final String badFileName) {
        final StringBuilder cleanName = new StringBuilder();
        for (int i = 0; i < badFileName.length(); i++) {
            // Works per UTF-16 char; each illegal char becomes the whole replacement string, and a
            // missing property appends the text "null".
            final int c = badFileName.charAt(i);
            if (Arrays.binarySearch(ILLEGAL_CHARS_FOR_FILLENAME, c) < 0) {
                cleanName.append((char) c);
            } else {
                cleanName.append(PropertyFileHandler.getInstance().getProperty("filenameReplacementCharacter"));
            }
        }
        return cleanName.toString();
    }
}
