/*
 * Smallest table-row contract: read a title and mark the row as edited.
 */
package mp3tag.items.Mp3TableFile;

public interface IMp3TableFile {
    String getTitle();

    void setChanged();
}
