/*
 * Builds a vertical layout with the video's first frame above a status line, then hands the
 * launching Intent's extras to ProcessServices to mix. Progress broadcasts show as a percentage,
 * until the finish callback replaces that text with a path.
 */
package nn.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nn.app.com.Services.ProcessServices;
import nn.app.com.Services.ProcessServices_;

/**
 * The start: shows the first frame of the video in the launching Intent, mixes the Intent's audio
 * into it, and shows the progress and then where the result was saved.
 */
public class MainActivity extends Activity {
    ImageView frame;
    TextView status;

    /**
     * Shows the PROGRESS extra (0 if absent) as, say, "42%". A trailing % is what marks the text
     * as progress rather than a result.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            status.setText(intent.getIntExtra(ProcessServices.PROGRESS, 0) + "%");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frame = new ImageView(this);
        status = new TextView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(frame);
        layout.addView(status);
        setContentView(layout);

        ProcessServices services = ProcessServices_.getInstance_(this);
        services.setContext(getApplicationContext());
        // Registered before addMusic, so broadcasts sent while the mix runs reach the status line.
        registerReceiver(progressReceiver, new IntentFilter(ProcessServices.PROGRESS), RECEIVER_NOT_EXPORTED);
        Intent intent = getIntent();
        String video = intent.getStringExtra("video");
        frame.setImageBitmap(services.getFirstFrameVideo(video));
        // Volumes default to 1 and repeat to true. The callback goes through runOnUiThread because
        // only the main thread may change views. A name equal to the input video is shown as is,
        // and any other name is prefixed with moviesPath.
        services.addMusic(video, intent.getStringExtra("audio"),
                intent.getFloatExtra("volumeVideo", 1), intent.getFloatExtra("volumeAudio", 1),
                intent.getBooleanExtra("repeat", true),
                name -> runOnUiThread(() -> status.setText(name.equals(video) ? video : services.moviesPath + name)));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(progressReceiver);
        super.onDestroy();
    }
}
