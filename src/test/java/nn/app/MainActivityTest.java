/*
 * Each test writes a video to a temporary folder and points moviesPath at a movies subfolder
 * inside it. It then runs MainActivity through Launcher.start, collecting every status text into
 * shown. Afterwards it checks the last text, and for real results it decodes the saved file with
 * ffmpeg to measure its length and loudness.
 */
package nn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nn.app.com.Services.ProcessServices_;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job through MainActivity as Launcher starts it, on a 5 s 320x240 video with a silent track. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> shown = new ArrayList<>();
    private String movies;
    private String video;

    @Before
    public void makeVideo() throws Exception {
        movies = folder.newFolder("movies") + "/";
        // result() requires the shown path to start with this folder.
        ProcessServices_.getInstance_(RuntimeEnvironment.getApplication()).moviesPath = movies;
        video = folder.getRoot() + "/video.mp4";
        Launcher.run("ffmpeg", "-f", "lavfi", "-i", "testsrc=size=320x240", "-f", "lavfi", "-i", "anullsrc", "-t", "5", video);
    }

    private MainActivity mix(String audio, boolean repeat) throws Exception {
        return Launcher.start(new Intent().putExtra("video", video).putExtra("audio", audio).putExtra("repeat", repeat), shown::add);
    }

    private String tone() throws Exception {
        // The name holds an apostrophe, a comma and spaces, so the mix must cope with such paths.
        String audio = folder.getRoot() + "/it's a tone, take 1.m4a";
        // A 2 s tone is shorter than the 5 s video, so only looping can put sound in the last
        // second.
        Launcher.run("ffmpeg", "-f", "lavfi", "-i", "sine=duration=2", audio);
        return audio;
    }

    /** The saved path the screen shows last. */
    private String result() {
        String path = shown.get(shown.size() - 1);
        // The path is the assertion message, so a failure shows what the screen ended on.
        assertTrue(path, path.startsWith(movies) && path.endsWith(".mp4"));
        return path;
    }

    /** Checks that the result lasts as long as the video, and gives its last second's loudest sample. */
    private int lastSecondPeak() throws Exception {
        String path = result();
        assertEquals(5, Double.parseDouble(Launcher.probe(path, "duration")), 0.1);
        // -sseof -1 decodes only the final second, as mono signed 16-bit little-endian PCM on
        // stdout.
        ShortBuffer samples = ByteBuffer.wrap(Launcher.run("ffmpeg", "-sseof", "-1", "-i", path, "-f", "s16le", "-ac", "1", "-"))
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int peak = 0;
        while (samples.hasRemaining()) {
            peak = Math.max(peak, Math.abs(samples.get()));
        }
        return peak;
    }

    @Test
    public void loopsShortAudioOverTheVideoShowingFirstFrameAndProgress() throws Exception {
        Bitmap frame = Launcher.firstFrame(mix(tone(), true));
        // With repeat on, the tone plays at 0–2, 2–4 and 4–5 s, so the last second is loud. The
        // video's own track is silent, with a peak near 0.
        assertTrue(lastSecondPeak() > 1000);
        // The pattern matches 1% to 100% but not 0%, so at least one real step must have been
        // shown.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.matches("([1-9][0-9]?|100)%")));
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
    }

    @Test
    public void mixesAudioOnceWhenRepeatIsOff() throws Exception {
        mix(tone(), false);
        // Without looping, the tone ends at 2 s, leaving only the silent track in second 4–5.
        assertTrue(lastSecondPeak() < 100);
    }

    @Test
    public void failedConversionsGiveTheVideoBack() throws Exception {
        File bad = folder.newFile("bad.m4a");
        Files.writeString(bad.toPath(), "not media");
        mix(bad.getPath(), true);
        // With unreadable audio, the final text is the input video path itself.
        assertEquals(video, shown.get(shown.size() - 1));
        String audio = tone();
        // Now the video is the unreadable file, and the screen must still end on that input path.
        video = bad.getPath();
        mix(audio, true);
        assertEquals(video, shown.get(shown.size() - 1));
    }
}
