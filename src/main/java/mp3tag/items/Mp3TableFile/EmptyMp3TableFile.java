/*
 * Null-object table row: getTitle returns null and setChanged does nothing.
 */
package mp3tag.items.Mp3TableFile;

public class EmptyMp3TableFile implements IMp3TableFile {
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void setChanged() {

    }
}
