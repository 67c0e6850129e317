/*
 * Stand-in for the Android ffmpeg library's handler (no registry serves the library): FFmpeg here
 * hands the work on to Debian's ffmpeg and reports through these methods, which do nothing until
 * overridden.
 */
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onFailure(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFinish() {
    }
}
