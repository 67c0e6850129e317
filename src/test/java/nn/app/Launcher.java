/*
 * Starts the app here, with Robolectric as Android's host, and stands in for the device's media
 * framework: the media facts of the given files are read with Debian's ffprobe and ffmpeg and handed
 * to the host. External storage is -Dout (default out). Not run by plain `mvn test`:
 * mvn -q test -Dtest=Launcher -Dvideo=… -Daudio=… [-DvolumeVideo=1 -DvolumeAudio=1 -Drepeat=true -Dout=out]
 */
package nn.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

import java.io.File;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("out", "out")).toAbsolutePath());
        Intent intent = new Intent()
                .putExtra("video", System.getProperty("video"))
                .putExtra("audio", System.getProperty("audio"))
                .putExtra("volumeVideo", Float.parseFloat(System.getProperty("volumeVideo", "1")))
                .putExtra("volumeAudio", Float.parseFloat(System.getProperty("volumeAudio", "1")))
                .putExtra("repeat", Boolean.parseBoolean(System.getProperty("repeat", "true")));
        Bitmap frame = firstFrame(start(intent, System.out::println));
        System.out.println("first frame: " + frame.getWidth() + "x" + frame.getHeight());
    }

    /** Launches MainActivity and idles the main looper until it shows the result, or 5 minutes pass. */
    static MainActivity start(Intent intent, Consumer<String> show) throws Exception {
        String video = intent.getStringExtra("video");
        for (String file : new String[]{video, intent.getStringExtra("audio")}) {
            String duration = probe(file, "duration");
            if (duration.isEmpty()) {
                continue; // unreadable: the device would know nothing of it either
            }
            DataSource source = DataSource.toDataSource(file);
            int millis = (int) (Double.parseDouble(duration) * 1000);
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, probe(file, "bit_rate"));
        }
        File png = File.createTempFile("frame", ".png");
        run("ffmpeg", "-v", "error", "-y", "-i", video, "-frames:v", "1", png.getPath());
        ShadowMediaMetadataRetriever.addFrame(video, 100, BitmapFactory.decodeFile(png.getPath()));
        png.delete();

        // The conversion may end while the activity is still being set up, so each text is taken as it is set.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        MainActivity activity = controller.get();
        activity.status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                show.accept(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        controller.start().postCreate(null).resume().visible();
        for (long end = System.currentTimeMillis() + 300_000; (activity.status.length() == 0
                || activity.status.getText().toString().endsWith("%")) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    static Bitmap firstFrame(MainActivity activity) {
        return ((BitmapDrawable) activity.frame.getDrawable()).getBitmap();
    }

    static String probe(String file, String entry) throws Exception {
        return new String(run("ffprobe", "-v", "error", "-show_entries", "format=" + entry, "-of", "csv=p=0", file)).trim();
    }

    /** Runs a command and gives what it prints on stdout. */
    static byte[] run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out = process.getInputStream().readAllBytes();
        process.waitFor();
        return out;
    }
}
