/*
 * Mixes a video's own sound with a separate audio file through FFmpeg and writes the result as a
 * time-named mp4 under moviesPath. addMusic reads the video length, video bitrate and audio length
 * through Android media APIs, builds one of two command lines and hands it to executeCMD. The
 * handler in executeCMD parses progress lines, broadcasts rising percentages and reports either
 * the output name or an empty string. getVideoLength must run before progress arrives, because it
 * stores the millisecond length that getProgress divides by. currentPercent and that length are
 * fields shared by every run of this instance.
 */
package nn.app.com.Services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

import nn.app.Interface.IOnFinish;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class ProcessServices {
    public static String VIDEO_RECORD_FORMAT = "mp4";
    /**
     * Output folder on external storage; results are written here, but callers get back only the
     * file name.
     */
    public String moviesPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_MOVIES + "/MixAudioVideo/";

    public static String PROGRESS = "PROGRESS";
    public static String LOG_TAG = "LOG_TAG";

    Context context;

    /**
     * Highest percent broadcast in the current run; onStart resets it, so each run counts up from
     * zero.
     */
    int currentPercent = 0;

    public void setContext(Context context) {
        this.context = context;
    }

    @Background
    public void addMusic(String videoLink, String audioLink, float volumeVideo, float volumeAudio, boolean isRepeatAudio, IOnFinish callBack) {
        long videoDuration = getVideoLength(videoLink);
        long videoBitrate = getVideoBitrate(videoLink);
        int audioDuration = getAudioDuration(audioLink);
        // Ratio of video length to audio length in whole seconds. For example, 30 s of video over
        // 12 s of audio gives 2.5, so the amovie loop value becomes 3.5. If both lengths are 0,
        // the ratio is NaN, which fails the test below.
        float audioLoop = videoDuration * 1.0f / audioDuration;
        String videoNameResult = initVideoName();
        String[] command;
        // The loop count is the ratio plus one so the audio outlasts the video; -t below trims the
        // output to the video length. Audio under a second has duration 0: loop 0 repeats it without end.
        if (audioLoop > 1 && isRepeatAudio) {
            command = new String[]{"-i", videoLink, "-f", "lavfi", "-i",
                    "amovie=" + filterPath(audioLink) + ":loop=" + (audioDuration > 0 ? audioLoop + 1 : 0),
                    "-filter_complex", "[0:a]volume=" + volumeVideo + "[a0];" +
                    "[1:a]volume=" + volumeAudio + "[a1];" +
                    "[a0][a1]amix=inputs=2[a]", "-map", "0:v", "-map", "[a]", "-c:v", "copy", "-c:a", "aac",
                    "-t", "" + videoDuration,
                    "-b:v", "" + videoBitrate,
                    "-preset", "veryfast",
                    moviesPath + videoNameResult};

        } else {
            // Used when the audio is no longer than the video or repeating is off: the audio plays
            // once, and -t cuts a longer track at the video length.
            command = new String[]{"-i", videoLink,
                    "-i", audioLink,
                    "-filter_complex", "[0:a]volume=" + volumeVideo + "[a0];" +
                    "[1:a]volume=" + volumeAudio + "[a1];" +
                    "[a0][a1]amix=inputs=2[a]", "-map", "0:v", "-map", "[a]", "-c:v", "copy", "-c:a", "aac",
                    "-t", "" + videoDuration,
                    "-b:v", "" + videoBitrate,
                    "-preset", "veryfast",
                    moviesPath + videoNameResult};
        }
        executeCMD(command, videoNameResult, new IOnFinish() {
            @Override
            public void onFinish(String path) {
                // executeCMD passes the generated file name, without moviesPath, on success and an
                // empty name on failure; the caller then gets the video back.
                if (path.isEmpty())
                    callBack.onFinish(videoLink);
                else
                    callBack.onFinish(path);
            }
        });

    }

    /**
     * Reads the duration metadata in milliseconds and returns whole seconds, truncated, so 12800
     * ms gives 12. Any failure, such as an unreadable source or missing metadata, leaves the
     * result at 0.
     */
    private int getAudioDuration(String audioLink) {
        int audioDuration = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, Uri.parse(audioLink));
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            audioDuration = Integer.parseInt(durationStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return audioDuration / 1000;
    }

    /** Quotes a path for an option value, then escapes that for the filter graph around it. */
    private static String filterPath(String path) {
        // The single quotes survive the inner parse. Backslash, quote, brackets, comma and
        // semicolon are then backslash-escaped for the graph, so /m/a,b.mp3 becomes
        // \'/m/a\,b.mp3\'.
        return ("'" + path.replace("'", "'\\''") + "'").replaceAll("[\\\\'\\[\\],;]", "\\\\$0");
    }

    private String initVideoName() {
        // Names the output by the current time in milliseconds plus the mp4 extension.
        String videoNameResult = System.currentTimeMillis() + "." + VIDEO_RECORD_FORMAT;
        // Creates the output folder if missing.
        new File(moviesPath).mkdirs();
        return videoNameResult;
    }

    private void executeCMD(String[] command, String videoNameResult, IOnFinish callBack) {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);

        ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
            @Override
            public void onStart() {
                currentPercent = 0;
                Log.d("FFMPEGCMD", "onStart");
            }

            @Override
            public void onProgress(String message) {
                Log.d("FFMPEGCMD", "onProgress: " + message);
                int currentProgress = getProgress(message);
                // Only rising values are broadcast, so listeners see a percent that never
                // decreases, and failed parses returning 0 are dropped.
                if (currentProgress > currentPercent) {
                    currentPercent = currentProgress;
                    sendBroadcastProgress(currentPercent);
                }
                Log.d("FFMPEGCMDPROGRESS", "onProgress: " + currentProgress);
            }

            @Override
            public void onFailure(String message) {
                Log.d("FFMPEGCMD", "onFailure: " + message);
                // An empty name signals failure; the callback in addMusic maps it back to the
                // source video.
                callBack.onFinish("");
            }

            @Override
            public void onSuccess(String message) {
                Log.d("FFMPEGCMD", "onSuccess: " + message);
                callBack.onFinish(videoNameResult);
            }

            @Override
            public void onFinish() {
                Log.d("FFMPEGCMD", "onFinish: onFinish");
            }
        });

    }

    private void sendBroadcastProgress(int percent){
        // The action and the extra key are both PROGRESS; receivers read the int percent under
        // that key.
        Intent intent = new Intent(PROGRESS);
        intent.putExtra(PROGRESS, percent);
        context.sendBroadcast(intent);
    }

    /**
     * Video length in milliseconds, set by getVideoLength and divided by in getProgress, so it
     * always holds the video measured last by this instance.
     */
    long videoLengthInMillis;

    /**
     * Captures the digits and colons after time=. The dot is not in the class, so a fraction ends
     * the match: time=00:01:05.32 yields 00:01:05.
     */
    Pattern pattern = Pattern.compile("time=([\\d\\w:]+)");

    private int getProgress(String message) {
        try {
            int currentPercent = 0;
            // Only FFmpeg status lines that contain speed are parsed; every other line gives 0.
            if (message.contains("speed")) {
                Matcher matcher = pattern.matcher(message);
                // When nothing matches, group throws and the catch below returns 0. A time with
                // fewer than three fields also ends there.
                matcher.find();
                if (matcher != null) {
                    String tempTime = matcher.group(1);
                    Log.d("TAG", "getProgress: tempTime " + tempTime);
                    String[] timeBuffs = tempTime.split(":");
                    long currentTimeInLong = TimeUnit.HOURS.toSeconds(Long.parseLong(timeBuffs[0])) + TimeUnit.MINUTES.toSeconds(Long.parseLong(timeBuffs[1])) + Long.parseLong(timeBuffs[2]);
                    // Seconds times 100, divided by milliseconds, times 1000. For example, 15 s
                    // into a 60000 ms video gives 1500 / 60000 * 1000 = 25.
                    currentPercent = (int) (100L * currentTimeInLong * 1.0f / videoLengthInMillis * 1000.0f);
                    Log.d("TAG", "currentTime -> " + currentTimeInLong + "s % -> " + currentPercent);
                }
            }
            return currentPercent;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns whole seconds, so 61500 ms gives 61. It also stores the millisecond length for
     * getProgress.
     */
    private long getVideoLength(String videoLink) {
        MediaPlayer mp = MediaPlayer.create(context, Uri.parse(videoLink));
        if (mp == null) {
            // 0 when the player cannot open the video.
            videoLengthInMillis = 0;
            return 0;
        }
        videoLengthInMillis = mp.getDuration();
        mp.release();
        Log.d("TAG", "onStart: VideoLeng -> " + videoLengthInMillis);
        return videoLengthInMillis / 1000;
    }

    /**
     * Bit rate as reported in the metadata; 0 if reading or parsing fails.
     */
    public long getVideoBitrate(String videoLink) {
        long bitrate = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, Uri.parse(videoLink));
            String bitrateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            retriever.release();
            bitrate = Long.parseLong(bitrateStr);
        } catch (Exception ex) {
            Log.d("ERROR", ex.getMessage().toString());
        }
        return bitrate;
    }

    /**
     * Created on the first getFirstFrameVideo call and reused for later paths.
     */
    MediaMetadataRetriever mediaMetadataRetriever;

    public Bitmap getFirstFrameVideo(String path) {
        if (mediaMetadataRetriever == null) {
            mediaMetadataRetriever = new MediaMetadataRetriever();
        }
        mediaMetadataRetriever.setDataSource(path);
        // The time argument is in microseconds, so this takes a frame from the very start.
        return mediaMetadataRetriever.getFrameAtTime(100);
    }
}
