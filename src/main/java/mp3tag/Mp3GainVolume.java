/*
 * Adjusts an MP3's volume by running the bundled mp3gain.exe on it. analyze copies the executable
 * from the classpath into a temporary file and starts it with the file path and a gain offset. It
 * waits up to ten seconds, logs the outcome to the debug handler and then removes the temporary
 * executable.
 */
package mp3tag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import mp3tag.debugHandler.IDebugHandler;

public class Mp3GainVolume {
    private final IDebugHandler debugHandler;

    public Mp3GainVolume(IDebugHandler debugHandler) {
        this.debugHandler = debugHandler;
    }


    public void analyze(String path, int volume) throws IOException, InterruptedException {
        InputStream src = getClass().getClassLoader().getResource("mp3gain/mp3gain.exe").openStream();
        File exeTempFile = File.createTempFile("mp3gain", ".exe");
        FileOutputStream out = new FileOutputStream(exeTempFile);
        // Copies the resource in 32 KB chunks until read returns no more bytes.
        byte[] temp = new byte[32768];
        int rc;
        while ((rc = src.read(temp)) > 0) {
            out.write(temp, 0, rc);
        }
        src.close();
        out.close();
        // The offset passed after -d is the requested volume minus 89; e.g. 92 gives "3" and 86
        // gives "-3".
        int volumeDifference = volume - 89;
        File filePath = new File(path);

        Vector<String> cmdvector = new Vector<String>();

        cmdvector.add(exeTempFile.getAbsolutePath());
        cmdvector.add("-r");
        cmdvector.add("-c");
        cmdvector.add("-d");
        cmdvector.add(volumeDifference + "");
        cmdvector.add("-p");
        cmdvector.add("-q");
        cmdvector.add(filePath.getAbsolutePath());

        String[] cmdarray = new String[cmdvector.size()];
        cmdvector.toArray(cmdarray);

        ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);
        Process mp3gainproc = processBuilder.start();

        // A process still running after ten seconds is destroyed and the failure is logged.
        if (!mp3gainproc.waitFor(10, TimeUnit.SECONDS)) {
            mp3gainproc.destroy(); // tell the process to stop
            debugHandler.appendTextToDebugger("Cannot not set volume for " + filePath.getAbsolutePath() + " - Kill the process");
        } else {
            debugHandler.appendTextToDebugger("Successful volume adjusted by " + volume + "db with " + exeTempFile.toString());
        }

        // If the file cannot be deleted now, deletion is deferred to JVM exit.
        if (!exeTempFile.delete()) {
            exeTempFile.deleteOnExit();
        }
    }
}
