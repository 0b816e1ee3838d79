/*
 * Runs on the looper of the thread that creates it and turns queued messages into calls on the
 * view's infoListener. Position and buffering updates reschedule themselves every 500 ms. Position
 * updates repeat while the player is ready and playing; buffering updates repeat while
 * VideoInfoListener keeps the view's looping flag set. Buffering end notifies the listener and
 * then calls onReset on the view.
 */
package com.talmerex.arcvideoview;

import android.os.Handler;
import android.os.Message;

import com.talmerex.MediaPlayer.ArcMediaPlayer;

class VideoHandler extends Handler {
    final TalmeRexView videoView;

    VideoHandler(TalmeRexView videoView) {
        this.videoView = videoView;
    }

    @Override
    public void handleMessage(Message msg) {
        TalmeRexLog.debug("TalmeRexView","handleMessage what=" + msg.what);
        Message tempMsg;
        switch (msg.what) {
            // playback position update, repeated while playing
            case TalmeRexView.MSG_UPDATE_POSITION:
                // Removing pending copies first keeps a single update chain alive even if this
                // message was queued more than once.
                removeMessages(TalmeRexView.MSG_UPDATE_POSITION);
                if (this.videoView.infoListener!=null && null != this.videoView.player) {
                    this.videoView.infoListener.onInfo(TalmeRexView.MEDIA_INFO_CURRENT_POSITION, this.videoView.player.getCurrentPosition(),0,null);
                }
                // Once playback stops, nothing is queued, so the chain ends until
                // MSG_UPDATE_POSITION is sent again.
                if (this.videoView.isPlayerReady() && this.videoView.player.isPlaying()) {
                    sendEmptyMessageDelayed(TalmeRexView.MSG_UPDATE_POSITION, 500);
                    return;
                }
                return;
            // buffering percent update, repeated while buffering
            case TalmeRexView.MEDIA_INFO_BUFFERING:
                removeMessages(TalmeRexView.MEDIA_INFO_BUFFERING);
                ArcMediaPlayer mp = (ArcMediaPlayer) msg.obj;
                if (this.videoView.infoListener!=null && null != this.videoView.player) {
                    // The percent comes from the player carried in msg.obj, although the null
                    // check is on the view's own player.
                    this.videoView.infoListener.onInfo(TalmeRexView.MEDIA_INFO_BUFFERING, mp.getCurrentBufferingPercent(),0 ,null);
                }
                if (this.videoView.looping) {
                    tempMsg = new Message();
                    tempMsg.what = TalmeRexView.MEDIA_INFO_BUFFERING;
                    tempMsg.obj = mp;
                    sendMessageDelayed(tempMsg, 500);
                    return;
                }
                return;
            // buffering finished
            case TalmeRexView.MEDIA_INFO_BUFFERING_END:
                if (this.videoView.infoListener != null) {
                    this.videoView.infoListener.onInfo(TalmeRexView.MEDIA_INFO_BUFFERING_END,0,0,null);
                }
                this.videoView.onReset();
                return;
            default:
                if (this.videoView.infoListener != null) {
                    // Other codes pass through with the extra value that VideoInfoListener stored
                    // in arg1.
                    this.videoView.infoListener.onInfo(msg.what,msg.arg1,0,null);
                }
                return;
        }
    }
}
