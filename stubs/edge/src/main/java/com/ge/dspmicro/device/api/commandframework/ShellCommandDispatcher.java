/*
 * Stand-in for the edge runtime's command dispatcher (com.ge.dspmicro, not to be had here): runs a
 * string command with the system shell, posts its output to the output URL and answers by the exit
 * status. A command given as JSON (a kind it cannot run) is not supported.
 */
package com.ge.dspmicro.device.api.commandframework;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShellCommandDispatcher implements ICommandDispatcher {

    @Override
    public CommandStatus dispatchCommand(String command, URL output, StringBuffer failureReason) {
        if (command == null || command.trim().startsWith("{")) {
            failureReason.append("Only string commands can be run");
            return CommandStatus.NOTSUPPORTED;
        }
        try {
            Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
            byte[] out;
            try (InputStream in = process.getInputStream()) {
                out = in.readAllBytes();
            }
            int exit = process.waitFor();
            if (output != null) {
                HttpURLConnection conn = (HttpURLConnection) output.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(out);
                }
                conn.getResponseCode();
                conn.disconnect();
            }
            if (exit != 0) {
                failureReason.append("Exit status ").append(exit);
                return CommandStatus.FAILURE;
            }
            return CommandStatus.SUCCESS;
        } catch (IOException e) {
            failureReason.append(e.getMessage());
            return CommandStatus.FAILURE;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            failureReason.append("Interrupted");
            return CommandStatus.FAILURE;
        }
    }
}
