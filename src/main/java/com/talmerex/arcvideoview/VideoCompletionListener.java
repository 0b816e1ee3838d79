/*
 * Relays the player's completion callback to the view's completionListener when one is set,
 * without passing the player along.
 */
package com.talmerex.arcvideoview;

import com.talmerex.MediaPlayer.ArcMediaPlayer;

class VideoCompletionListener implements ArcMediaPlayer.OnCompletionListener {
    final TalmeRexView videoView;

    VideoCompletionListener(TalmeRexView videoView) {
        this.videoView = videoView;
    }

    @Override
    public void onCompletion(ArcMediaPlayer mp) {
        if (this.videoView.completionListener != null) {
            this.videoView.completionListener.onCompletion();
        }
    }
}
