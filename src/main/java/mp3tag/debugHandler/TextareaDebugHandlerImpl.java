package mp3tag.debugHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javafx.scene.control.TextArea;

import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.json.JSONObject;

/**
 * This Class is used to debug errors and write them to a {@link TextArea}.
 * Errors can additionally be sent to the errorHandler if enabled in the properties.
 */
public class TextareaDebugHandlerImpl implements IDebugHandler {

    /**
     * Initialise handler to get informationen viea properties
     */
    private static final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
    private static final String MP3_TAGS_FOR_TRACKS_ERROR_HANDLER_URL = "http://errors.example/mp3tagsfortracks/errorHandler/";
    private final TextArea debugTextArea;
    private Calendar calendar;
    private final SimpleDateFormat timeFormat;

    /**
     * Initialise the handler.
     *
     * @param debugTextArea is the textarea where the output is written into
     */
    public TextareaDebugHandlerImpl(final TextArea debugTextArea) {
        this.debugTextArea = debugTextArea;
        this.calendar = Calendar.getInstance();
        this.timeFormat = new SimpleDateFormat("HH:mm:ss");
    }

    @Override
    public void appendTextToDebugger(final String debugText) {
        // A fresh Calendar per call stamps each line with the time of this message, not the time
        // the handler was built.
        this.calendar = Calendar.getInstance();
        this.debugTextArea.appendText(this.timeFormat.format(this.calendar.getTime()) + " -- " + debugText + "\n");
    }

    @Override
    public void appendTextToDebugger(final String customText, final Throwable e) {
        this.calendar = Calendar.getInstance();
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        // The stack trace is rendered into a string so it can go into the text area; it already
        // ends with a line break, so none is added after it.
        e.printStackTrace(pw);
        this.debugTextArea.appendText(this.timeFormat.format(this.calendar.getTime()) + " -- " + customText + " | " + sw.toString());
        if (propertyHandler.isDeveloper()) {
            e.printStackTrace();
        }
        // Data is sent only for non-developers, and only if "sendErrorData" is "true" in any case;
        // a missing or other value parses to false and nothing is sent.
        if (!propertyHandler.isDeveloper() && Boolean.parseBoolean(propertyHandler.getProperty("sendErrorData"))) {
            try {
                this.sendDebugTextareaToServer();
            } catch (final Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * This method is used to send the data from the {@link TextArea} to the errorHandler.
     */
    private void sendDebugTextareaToServer() throws Exception {
        final JSONObject params = new JSONObject();
        // The whole text area is sent, including all earlier messages, not just this error.
        params.put("error_text", this.debugTextArea.getText());

        final PostHandler postHandler = new PostHandler(MP3_TAGS_FOR_TRACKS_ERROR_HANDLER_URL);
        postHandler.sendPost(params);
    }
}
