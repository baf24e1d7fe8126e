package com.velnovel.android.mdmpaid.engine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a command as a shell script on its own thread: the command is written to the script file,
 * run with sh, and its output (stdout and stderr) collected into the response. exitCode stays
 * non-zero until the script ends with 0.
 */
final class ShellCommandThread extends Thread {

    private final File scriptFile;
    private final String command;
    private final StringBuilder response;
    private Process process;
    int exitCode = -1;

    ShellCommandThread(File scriptFile, String command, StringBuilder response) {
        this.scriptFile = scriptFile;
        this.command = command;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            scriptFile.createNewFile();
            FileWriter script = new FileWriter(scriptFile);
            try {
                script.write(command);
                script.write("\nexit\n");
            } finally {
                script.close();
            }
            synchronized (this) {
                process = new ProcessBuilder("sh", scriptFile.getAbsolutePath()).redirectErrorStream(true).start();
            }
            InputStream output = process.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = output.read(buffer)) != -1;) {
                response.append(new String(buffer, 0, n));
            }
            exitCode = process.waitFor();
        } catch (IOException e) {
            response.append(e.toString());
        } catch (InterruptedException e) {
            response.append("Interrupted");
        } finally {
            destroy();
        }
    }

    /** Ends the script's process. */
    public synchronized void destroy() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }
}
