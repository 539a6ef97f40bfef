/*
 * Plays the video at the address passed in the URL intent extra with standard media controls,
 * starting as soon as the screen is created.
 */
package com.im.discovertv;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity {

    private VideoView _videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.im.discovertv.core.R.layout.activity_video_player);
        _videoView = (VideoView)findViewById(com.im.discovertv.core.R.id.video_view);
        String URL = getIntent().getStringExtra("URL");
        _videoView.setVideoURI(Uri.parse(URL));
        _videoView.setMediaController(new MediaController(this));
        _videoView.start();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops and releases playback once the screen is no longer visible.
        _videoView.stopPlayback();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
