/*
 * Copies a new frame size and the player's aspect ratio into the view, relays the change to the
 * view's videoSizeListener, and refreshes the display.
 */
package com.talmerex.arcvideoview;

import com.talmerex.MediaPlayer.ArcMediaPlayer;

class VideoSizeListener implements ArcMediaPlayer.OnVideoSizeChangedListener {
    final TalmeRexView videoView;

    VideoSizeListener(TalmeRexView videoView) {
        this.videoView = videoView;
    }

    @Override
    public void onVideoSizeChanged(ArcMediaPlayer mp, int width, int height) {
        // The fields are written before applyLayoutSize and updateDisplay run, so both calls see
        // the new values.
        this.videoView.frameWidth = width;
        this.videoView.frameHeight = height;
        this.videoView.aspectRatio = mp.getAspectRatio();
        this.videoView.applyLayoutSize();
        if (this.videoView.videoSizeListener != null) {
            this.videoView.videoSizeListener.onVideoSizeChanged(width, height);
        }
        this.videoView.updateDisplay();
    }
}
