/*
 * Plays a single video from the "videoUrl" extra of the Intent that started it, with standard
 * playback controls and a back button that closes the screen. If the Intent has no extras, it
 * closes before loading its layout.
 */
package com.quavavel.internetbooster;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Simple activity to play the video at the URL passed in the "videoUrl" extra
 */
public class VideoActivity extends AppCompatActivity {

    private void onBackClick(View view) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Returning here skips setContentView, so no views are looked up or shown.
        if (extras == null) {
            finish();
            return;
        }

        String videoUrl = extras.getString("videoUrl");
        setContentView(R.layout.activity_video);

        VideoView videoView = findViewById(R.id.videoView);
        Button btnBack = findViewById(R.id.btn_back);

        // Finishing removes the activity from the back stack and stops playback with it.
        btnBack.setOnClickListener(this::onBackClick);

        MediaController mediaController = new MediaController(this);
        // The controller drives play, pause and seek on the VideoView and is attached to it below.
        mediaController.setMediaPlayer(videoView);
        mediaController.requestFocus();

        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(videoUrl));
        // Playback is requested right away; VideoView begins once the media is prepared.
        videoView.start();
    }
}
