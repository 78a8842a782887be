/*
 * Full-screen player for a help video. It streams a URL into a VideoView with standard playback
 * controls and shows a progress bar until the video is ready. The URL comes from the
 * EXTRA_VIDEO_URL intent extra, or from the built-in default when that extra is missing.
 */
package com.pridarix.up.help;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.pridarix.up.R;
import com.pridarix.up.jbframework.UpActivity;

public class HelpVideoPlayerActivity extends UpActivity {

    public static String EXTRA_VIDEO_URL = "video_url";

    ProgressBar progressBar;
    VideoView  videoView;

    String videoUrl = "http://media.example/tutorial/AndroidCommercial.3gp";

    @Override
    protected void onCreate(Bundle bundle) {
        // Window features must be requested before content is set, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        setContentView(R.layout.dr);

        String requestedUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        if (requestedUrl != null) {
            videoUrl = requestedUrl;
        }

        videoView   = (VideoView) findViewById(R.id.V);
        progressBar = (ProgressBar) findViewById(R.id.oD);

        // A failure while setting up the controller or URI is only printed, and the screen stays
        // open without a video source.
        try {
            // Create the MediaController
            MediaController mediacontroller = new MediaController(HelpVideoPlayerActivity.this);
            mediacontroller.setAnchorView(videoView);
			// Parse the video URL
            Uri video = Uri.parse(videoUrl);
            videoView.setMediaController(mediacontroller);
            videoView.setVideoURI(video);

        } catch (Exception e) {
			e.printStackTrace();
		}

		videoView.requestFocus();
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			// Hide the progress bar and play the video
			public void onPrepared(MediaPlayer mp) {
                // Playback starts only once the media is prepared, which is also when the progress
                // bar is hidden.
                progressBar.setVisibility(View.GONE);
				videoView.start();
			}
        });
    }
}
