package mp3tag.items;

import com.mpatric.mp3agic.ID3v1Genres;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mp3tag.Controller;

/**
 * A genre of the ID3 tag, as the form's genre box shows it.
 */
public class Genre {

    /**
     * Shown when the selected files have different genres; a genre with this id is not written.
     */
    public static final Genre Placeholder = new Genre(-1, Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);

    private static final List<Genre> GENRES = new ArrayList<>();

    static {
        for (int id = 0; id < ID3v1Genres.GENRES.length; id++) {
            GENRES.add(new Genre(id, ID3v1Genres.GENRES[id]));
        }
    }

    private final int id;
    private final String name;

    private Genre(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * @return the ID3 genre id
     */
    public int getId() {
        return id;
    }

    /**
     * @return every ID3 genre, ordered by id
     */
    public static List<Genre> getGenres() {
        return Collections.unmodifiableList(GENRES);
    }

    /**
     * @param id an ID3 genre id
     * @return the genre with this id, or null if there is none
     */
    public static Genre getGenreByIntId(final int id) {
        return id >= 0 && id < GENRES.size() ? GENRES.get(id) : null;
    }

    /**
     * @param name a genre name, case is ignored
     * @return the genre with this name, or null if there is none
     */
    public static Genre getGenreByName(final String name) {
        return getGenreByIntId(ID3v1Genres.matchGenreDescription(name));
    }

    @Override
    public String toString() {
        return name;
    }
}
