package mp3tag.items;

/**
 * A header field that is sent with a request to a web service.
 */
public class HeaderParameter {
    private final String key;
    private final String value;

    /**
     * Creates a header field.
     *
     * @param key   name of the header field
     * @param value value of the header field
     */
    public HeaderParameter(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * @return the name of the header field
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the value of the header field
     */
    public String getValue() {
        return value;
    }
}
