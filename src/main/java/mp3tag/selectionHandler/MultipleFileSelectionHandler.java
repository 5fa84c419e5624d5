/*
 * Drives the tag form when several MP3 files are selected at once. On selection the form shows
 * each tag all files share and a placeholder where they differ, and the cover only if every file
 * carries the same bytes. On save, the form is compared against each file's tag wrapper in turn,
 * with one cover-changed flag carried to all of them. Online tag results pass through an album
 * compare window, whose answer list is matched to the tag objects by position before the form is
 * refilled from the files.
 */
package mp3tag.selectionHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleListProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;

import mp3tag.AlbumCompareController;
import mp3tag.Controller;
import mp3tag.MediaController;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.EmptyMp3TableFile;
import mp3tag.items.Mp3TableFile.IMp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;

public class MultipleFileSelectionHandler extends AbstractSelectionHandler {

    private final List<Mp3TableFile> selectedMp3Files;

    public MultipleFileSelectionHandler(List<Mp3TableFile> selectedMp3Files, TextField artistSearchField, TextField songSearchField, TextField artistFin, TextField songFin, TextField trackFin, TextField albumFin, TextField yearFin, TextField albumArtistFin, TextField commentFin, TextField composerFin, TextField copyrightFin, TextField urlFin, ComboBox<Genre> genre, Button saveMp3TagsBtn, Button customizeButton, Button searchBtn, Button searchLyricBtn, Button saveAllBtn, TableView<Mp3TableFile> dragndroparea, MediaController mediaController) {
        super(artistSearchField, songSearchField, artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin, commentFin, composerFin, copyrightFin, urlFin, genre, saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn, saveAllBtn, dragndroparea, mediaController);
        // A private copy, so later changes to the caller's list don't change which files are
        // edited.
        this.selectedMp3Files = new ArrayList<>(selectedMp3Files);
    }


    /**
     * The flag is read once before the loop and set again before each file, so every file sees the
     * same value whatever an earlier call did to it.
     */
    @Override
    public synchronized void checkFinFieldsAndID3Wrapper(boolean runInThread) {
        // a changed cover goes to each file
        boolean albumCoverChanged = getCoverImageHandler().isAlbumCoverChanged();
        // Files are handled one after another inside this synchronized method, so two calls on
        // this handler don't interleave.
        for (Mp3TableFile currentFile : selectedMp3Files) {
            getCoverImageHandler().setAlbumCoverChanged(albumCoverChanged);
            super.compareFinFieldsWithID3Wrapper(currentFile, runInThread);
        }
    }

