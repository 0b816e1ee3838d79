/*
 * Accepts buffering-percent callbacks from the player and does nothing with them; the stored view
 * reference is not read.
 */
package com.talmerex.arcvideoview;

import com.talmerex.MediaPlayer.ArcMediaPlayer;

class VideoBufferingListener implements ArcMediaPlayer.OnBufferingUpdateListener {
    final TalmeRexView videoView;

    VideoBufferingListener(TalmeRexView videoView) {
        this.videoView = videoView;
    }

    @Override
    public void onBufferingUpdate(ArcMediaPlayer mp, int percent) {
    }
}
