/*
 * Receives info callbacks from the player and forwards them as messages to the view's
 * messageHandler, so VideoHandler does the listener work on its own thread. It always returns true
 * to the player.
 */
package com.talmerex.arcvideoview;

import android.os.Message;

import com.talmerex.MediaPlayer.ArcMediaPlayer;

class VideoInfoListener implements ArcMediaPlayer.OnInfoListener {
    final TalmeRexView videoView;

    VideoInfoListener(TalmeRexView videoView) {
        this.videoView = videoView;
    }

    @Override
    public boolean onInfo(ArcMediaPlayer mp, int what, int extra) {
        TalmeRexLog.debug("TalmeRexView", "onInfo what=" + what + ",extra=" + extra);
        switch (what) {
            // buffering started: begin periodic buffering updates
            case 701:
                // The flag is set before the first message so VideoHandler keeps rescheduling; the
                // player goes along in obj for the percent query.
                this.videoView.looping = true;
                Message startUpdateMsg = new Message();
                startUpdateMsg.what = TalmeRexView.MEDIA_INFO_BUFFERING;
                startUpdateMsg.obj = mp;
                this.videoView.messageHandler.sendMessage(startUpdateMsg);
                break;
            // buffering ended: stop updates and notify
            case 702:
                // Clearing the flag before removing queued messages means a buffering message
                // handled after this point won't queue another.
                this.videoView.looping = false;
                this.videoView.messageHandler.removeMessages(TalmeRexView.MEDIA_INFO_BUFFERING);
                this.videoView.messageHandler.sendEmptyMessage(TalmeRexView.MEDIA_INFO_BUFFERING_END);
                break;
            default:
                Message msg = new Message();
                msg.what = what;
                msg.arg1 = extra;
                this.videoView.messageHandler.sendMessage(msg);
                break;
        }

        return true;
    }
}