    @Override
    public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects, ResourceBundle resourceBundle) {
        AlbumCompareController acc = new AlbumCompareController(mp3TagObjects, selectedMp3Files, resourceBundle);
        // Raw type, so the new value is cast to List<IMp3TableFile> inside the listener.
        SimpleListProperty slp = new SimpleListProperty();
        acc.createAlbumCompareWindow(slp);
        // The window reports its choice by setting this list; the listener writes tag object i to
        // list entry i.
        slp.addListener((obs, oldValue, newValue) -> {
            List<IMp3TableFile> mp3TableFiles = (List<IMp3TableFile>) newValue;
            // Stops at the shorter list; with 3 files and 2 tag objects only entries 0 and 1 are
            // written.
            for (int i = 0; i < mp3TableFiles.size() && i < mp3TagObjects.size(); i++) {
                // Empty entries mark positions without a file; they are skipped and not marked
                // changed.
                if (!(mp3TableFiles.get(i) instanceof EmptyMp3TableFile)) {
                    writeMp3ObjectToId3Wrapper((Mp3TableFile) mp3TableFiles.get(i), mp3TagObjects.get(i));
                    mp3TableFiles.get(i).setChanged();
                }
            }
            // The table, save-all button and form are refreshed only after every pair is written,
            // so the form shows the new common values.
            refreshDragAndDropArea();
            getSaveAllBtn().setDisable(false);
            fillFinFieldsFromMultipleFiles();
        });
    }

    @Override
    public void fillMP3FileToForm() {
        setButtonsDisableStatus(true, true, false, true);
        // With several files there is no single current file for the media controller, so it is
        // set to null.
        getMediaController().setCurrentFile(null);
        fillFinFieldsFromMultipleFiles();
        Optional<Mp3TableFile> albumFile = selectedMp3Files.stream().filter(file -> Controller.isStringNotNullOrEmpty(file.getAlbum())).findFirst();
        // The first file with a non-empty album supplies the search text; if none has one, the
        // field is cleared.
        getSongSearchField().setText(albumFile.map(Mp3TableFile::getAlbum).orElse(""));

    }

    @Override
    public Mp3TableFile getSingleSelectedFile() {
        // Returns the first selected file; with an empty selection get(0) throws
        // IndexOutOfBoundsException.
        return selectedMp3Files.get(0);
    }


    /**
     * Needs at least one selected file: the FieldProperty objects are created by the first file,
     * and with none they stay null when read after the loop. Each field takes the first file's
     * value and keeps an equality flag that later files can only turn off, by AND.
     */
    private void fillFinFieldsFromMultipleFiles() {
        FieldProperty artist = null;
        FieldProperty song = null;
        FieldProperty track = null;
        FieldProperty genre = null;
        FieldProperty album = null;
        FieldProperty year = null;
        FieldProperty albumArtist = null;
        FieldProperty comment = null;
        FieldProperty composer = null;
        FieldProperty copyright = null;
        FieldProperty url = null;

        List<byte[]> albumCovers = new ArrayList<>();

        for (Mp3TableFile currentFile : selectedMp3Files) {
            // Null covers are added too; Arrays.equals treats two nulls as equal, so files that
            // all lack a cover count as sharing one.
            albumCovers.add(currentFile.getId3Wrapper().getAlbumImage());
            // Example for artist: files A, A, B, A give flags true, true, false, false; the value
            // stays A but the form shows the placeholder.
            if (artist == null) {
                artist = new FieldProperty();
                artist.setPropertyValue(currentFile.getArtist());
                artist.setPropertyEquals(true);
            } else {
                artist.setPropertyEquals(artist.isPropertyEquals() && artist.propertyValueEquals(currentFile.getArtist()));
            }

            if (song == null) {
                song = new FieldProperty();
                song.setPropertyValue(currentFile.getTitle());
                song.setPropertyEquals(true);
            } else {
                song.setPropertyEquals(song.isPropertyEquals() && song.propertyValueEquals(currentFile.getTitle()));
            }
            
            if (track == null) {
                track = new FieldProperty();
                track.setPropertyValue(currentFile.getId3Wrapper().getTrack());
                track.setPropertyEquals(true);
            } else {
                track.setPropertyEquals(track.isPropertyEquals() && track.propertyValueEquals(currentFile.getId3Wrapper().getTrack()));
            }
            
            if (genre == null) {
                genre = new FieldProperty();
                // The numeric genre is turned into text so it can use the same string comparison
                // as the other fields.
                genre.setPropertyValue(currentFile.getId3Wrapper().getGenre() + "");
                genre.setPropertyEquals(true);
            } else {
                genre.setPropertyEquals(genre.isPropertyEquals() && genre.propertyValueEquals(currentFile.getId3Wrapper().getGenre() + ""));
            }
            
            if (album == null) {
                album = new FieldProperty();
                album.setPropertyValue(currentFile.getId3Wrapper().getAlbum());
                album.setPropertyEquals(true);
            } else {
                album.setPropertyEquals(album.isPropertyEquals() && album.propertyValueEquals(currentFile.getId3Wrapper().getAlbum()));
            }
            
            if (year == null) {
                year = new FieldProperty();
                year.setPropertyValue(currentFile.getId3Wrapper().getYear());
                year.setPropertyEquals(true);
            } else {
                year.setPropertyEquals(year.isPropertyEquals() && year.propertyValueEquals(currentFile.getId3Wrapper().getYear()));
            }
            
            if (albumArtist == null) {
                albumArtist = new FieldProperty();
                albumArtist.setPropertyValue(currentFile.getId3Wrapper().getAlbumArtist());
                albumArtist.setPropertyEquals(true);
            } else {
                albumArtist.setPropertyEquals(albumArtist.isPropertyEquals() && albumArtist.propertyValueEquals(currentFile.getId3Wrapper().getAlbumArtist()));
            }

            if (comment == null) {
                comment = new FieldProperty();
                comment.setPropertyValue(currentFile.getId3Wrapper().getComment());
                comment.setPropertyEquals(true);
            } else {
                comment.setPropertyEquals(comment.isPropertyEquals() && comment.propertyValueEquals(currentFile.getId3Wrapper().getComment()));
            }

            if (composer == null) {
                composer = new FieldProperty();
                composer.setPropertyValue(currentFile.getId3Wrapper().getComposer());
                composer.setPropertyEquals(true);
            } else {
                composer.setPropertyEquals(composer.isPropertyEquals() && composer.propertyValueEquals(currentFile.getId3Wrapper().getComposer()));
            }

            if (copyright == null) {
                copyright = new FieldProperty();
                copyright.setPropertyValue(currentFile.getId3Wrapper().getCopyright());
                copyright.setPropertyEquals(true);
            } else {
                copyright.setPropertyEquals(copyright.isPropertyEquals() && copyright.propertyValueEquals(currentFile.getId3Wrapper().getCopyright()));
            }

            if (url == null) {
                url = new FieldProperty();
                url.setPropertyValue(currentFile.getId3Wrapper().getUrl());
                url.setPropertyEquals(true);
            } else {
                url.setPropertyEquals(url.isPropertyEquals() && url.propertyValueEquals(currentFile.getId3Wrapper().getUrl()));
            }
        }

        // A field whose flag ended false shows the shared placeholder text instead of the first
        // file's value.
        getArtistFin().setText(artist.isPropertyEquals() ? artist.getPropertyValue() : Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
        getSongFin().setText(song.isPropertyEquals() ? song.getPropertyValue() : Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
        getTrackFin().setText(track.isPropertyEquals() ? track.getPropertyValue() : Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
        // A shared genre is parsed back to an int to pick the Genre entry; differing genres select
        // Genre.Placeholder.
        getGenre().setValue(genre.isPropertyEquals() ? Genre.getGenreByIntId(Integer.parseInt(genre.getPropertyValue())) : Genre.Placeholder);
        getAlbumFin().setText(album.isPropertyEquals() ? album.getPropertyValue() : Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
        getYearFin().setText(year.isPropertyEquals() ? year.getPropertyValue() : Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
        getAlbumArtistFin().setText(albumArtist.isPropertyEquals() ? albumArtist.getPropertyValue() : Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
        getCommentFin().setText(comment.isPropertyEquals() ? comment.getPropertyValue() : Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
        getComposerFin().setText(composer.isPropertyEquals() ? composer.getPropertyValue() : Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
        getCopyrightFin().setText(copyright.isPropertyEquals() ? copyright.getPropertyValue() : Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
        getUrlFin().setText(url.isPropertyEquals() ? url.getPropertyValue() : Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
        // the cover that all files share, else the placeholder, which a save doesn't write
        byte[] albumCover = albumCovers.stream().allMatch(cover -> Arrays.equals(cover, albumCovers.get(0))) ? albumCovers.get(0) : null;
        // The returned flag is copied to every selected file, so each one records whether the form
        // shows the placeholder rather than a real cover.
        boolean placeholderAlbumCover = getCoverImageHandler().setCoverImage(albumCover == null ? null : new Image(new ByteArrayInputStream(albumCover)));
        selectedMp3Files.forEach(file -> file.setHasPlaceholderAlbumCover(placeholderAlbumCover));
    }
    
    /**
     * Accumulates one tag field across the selection: the first file's value plus whether every
     * file seen so far matched it.
     */
    class FieldProperty {
        private String propertyValue;
        private boolean propertyEquals;

        public String getPropertyValue() {
            return propertyValue;
        }
        
        public void setPropertyValue(String propertyValue) {
            this.propertyValue = propertyValue;
        }
        
        public boolean isPropertyEquals() {
            return propertyEquals;
        }

        public void setPropertyEquals(boolean propertyEquals) {
            this.propertyEquals = propertyEquals;
        }
        
        public boolean propertyValueEquals(String s) {
            // Null-safe: a null value matches only null, and a non-null value uses String.equals.
            return propertyValue != null ? propertyValue.equals(s) : s == null;
        }

        @Override
        public int hashCode() {
            return propertyValue != null ? propertyValue.hashCode() : 0;
        }
    }

}
