/*
 * Immutable search hit holding artist, song, the id and checksum needed to fetch its lyric, and
 * the manager that produced it, so loadLyric runs against the same source. toString shows "artist
 * - song" in the choice dialog.
 */
package mp3tag.lyricManager;

public class LyricResult {
	private final String artist;
	private final String song;
	private final String lyricId;
	private final String lyricChecksum;
	private final AbstractLyricManager lyricManager;

	public LyricResult(String artist, String song, String lyricId, String lyricChecksum, AbstractLyricManager lyricManager) {
		this.artist = artist;
		this.song = song;
		this.lyricId = lyricId;
		this.lyricChecksum = lyricChecksum;
		this.lyricManager = lyricManager;
	}

	public String getArtist() {
		return artist;
	}

	public String getSong() {
		return song;
	}

	public String getLyricId() {
		return lyricId;
	}

	public String getLyricChecksum() {
		return lyricChecksum;
	}

	@Override
	public String toString() {
		return artist + " - " + song;
	}

    public AbstractLyricManager getLyricManager() {
        return lyricManager;
    }
}
