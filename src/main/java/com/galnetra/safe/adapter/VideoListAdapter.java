/*
 * Drives a RecyclerView that mixes chapter header rows and video rows from one flat list of
 * VideoListBean. Each bean's own view type picks the row: type 1 becomes a video row and any other
 * value a chapter header. Video rows show learned and total time through secondsToStr and take
 * their colour and icon from the learning progress. Headers show the video count and chapter
 * length through secondsToStr2; both formatters split seconds the same way and pad with twoDigits.
 * Taps on video rows go to the listener set with setOnAdapterItemClickListener, which is looked up
 * at tap time, so it can be set after binding.
 */
package com.galnetra.safe.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnetra.safe.R;
import com.galnetra.safe.model.VideoListBean;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Replaced by the constructor's list, which is kept by reference, so callers that change it
     * must notify the adapter themselves.
     */
    public List<VideoListBean> mItems = new ArrayList<VideoListBean>();
    public Context mContext;

    public VideoListAdapter(Context mContext, List<VideoListBean> mItems) {
        this.mContext = mContext;
        this.mItems = mItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //视频
        if(viewType==1) {
            return new ContentVH(LayoutInflater.from(mContext).inflate(R.layout.item_main_video_title_sub, parent, false));
        }
        //章节
        return new TitleVH(LayoutInflater.from(mContext).inflate(R.layout.item_main_video_title, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoListBean bean = mItems.get(position);
        // The holder class was chosen in onCreateViewHolder from this same bean's view type, so
        // exactly one of these casts applies.
        if (holder instanceof ContentVH) {
            ContentVH vh = (ContentVH) holder;
            vh.bindData(bean,position);
        }
        if (holder instanceof TitleVH){
            TitleVH vh = (TitleVH) holder;
            vh.bindData(bean,position);
        }
    }

    @Override
    public int getItemCount() {
        return this.mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getViewType();
    }

    private class ContentVH extends RecyclerView.ViewHolder {

        View line;
        TextView videoName,time1,time2;
        ImageView play;
        View view;
        int position;

        public ContentVH(View view) {
            super(view);
            this.view = view;
            line = view.findViewById(R.id.v);
            videoName = (TextView)view.findViewById(R.id.videoName);
            play = (ImageView)view.findViewById(R.id.play);
            time1 = (TextView)view.findViewById(R.id.time1);
            time2 = (TextView)view.findViewById(R.id.time2);

            view.setTag(false);
        }

        public void bindData(final VideoListBean bean,final int position) {
            this.position = position;
            // INVISIBLE keeps the line's space in the layout, so rows with and without it keep the
            // same height.
            if(bean.isShowLine()){
                line.setVisibility(View.VISIBLE);
            }else{
                line.setVisibility(View.INVISIBLE);
            }
            videoName.setText(bean.getVideoTitle());
            // A learned value of exactly "0" leaves time1 blank and shows only the total.
            // Otherwise time1 shows learned time and time2 "/total"; for example, 125 and 3725
            // give "02:05" and "/1:02:05". Both values must parse as int, or parseInt throws.
            if("0".equals(bean.getVideoLearnTL())) {
                time1.setText("");
                time2.setText(secondsToStr(Integer.parseInt(bean.getVideoTotalTL())));
            }else {
                time1.setText(secondsToStr(Integer.parseInt(bean.getVideoLearnTL())));
                time2.setText("/" + secondsToStr(Integer.parseInt(bean.getVideoTotalTL())));
            }
            // Text equality of total and learned overrides the texts set above: time2 is hidden
            // and time1 gets the finished label. This also covers a video whose values are both
            // "0".
            if(bean.getVideoTotalTL().equals(bean.getVideoLearnTL())) {
                time1.setVisibility(View.VISIBLE);
                time2.setVisibility(View.GONE);
                time1.setText("已学完");
            }else{
                time1.setVisibility(View.VISIBLE);
                time2.setVisibility(View.VISIBLE);
            }

            // Every bind first resets name, times and icon to the blue style, so a recycled row
            // that was grey does not stay grey. Only a finished video with a learned value other
            // than "0" then turns name and time1 grey and swaps the icon.
            if("0".equals(bean.getVideoLearnTL())) {
                videoName.setTextColor(Color.parseColor("#e5198fdd"));
                time1.setTextColor(Color.parseColor("#e5198fdd"));
                time2.setTextColor(Color.parseColor("#e5198fdd"));
                play.setImageResource(R.mipmap.icon_main_play_blue);
            }else{
                videoName.setTextColor(Color.parseColor("#e5198fdd"));
                time1.setTextColor(Color.parseColor("#e5198fdd"));
                time2.setTextColor(Color.parseColor("#e5198fdd"));
                play.setImageResource(R.mipmap.icon_main_play_blue);
                if(bean.getVideoTotalTL().equals(bean.getVideoLearnTL())){
                    videoName.setTextColor(Color.parseColor("#909090"));
                    time1.setTextColor(Color.parseColor("#909090"));
                    play.setImageResource(R.mipmap.icon_main_play);
                }
            }

            // A new listener is attached on each bind and captures this bean and position; the
            // adapter-level listener is read at tap time, and when it is null the tap is ignored.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClicked(bean, position);
                    }
                }
            });
        }

    }
    private class TitleVH extends RecyclerView.ViewHolder {
        TextView text,subTitle;
        int position;
        View emptyV;

        public TitleVH(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.text);
            subTitle = (TextView)view.findViewById(R.id.subTitle);
            emptyV = view.findViewById(R.id.emptyV);
            view.setTag(true);
        }

        public void bindData(VideoListBean bean,int position) {
            this.position = position;
            text.setText(bean.getTitle());
            // An empty chapter total shows the number of videos alone.
            if(!"".equals(bean.getChapterTotalTL())){
                // The chapter total is parsed as seconds; for example, a count of 3 and a total of
                // "125" give "3节  02分05秒".
                subTitle.setText(bean.getChapterCourseNum()+"节  "+secondsToStr2(Integer.parseInt(bean.getChapterTotalTL())));
            }else{
                subTitle.setText(bean.getChapterCourseNum()+"节");
            }
            // Only the header at position 0 hides its spacer view, and INVISIBLE still keeps the
            // spacer's space.
            emptyV.setVisibility(position==0?View.INVISIBLE:View.VISIBLE);
        }

    }

    /**
     * Formats seconds as [h:]mm:ss, e.g. 3725 gives "1:02:05", 125 gives "02:05", exactly 60 gives
     * "01:00" and exactly 3600 gives "1:00:00".
     */
    public static String secondsToStr(int seconds) {
        int hr = 0;
        int min = 0;
        int sec = 0;
        if (seconds >= 60) {
            if (seconds >= 3600) {
                hr = seconds / 3600;
                seconds = seconds % 3600;
                min = seconds / 60;
                sec = seconds % 60;
                sec = sec % 60;
            } else {
                sec = seconds % 60;
                min = seconds / 60;
            }
        } else {
            sec = seconds;
        }
        if (hr > 0) {
            return hr + ":" + twoDigits(min) + ":" + twoDigits(sec);
        } else {
            return twoDigits(min) + ":" + twoDigits(sec);
        }
    }

    /**
     * Splits seconds the same way as secondsToStr, but writes unit characters instead of colons.
     * For example, 3725 gives "1小时02分05秒", 125 gives "02分05秒" and 45 gives "00分45秒"; hours are
     * never padded.
     */
    public static String secondsToStr2(int seconds) {
        int hr = 0;
        int min = 0;
        int sec = 0;
        if (seconds >= 60) {
            if (seconds >= 3600) {
                hr = seconds / 3600;
                seconds = seconds % 3600;
                min = seconds / 60;
                sec = seconds % 60;
                sec = sec % 60;
            } else {
                sec = seconds % 60;
                min = seconds / 60;
            }
        } else {
            sec = seconds;
        }
        if (hr > 0) {
            return hr + "小时" + twoDigits(min) +"分" + twoDigits(sec)+"秒";
        } else {
            return twoDigits(min) + "分" + twoDigits(sec)+"秒";
        }
    }

    /**
     * Pads only values below 10: 7 gives "07", 12 gives "12" and 100 stays "100".
     */
    private static String twoDigits(int value) {
        if (value >= 10) {
            return "" + value;
        }
        return "0" + value;
    }

    /**
     * Receives the bean and adapter position captured when the video row was last bound; header
     * rows never call it.
     */
    public interface OnAdapterItemClickListener{
        public void onItemClicked(VideoListBean bean, int position);
    }
    private OnAdapterItemClickListener listener;

    public void setOnAdapterItemClickListener(OnAdapterItemClickListener listener){
        this.listener=listener ;
    }
}
