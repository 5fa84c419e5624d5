package mp3tag;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;
import com.sun.javafx.tk.Toolkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;

/**
 * Test helper: starts the program as Main does, with the stand-ins of stubs/ as its web services, and drives its window.
 */
final class TestProgram {
    /**
     * The project folder comes from project.basedir, or else the working directory. The stubs and
     * target paths below rest on it.
     */
    static final Path BASEDIR = Path.of(System.getProperty("project.basedir", ".")).toAbsolutePath();
    /**
     * Filled by the reader thread and read by the tests, always under its own lock.
     */
    private static final List<String> STAND_IN_OUTPUT = new ArrayList<>();
    private static boolean started;

    private TestProgram() {
    }

    /** Starts JavaFX and the stand-ins once; new config.properties without the start-up message and update dialogs. */
    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // The stubs/sound script runs to its end before the server is started.
        new ProcessBuilder("bash", BASEDIR.resolve("stubs/sound").toString()).inheritIO().start().waitFor();
        // Runs StandIn.java as a single-file source program on this JVM with the test classpath.
        // Stderr is merged so its announcement line is seen.
        Process standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                BASEDIR.resolve("stubs/StandIn.java").toString(), "0",
                BASEDIR.resolve("target/stand-in.p12").toString(), BASEDIR.resolve("stubs/catalogue.json").toString()).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        String line;
        // Lines before the announcement are echoed. If the process ends first, readLine gives null
        // and start fails with a NullPointerException.
        while (!(line = output.readLine()).startsWith("stand-in listening on ")) {
            System.out.println(line);
        }
        // The port is the text after the last colon, e.g. "…:41234" gives "41234".
        String port = line.substring(line.lastIndexOf(':') + 1);
        // The rest of the output is drained on its own thread, so the process never stalls on a
        // full pipe and tests can match its lines.
        new Thread(() -> output.lines().forEach(l -> {
            synchronized (STAND_IN_OUTPUT) {
                STAND_IN_OUTPUT.add(l);
            }
        })).start();
        // The server process is killed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        // Every http and https connection of this JVM goes through the server as its proxy.
        for (String scheme : List.of("http", "https")) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        // HTTPS through the proxy has to trust the server's certificate. This must be set before
        // the first TLS connection, because the default SSL context reads it only once.
        System.setProperty("javax.net.ssl.trustStore", BASEDIR.resolve("target/stand-in.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");

        // A fresh config.properties in the working directory. It must be deleted before the two
        // values below are written, or they would be lost.
        Files.deleteIfExists(Path.of("config.properties"));
        // A check dated today and a message time of now keep the update and message dialogs from
        // opening at start.
        PropertyFileHandler.getInstance().setProperty("LastUpdateCheck", LocalDate.now().toString());
        PropertyFileHandler.getInstance().setProperty("lastMessageDate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        // Without this, hiding every window in closeAll would shut JavaFX down between tests.
        Platform.startup(() -> Platform.setImplicitExit(false));
        started = true;
    }

    /** Opens the program's window on the folder, as Main.start does, with the mouse over it so that it has the focus. */
    static Stage open(Path folder) throws Exception {
        start();
        // Set before Main.start so that the window opens on this folder.
        PropertyFileHandler.getInstance().setProperty("DefaultFolder", folder.toString());
        Stage stage = fx(() -> {
            new Main().start(new Stage());
            return Main.getStage();
        });
        focus(stage);
        return stage;
    }

    /** Moves the mouse over the window, which gives it the focus on a display without a window manager. */
    static void focus(Window window) throws Exception {
        run(() -> {
            // The mouse goes to the middle of the window, 10 px above its bottom edge.
            new Robot().mouseMove(window.getX() + window.getWidth() / 2, window.getY() + window.getHeight() - 10);
            window.requestFocus();
        });
    }

    /** Closes every window of the program. */
    static void closeAll() throws Exception {
        // Hiding removes a window from Window.getWindows(), so a copy is iterated.
        run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    static <T> T fx(Callable<T> action) throws Exception {
        // On the JavaFX thread the action runs directly: runLater followed by waiting would block
        // that thread on itself.
        if (Platform.isFxApplicationThread()) {
            return action.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // Waits at most 60 s. A failure of the action comes back wrapped in an ExecutionException.
        return result.get(60, TimeUnit.SECONDS);
    }

    static void run(Runnable action) throws Exception {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /** Runs an action that opens a modal dialog: it is not waited for. */
    static void later(Runnable action) {
        // Not waited for: a modal dialog holds the action until it is answered, so waiting would
        // stall the test until the timeout.
        Platform.runLater(action);
    }

    /** Waits until the condition, checked on the JavaFX thread, holds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 30 s. Exceptions from the condition end the wait at once.
        long end = System.currentTimeMillis() + 30_000;
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited 30 s in vain");
            }
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) throws Exception {
        // Gives null if no node has this id. The cast to T is unchecked.
        return fx(() -> (T) Main.getStage().getScene().lookup("#" + id));
    }

    static TableView<Mp3TableFile> table() throws Exception {
        return node("dragndroparea");
    }

    /** Selects these rows of the files table, as a click (with Ctrl) does. */
    static void select(Integer... rows) throws Exception {
        TableView<Mp3TableFile> table = table();
        run(() -> {
            table.getSelectionModel().clearSelection();
            // Rows add up to a multiple selection only if the table allows it. A null row throws
            // on unboxing.
            for (int row : rows) {
                table.getSelectionModel().select(row);
            }
        });
    }

    static Controller controller() throws Exception {
        // Reads Main's private ctrl field by reflection, so renaming that field breaks this.
        Field ctrl = Main.class.getDeclaredField("ctrl");
        ctrl.setAccessible(true);
        return (Controller) ctrl.get(Main.getInstance());
    }

    /** Types the text into a form field and leaves it, as a user does. */
    static void edit(String fieldId, String text) throws Exception {
        typeAndLeave(node(fieldId), text, table());
    }

    /** Types the text into the field, then moves the focus to the next node. */
    static void typeAndLeave(TextField field, String text, Node next) throws Exception {
        run(() -> {
            field.requestFocus();
            field.setText(text);
        });
        // A focus request only takes effect in a focused window, so it is waited for. Leaving the
        // field afterwards triggers its focus-lost handling.
        waitUntil(field::isFocused);
        run(next::requestFocus);
        waitUntil(() -> !field.isFocused());
    }

    /** Clicks the node with the primary mouse button. */
    static void mouseClick(Node node) throws Exception {
        run(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null)));
    }

    static void click(String buttonId) throws Exception {
        Button button = node(buttonId);
        // Fired with later because the button may open a modal dialog.
        later(button::fire);
    }

    /** Waits for a shown window that the test names. */
    static Window window(Predicate<Window> which) throws Exception {
        Window[] found = new Window[1];
        waitUntil(() -> {
            // The first shown window that is not the main window and passes the test.
            found[0] = Window.getWindows().stream().filter(w -> w.isShowing() && w != Main.getStage() && which.test(w)).findFirst().orElse(null);
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for a dialog whose title is the text. */
    static DialogPane dialog(String title) throws Exception {
        Window window = window(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.getScene().getRoot() instanceof DialogPane);
        return (DialogPane) window.getScene().getRoot();
    }

    /** Presses the dialog's button with this text. */
    static void press(DialogPane dialog, String text) throws Exception {
        Button button = fx(() -> dialog.getButtonTypes().stream().map(type -> (Button) dialog.lookupButton(type))
                .filter(b -> b.getText().equals(text)).findFirst().orElseThrow());
        later(button::fire);
    }

    /** Drops the file on the node, as a drag from the desktop does. */
    static void drop(Node target, File file) throws Exception {
        run(() -> {
            TKClipboard local = Toolkit.getToolkit().createLocalClipboard();
            // getTransferModes answers COPY, the mode both events carry. Every other call goes to
            // the local clipboard.
            TKClipboard peer = (TKClipboard) Proxy.newProxyInstance(TKClipboard.class.getClassLoader(), new Class<?>[] {TKClipboard.class},
                    (proxy, method, args) -> method.getName().equals("getTransferModes") ? Set.of(TransferMode.COPY) : method.invoke(local, args));
            Dragboard board = DragboardHelper.createDragboard(peer);
            ClipboardContent content = new ClipboardContent();
            content.putFiles(List.of(file));
            board.setContent(content);
            // DRAG_OVER comes before DRAG_DROPPED, as in a real drag.
            for (EventType<DragEvent> type : List.of(DragEvent.DRAG_OVER, DragEvent.DRAG_DROPPED)) {
                Event.fireEvent(target, new DragEvent(type, board, 1, 1, 1, 1, TransferMode.COPY, null, null, null));
            }
        });
    }

    /** Waits until the dialog is closed. */
    static void closed(DialogPane dialog) throws Exception {
        // A pane removed from its scene also counts as closed.
        waitUntil(() -> dialog.getScene() == null || !dialog.getScene().getWindow().isShowing());
    }

    static List<String> standInOutput() {
        synchronized (STAND_IN_OUTPUT) {
            // A copy, so callers can iterate it without the lock while the reader thread keeps
            // adding.
            return new ArrayList<>(STAND_IN_OUTPUT);
        }
    }

    /**
     * Writes an mp3 file of silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono), with an ID3v2 tag if artist or title is given.
     */
    static Path mp3(Path folder, String name, int seconds, String artist, String title) throws Exception {
        Path frames = Files.createTempFile("frames", ".mp3");
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC4;
        try (OutputStream out = Files.newOutputStream(frames)) {
            // Frames of 1152 samples at 44.1 kHz, e.g. 3 s gives 132300 / 1152 = 114 frames.
            // Integer division drops the remainder.
            for (int i = 0; i < seconds * 44100 / 1152; i++) {
                out.write(frame);
            }
        }
        Path file = folder.resolve(name);
        // Without artist and title, the frames become the file as they are, with no ID3v2 tag.
        if (artist == null && title == null) {
            return Files.move(frames, file);
        }
        Mp3File mp3File = new Mp3File(frames.toFile());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist(artist);
        tag.setTitle(title);
        mp3File.setId3v2Tag(tag);
        // mp3agic does not save over the file it read, so the tagged copy goes to the target and
        // the frames file is deleted.
        mp3File.save(file.toString());
        Files.delete(frames);
        return file;
    }

    /** Changes the tags of the file, as another tagger does. */
    static void retag(Path file, Consumer<Mp3File> change) throws Exception {
        Mp3File mp3File = read(file);
        change.accept(mp3File);
        // Saved to a sibling file first, since the file being read cannot be the save target, then
        // moved over the original.
        Path changed = file.resolveSibling("changed.tmp");
        mp3File.save(changed.toString());
        Files.move(changed, file, StandardCopyOption.REPLACE_EXISTING);
    }

    static Mp3File read(Path file) throws Exception {
        return new Mp3File(file.toFile());
    }

    static File[] list(Path folder) {
        // File.listFiles gives null if the folder is not a directory or cannot be read.
        return folder.toFile().listFiles();
    }
}
