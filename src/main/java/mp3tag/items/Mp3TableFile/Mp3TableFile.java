/*
 * Wraps one MP3 file for a table row. It loads the file with mp3agic and builds an ID3Wrapper over
 * its ID3v1 and ID3v2 tags, creating empty tags where none exist and converting v2.4 to v2.3. It
 * exposes tag fields, bitrate and length. Edits go through the shared id3Wrapper, and setChanged
 * marks the row dirty so getName prefixes "* ". saveMp3File passes mp3File and the wrapper to the
 * file handler, then rebuilds the wrapper and the File from the Mp3File it returns.
 */
package mp3tag.items.Mp3TableFile;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

import mp3tag.debugHandler.IDebugHandler;
import mp3tag.filehandler.FileHandler;
import mp3tag.filehandler.IFileHandler;

public class Mp3TableFile implements IMp3TableFile {
	private File file;
	private Mp3File mp3File;
	private boolean hasId3v1Tag = false;
	private boolean hasId3v2Tag = false;
	private boolean hasCustomTag = false;
	private ID3Wrapper id3Wrapper;
	private IFileHandler fileHandler;
	private boolean isChanged = false;
	private boolean hasPlaceholderAlbumCover = false;

	/**
	 * A parse failure is logged and rethrown as IllegalArgumentException, so any constructed
	 * instance has mp3File and fileHandler set before setID3Wrapper reads them.
	 */
	public Mp3TableFile(File file, IDebugHandler debugHandler) {
		this.file = file;

		try {
			// create mp3file
			this.mp3File = new Mp3File(file);

			this.fileHandler = new FileHandler(debugHandler);
		} catch (IOException | InvalidDataException | UnsupportedTagException ex) {
			debugHandler.appendTextToDebugger("Cannot create mp3File " + file.getName(), ex);
			throw new IllegalArgumentException("Cannot create mp3File " + file.getName(), ex);
		}

		setID3Wrapper();
	}

	/**
	 * The dirty flag is cleared before saving. The wrapper is then rebuilt from the returned
	 * Mp3File, so later edits apply to the saved tags, and file follows the saved file name.
	 */
	public synchronized boolean saveMp3File(String saveFormat) throws Exception {
		isChanged = false;
		mp3File = fileHandler.saveMp3File(mp3File, id3Wrapper, saveFormat);
		setID3Wrapper();
		file = new File(mp3File.getFilename());
		return mp3File != null;
	}

	public IFileHandler getFileHandler() {
		return fileHandler;
	}

	public ID3Wrapper getId3Wrapper() {
		return id3Wrapper;
	}

	public String getName() {
		// For an edited row named song.mp3 this gives "* song.mp3".
		return (isChanged ? "* " : "") + file.getName();
	}

	public String getPath() {
		// Keeps the directory part by cutting at the last separator, e.g. "/music/a.mp3" gives
		// "/music".
		return this.mp3File.getFilename().substring(0, this.mp3File.getFilename().lastIndexOf(File.separator));
	}

	public String getTag() {
		// Each flag adds a token with a leading space: only v2 gives " ID3v2", and no flag gives
		// "".
		String ret = "";
		if (hasId3v1Tag) {
			ret += " ID3v1";
		}

		if (hasId3v2Tag) {
			ret += " ID3v2";
		}

		if (hasCustomTag) {
			ret += " Custom";
		}

		return ret;
	}

	@Override
	public String getTitle() {
		return this.id3Wrapper.getTitle();
	}

	public String getArtist() {
		return this.id3Wrapper.getArtist();
	}

	public String getAlbum() {
		return this.id3Wrapper.getAlbum();
	}

	public int getBitrate() {
		return this.mp3File.getBitrate();
	}

	private long getLength() {
		return this.mp3File.getLengthInSeconds();
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		try {
			// The Mp3File is parsed first, so on failure the stack trace is printed and mp3File,
			// the wrapper and file all keep their old values.
			this.mp3File = new Mp3File(file);
			setID3Wrapper();
			this.file = file;
		} catch (IOException | InvalidDataException | UnsupportedTagException e) {
			e.printStackTrace();
		}
	}

	public Mp3File getMp3File() {
		return mp3File;
	}

	public String getLengthInMintutes() {
		// Total seconds split with / and %: 185 gives 3 and 5, formatted as "3:05". 600 gives
		// "10:00".
		int minutes = (int) (getLength() / 60);
		int seconds = (int) (getLength() % 60);

		if (seconds < 10)
			return minutes + ":0" + seconds;
		else
			return minutes + ":" + seconds;
	}

