/*
 * Static helpers that build and show JavaFX dialogs and block until the user closes them. The
 * message variants build their alerts through buildAlert. Others add a text input, HTML content,
 * custom buttons with callbacks, an expandable stack trace, or a logo. The short overloads pass
 * the title again as the header, and one error variant also writes the message and exception to a
 * debug handler first.
 */
package mp3tag.alertHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.web.WebView;
import javafx.util.Pair;

import mp3tag.debugHandler.IDebugHandler;

import org.jetbrains.annotations.NotNull;

public interface StaticAlertHandler {
    /**
     * Es werden Custom Buttons erstellt.
     * Sollen keine Custom Buttons übergeben werden muss null übergeben werden.
     */

    static void createAlert(Alert.AlertType alertType, String title, String header, String content, List<ButtonType> buttons) {
        final Alert alert = buildAlert(alertType, title, header, content, buttons);

        alert.showAndWait();
    }

    @NotNull
    static Alert buildAlert(Alert.AlertType alertType, String title, String header, String content, List<ButtonType> buttons) {
        final Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);

        if (buttons != null && buttons.size() > 0) {
            alert.getButtonTypes().addAll(buttons);
        }
        return alert;
    }

    /**
     * @param type      Typ ( Info, Warning, Error, Confirmation )
     * @param title     Titel des Alerts
     * @param contentInfo Inhalt des Alerts. Der Header wird der Titel sein
     */
    static void createAlert(Alert.AlertType type, String title, String contentInfo) {
        // Delegates with null buttons, so the alert shows just the default buttons for its type.
        createAlert(type, title, title, contentInfo, null);
    }

    static void createAlert(Alert.AlertType type, String title, String contentInfo, List<ButtonType> buttons) {
        createAlert(type, title, title, contentInfo, buttons);
    }

    /**
     * The converter returns the text only for OK. Cancel, or closing the dialog, produces null, so
     * the returned Optional is empty and callers can tell a cancel apart from empty text.
     */
    static Optional<String> createAlertWithTextInput(String title, String headerText, String contentText, String textareaContent) {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText(headerText);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        // Right padding of 150 leaves space beside the text area inside the dialog.
        gridPane.setPadding(new Insets(20, 150, 10, 10));
        TextArea textArea = new TextArea();
        textArea.setPromptText(contentText);
        textArea.setText(textareaContent);
        gridPane.add(textArea, 0, 0);
        dialog.getDialogPane().setContent(gridPane);
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                return textArea.getText();
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * The content is rendered as HTML by a WebView, and the dialog is resizable with a preferred
     * size of 480 by 320.
     */
    static void createWebViewAlert(Alert.AlertType type, String title, String headerInfo, String contentInfo) {
        final Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(headerInfo);
        alert.setResizable(true);
        alert.getDialogPane().setPrefSize(480, 320);
        final WebView webView = new WebView();
        webView.getEngine().loadContent(contentInfo);
        webView.setPrefSize(150, 60);
        alert.getDialogPane().setContent(webView);
        alert.showAndWait();
    }

    /**
     * Es werden Custom Buttons erstellt.
     * Sollen keine Custom Buttons übergeben werden muss null übergeben werden.
     */
    static void createAlertWithButtons(ResourceBundle resourceBundle, Alert.AlertType type, String title, String contentInfo, ButtonType customButton1, Runnable function, ButtonType customButton2, Runnable function2, boolean cancelButton) {
        // Passing null keeps the type's default buttons, so the first default can be swapped for
        // customButton1 below. The second button and the cancel button are appended after it.
        final Alert alert = buildAlert(type, title, title, contentInfo, null);
        if (customButton1 != null) {
            alert.getButtonTypes().set(0, customButton1);
        }
        if (customButton2 != null) {
            alert.getButtonTypes().add(customButton2);
        }
        if (cancelButton) {
            alert.getButtonTypes().add(new ButtonType(resourceBundle.getString("customizeButtonCancel"), ButtonBar.ButtonData.CANCEL_CLOSE));
        }

        final Optional<ButtonType> result = alert.showAndWait();
        result.ifPresent(buttonType -> {
            // Buttons are matched by identity. Choosing the cancel button, or a remaining default,
            // runs nothing.
            if (buttonType == customButton1) {
                function.run();
            } else if (buttonType == customButton2){
                if (function2 != null){
                    function2.run();
                }
            }
        });
    }

    /**
     * Erstellt einen Fehler Dialog mit den Fehler daten.
     *
     * @param title          Titel des Dialogs
     * @param headerInfo     Header deis Dialogs
     * @param contentInfo    Contentinfo des Dialogs
     * @param exceptionEntry Exception entry die vom Dialog dargestellt werden soll
     */
    static void createAlert(String title, String headerInfo, String contentInfo, Throwable exceptionEntry) {
        final Alert alert = buildAlert(Alert.AlertType.ERROR, title, headerInfo, contentInfo, null);

// Create expandable Exception.
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        // The stack trace is printed into a StringWriter so that the full trace can be shown as
        // text in the dialog.
        exceptionEntry.printStackTrace(pw);
        final String exceptionText = sw.toString();

        final Label label = new Label("The exception stacktrace was:");

        final TextArea textArea = new TextArea(exceptionText);
        textArea.setEditable(false);
        textArea.setWrapText(true);

        // The maximum sizes together with the ALWAYS grow priorities let the text area fill the
        // expanded area as the dialog is resized.
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        final GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(label, 0, 0);
        expContent.add(textArea, 0, 1);

// Set expandable Exception into the dialog pane.
        alert.getDialogPane().setExpandableContent(expContent);
        alert.showAndWait();
    }

    static void createAlert(String headerInfo, String contentInfo, Exception ex, IDebugHandler debugHandler) {
        // Logs first, so the message and exception reach the debugger even while the dialog
        // blocks; the header is then used as both title and header.
        debugHandler.appendTextToDebugger(headerInfo + ": " + contentInfo, ex);
        createAlert(headerInfo, headerInfo, contentInfo, ex);
    }

    static void createAboutDialog(String headerInfo, String contentInfo, String logoUrl) {
        // The logo path is loaded as a classpath resource through the thread's context class
        // loader.
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        final Dialog<Pair<String, String>> dialog = new Dialog<>();
        dialog.setTitle(headerInfo);
        dialog.setHeaderText(headerInfo);
        dialog.setContentText(contentInfo);

        final ImageView logo = new ImageView(
            new Image(classLoader.getResourceAsStream(logoUrl))
        );
        logo.setPreserveRatio(true);
        logo.setFitWidth(100);

        //unsichtbaren Close-Button hinzufügen
        dialog.getDialogPane().getButtonTypes().add(
            ButtonType.CLOSE
        );
        Node closeButton = dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        // A JavaFX dialog can only be closed from its window controls if it has a close or cancel
        // button. The button is therefore added but hidden, and binding managed to visible stops
        // it from taking up layout space.
        closeButton.managedProperty().bind(closeButton.visibleProperty());
        closeButton.setVisible(false);
        dialog.setGraphic(logo);
        dialog.showAndWait();
    }

    static void createWebViewAlert(Alert.AlertType type, String headerInfo, String contentInfo) {
        createWebViewAlert(type, headerInfo, headerInfo, contentInfo);
    }
}
