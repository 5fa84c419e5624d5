package mp3tag.filehandler;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

/**
 * Interface to get the connection to the file manipulating methods.
 */
public interface IFileHandler {

    /**
     * This method will save the {@link Mp3File} with the {@link ID3Wrapper} and the format into the right path.
     *
     * @param mp3FileToSave {@link Mp3File} to be saved
     * @param id3Wrapper {@link ID3Wrapper} which includes the id3tags
     * @param saveFormat {@link String} which is the format for saving
     * @return {@link Mp3File} which was saved
     * @throws Exception
     */
    Mp3File saveMp3File(Mp3File mp3FileToSave, ID3Wrapper id3Wrapper, String saveFormat) throws Exception;

    /**
     * this method sets the saved-folder variable and will be returned
     *
     * @param saveFolder {@link File} which is the save-folder an will be saved into the propertyfile
     * @return {@link String} with the new saved-path
     */
    @Deprecated
    String setSaveFolder(File saveFolder);

    /**
     * fast and easy Getter.
     *
     * @return the changed saved-folder
     */
    @Deprecated
    File getSaveFolder();
}