	public void setID3Wrapper() {
		// A missing tag is replaced by a fresh empty ID3v1Tag or ID3v23Tag, so the wrapper always
		// holds both versions. Padding is turned on for the v2 tag.
		ID3v1 id3v1 = mp3File.getId3v1Tag() == null ? new ID3v1Tag() : mp3File.getId3v1Tag();
		ID3v2 id3v2 = mp3File.getId3v2Tag() == null ? new ID3v23Tag() : mp3File.getId3v2Tag();
		id3v2.setPadding(true);
		this.id3Wrapper = new ID3Wrapper(id3v1, id3v2);

		// convert any v2.4 tags to v2.3
		if (id3v2.getVersion().equals("4.0")) {
			// After conversion the wrapper holds new tag objects filled with copied values instead
			// of the tags read from mp3File.
			this.id3Wrapper = copyID3v24ToID3v23(this.id3Wrapper);
		}

		// only the first matching tag type is flagged
		if (mp3File.hasId3v1Tag()) {
			hasId3v1Tag = true;

		} else if (mp3File.hasId3v2Tag()) {
			hasId3v2Tag = true;

		} else if (mp3File.hasCustomTag()) {
			hasCustomTag = true;
		}
	}

	/**
	 * Builds a wrapper over an empty ID3v1Tag and ID3v23Tag and copies each field across. Text
	 * fields are trimmed, the track is cut to the part before a slash, the genre is passed through
	 * unchanged, and the album image MIME type is normalised.
	 */
	private ID3Wrapper copyID3v24ToID3v23(ID3Wrapper oldId3Wrapper) {
		ID3Wrapper newId3Wrapper = new ID3Wrapper(new ID3v1Tag(), new ID3v23Tag());

		// copy text fields from old to new
		newId3Wrapper.setTrack(cleanTrack(oldId3Wrapper.getTrack()));
		newId3Wrapper.setArtist(trimField(oldId3Wrapper.getArtist()));
		newId3Wrapper.setTitle(trimField(oldId3Wrapper.getTitle()));
		newId3Wrapper.setAlbum(trimField(oldId3Wrapper.getAlbum()));
		newId3Wrapper.setYear(trimField(oldId3Wrapper.getYear()));
		newId3Wrapper.setGenre(oldId3Wrapper.getGenre());
		newId3Wrapper.setComment(trimField(oldId3Wrapper.getComment()));
		newId3Wrapper.setComposer(trimField(oldId3Wrapper.getComposer()));
		newId3Wrapper.setOriginalArtist(trimField(oldId3Wrapper.getOriginalArtist()));
		newId3Wrapper.setCopyright(trimField(oldId3Wrapper.getCopyright()));
		newId3Wrapper.setUrl(trimField(oldId3Wrapper.getUrl()));
		newId3Wrapper.setEncoder(trimField(oldId3Wrapper.getEncoder()));
		newId3Wrapper.setAlbumImage(oldId3Wrapper.getAlbumImage(), cleanImageMimeType(oldId3Wrapper.getAlbumImageMimeType()));

		// enable padding
		newId3Wrapper.getId3v2Tag().setPadding(true);

		return newId3Wrapper;
	}

	private String trimField(String value) {
		// Null is passed through so absent fields stay absent.
		if (value == null) return null;

		return value.trim();
	}

	private String cleanTrack(String track) {
		if (track == null) return null;

		// "3/12" gives "3" and " 7 " gives "7".
		int slashIndex = track.indexOf('/');
		if (slashIndex < 0) return trimField(track);
		return trimField(track.substring(0, slashIndex));
	}

	private String cleanImageMimeType(String mimeType) {
		if (mimeType == null) return null;
		// A value that already has a slash is kept as is, e.g. "image/png". Otherwise it is
		// prefixed, so "JPEG" becomes "image/jpeg".
		if (mimeType.indexOf('/') >= 0) return mimeType;
		return "image/" + mimeType.toLowerCase();
	}

	public boolean isChanged() {
		return isChanged;
	}

	@Override
	public void setChanged() {
		isChanged = true;
	}

	public boolean isHasPlaceholderAlbumCover() {
		return hasPlaceholderAlbumCover;
	}

	public void setHasPlaceholderAlbumCover(boolean hasPlaceholderAlbumCover) {
		this.hasPlaceholderAlbumCover = hasPlaceholderAlbumCover;
	}

}
