/*
 * Holds one page of album search results, together with the total count reported for paging and
 * the URL for fetching the next page. The shorter constructor leaves nextUrl null until setNextUrl
 * is called.
 */
package mp3tag.tagManager;

import java.util.List;

import mp3tag.items.Album;

/**
 * Object to handle all songs (album)
 */
public class AlbumListObject {

    private final List<Album> albumList;
    private final int totalResults;
    /**
     * Not final, since a page can get its follow-up URL after it is built.
     */
    private String nextUrl;
    private final int currentOffset;

    public AlbumListObject(List<Album> albumList, int totalResults, final int offset) {
        this.albumList = albumList;
        this.totalResults = totalResults;
        this.currentOffset = offset;
    }

    public AlbumListObject(List<Album> albumList, int totalResults, final int offset, final String nextUrl) {
        this.albumList = albumList;
        this.totalResults = totalResults;
        this.currentOffset = offset;
        this.nextUrl = nextUrl;
    }

    public void setNextUrl(String nextUrl) {
        this.nextUrl = nextUrl;
    }

    public List<Album> getAlbumList() {
        return albumList;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public String getNextUrl() {
        return nextUrl;
    }
}
