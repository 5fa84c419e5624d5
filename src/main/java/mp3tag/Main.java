/*
 * Starts the JavaFX application and opens its windows. The constructor stores the instance in a
 * static field so controllers can reach it through getInstance. start loads the language bundle
 * named by the Language property, builds the main window from main.fxml with the shared
 * stylesheet, binds Ctrl+S to saving and routes window closing through the controller.
 * createCustomizeWindow stores the ManipulateAudio that MP3ManipulateController reads in its
 * initialize, then opens the customize dialog owned by the main stage.
 */
package mp3tag;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import mp3tag.manipulateAudio.ManipulateAudio;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

public class Main extends Application {

    private static Main instance;
    private Controller ctrl;
    private ManipulateAudio manipulateAudio;
    public static final String VERSION_NUMBER = "2.0.0";
    /**
     * Primary stage, set in start; static so getStage and loadView can reach it.
     */
    private static Stage stage;

    private ResourceBundle bundle;


    public Main() {
        instance = this;
    }

    public static Main getInstance() {
        return instance;
    }

    private ResourceBundle getBundle() {
        return bundle;
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
        stage = primaryStage;
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // For example, a Language value of "en" loads bundles/i18n_en.properties from the
        // classpath.
        InputStream inputStream = classLoader.getResource("bundles/i18n_" + propertyHandler.getProperty("Language", "DEFAULT_LANGUAGE_PROPERTY") + ".properties").openStream();
        bundle = new PropertyResourceBundle(inputStream);
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/main.fxml"), bundle);
        Parent root = fxmlLoader.load();
        root.getStylesheets().add(getClass().getClassLoader().getResource("fxml/theme.css").toString());
        ctrl = fxmlLoader.getController();
        // The title joins programTitle and the version, with " dev" appended in developer mode,
        // e.g. programTitle followed by " - v2.0.0 dev".
        primaryStage.setTitle(
                propertyHandler.isDeveloper() ? getBundle().getString("programTitle") + " - v" + getVersionNumber() + " dev" : getBundle().getString("programTitle") + " - v" + getVersionNumber());
        primaryStage.getIcons().add(new Image(getClass().getClassLoader().getResourceAsStream("images/mp3tagsfortracks_small.png")));
        Scene scene = new Scene(root, 1220, 650);
        primaryStage.setScene(scene);

        // Ctrl+S saves through the controller, passing null as the event.
        scene.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            if (event.isControlDown() && event.getCode() == KeyCode.S) {
                ctrl.saveMP3File(null);
            }
        });
        primaryStage.show();
        // The close request is consumed once handleQuitAction returns, so the window does not
        // close by default and quitting is left to the controller. If handleQuitAction throws, the
        // event is not consumed and the window closes.
        primaryStage.setOnCloseRequest(event -> {
            try {
                ctrl.handleQuitAction();
                event.consume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Refresh interface with a different Locale
     */
    void loadView(Locale locale) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader();
        // The bundle name uses the lowercased country code, e.g. a locale with country DE loads
        // bundles.i18n_de.
        fxmlLoader.setResources(ResourceBundle.getBundle("bundles.i18n_" + locale.getCountry().toLowerCase(), locale));
        VBox pane = fxmlLoader.<VBox>load(Main.class.getResource("/fxml/main.fxml").openStream());
        ctrl = fxmlLoader.getController();
        // Expects the scene root to be a VBox whose first child is also a VBox; only that child's
        // contents are replaced, so the stage and scene stay.
        VBox content = (VBox) ((VBox) stage.getScene().getRoot()).getChildren().get(0);
        content.getChildren().clear();
        content.getChildren().add(pane);
    }

    public void createCustomizeWindow(ManipulateAudio manipulateAudio, long bytesPerMilliseconds) throws IOException {
        // Stored before the FXML load because MP3ManipulateController reads it through
        // getManipulateAudio while it initializes.
        this.manipulateAudio = manipulateAudio;
        Stage stage = new Stage();

        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/customize.fxml"), getBundle());
            Parent root = fxmlLoader.load();
            root.getStylesheets().add(getClass().getClassLoader().getResource("fxml/theme.css").toString());
            stage.setScene(new Scene(root));
            stage.setTitle(getBundle().getString("customizeTitle"));
            // Window-modal with the main stage as owner, so the main window takes no input while
            // this one is open.
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(getStage());
            stage.show();
            // Turns off JavaFX's implicit exit, so the application keeps running after its last
            // window closes.
            Platform.setImplicitExit(false);
        } catch (IOException e) {
            e.printStackTrace();
            // Logged, then rethrown to the caller.
            throw e;
        }
    }

    ManipulateAudio getManipulateAudio() {
        return manipulateAudio;
    }

    String getVersionNumber() {
        return VERSION_NUMBER;
    }

    public static Stage getStage() {
        return Main.stage;
    }

    public static void main(String[] args) {
        launch(args);
    }
}
