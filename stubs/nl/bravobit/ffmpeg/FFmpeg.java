/*
 * Stand-in for the Android ffmpeg library (no registry serves it, and its binary is built for
 * Android): it hands the work on to Debian's ffmpeg.
 */
package nl.bravobit.ffmpeg;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Runs ffmpeg with the given arguments in the caller's thread. Each line it prints on stderr,
     * status lines included (they end with a carriage return), goes to onProgress as it comes.
     */
    public void execute(String[] command, ExecuteBinaryResponseHandler handler) {
        List<String> args = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        args.addAll(Arrays.asList(command));
        handler.onStart();
        StringBuilder output = new StringBuilder();
        int exitCode;
        try {
            Process process = new ProcessBuilder(args).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                output.append(line).append('\n');
                handler.onProgress(line);
            }
            exitCode = process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e);
            exitCode = -1;
        }
        if (exitCode == 0) {
            handler.onSuccess(output.toString());
        } else {
            handler.onFailure(output.toString());
        }
        handler.onFinish();
    }
}
