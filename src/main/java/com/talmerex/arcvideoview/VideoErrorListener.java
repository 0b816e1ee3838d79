/*
 * Sets the view's state to ERROR before reporting what and extra to its errorListener, if one is
 * set, so the listener already sees that state; always returns true to the player.
 */
package com.talmerex.arcvideoview;

import com.talmerex.MediaPlayer.ArcMediaPlayer;

class VideoErrorListener implements ArcMediaPlayer.OnErrorListener {
    final TalmeRexView videoView;

    VideoErrorListener(TalmeRexView videoView) {
        this.videoView = videoView;
    }

    @Override
    public boolean onError(ArcMediaPlayer mp, int what, int extra) {
        videoView.state = TalmeRexView.PlayerState.ERROR;
        if (videoView.errorListener != null) {
            videoView.errorListener.onError(what, extra);
        }
        return true;
    }
}
