/*
 * Renders a list of HistoryList records as rows of item_history, one record per position. Each row
 * shows sign-in and sign-out times, a duration in minutes, the IP in parentheses, a model text and
 * a short label derived from the record's type. updateData swaps in a new list and redraws every
 * row, and getItemCount treats a null list as empty. Row clicks go to the listener set through
 * setOnItemClickListener, using the holder's position at click time.
 */
package com.galnetra.safe.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnetra.safe.R;
import com.galnetra.safe.model.HistoryList;

import java.util.ArrayList;

/**
 * Description: Recyclerview适配器
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    /**
     * Checked on each click, so it can be set or replaced after rows are bound; while null, clicks
     * are not forwarded.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    private ArrayList<HistoryList> mData;

    public HistoryAdapter(ArrayList<HistoryList> str) {
        super();
        this.mData = str;
    }


    /**
     * Replaces the list reference rather than merging into it, then notifyDataSetChanged rebinds
     * all visible rows against the new list.
     */
    public void updateData(ArrayList<HistoryList> str) {
        this.mData = str;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        holder.date.setText("签到时间：" + mData.get(position).getStart_time());
        holder.date2.setText("签退时间：" + mData.get(position).getEnd_time());
        holder.len.setText(mData.get(position).getTime_len() + "分钟");

        holder.ip.setText("(" + mData.get(position).getIp() + ")");
        holder.model.setText(mData.get(position).getModel());

        if ("0.0.0.0".equals(mData.get(position).getIp())) {
            holder.ip.setVisibility(View.GONE);
            holder.model.setVisibility(View.GONE);
        } else {
            holder.ip.setVisibility(View.VISIBLE);
            holder.model.setVisibility(View.VISIBLE);
        }

        // Type strings map to labels: SafeTrain to 安全, PostTrain to 岗前, RuleTrain to 违规; any other
        // type sets no text here.
        if (mData.get(position).getType().equals("SafeTrain")) {
            holder.upload.setText("安全");
        } else if (mData.get(position).getType().equals("PostTrain")) {
            holder.upload.setText("岗前");
        } else if (mData.get(position).getType().equals("RuleTrain")) {
            holder.upload.setText("违规");
        }

        //如果设置了回调，则设置点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    int pos = holder.getLayoutPosition();
                    onItemClickListener.onItemClick(holder.itemView, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of a NullPointerException.
        return mData == null ? 0 : mData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView date2;

        TextView upload;

        TextView ip;
        TextView date;

        TextView model;

        TextView len;


        ImageView im;

        public ViewHolder(View view) {
            super(view);
            date = (TextView) view.findViewById(R.id.textView1);
            date2 = (TextView) view.findViewById(R.id.textView2);
            len = (TextView) view.findViewById(R.id.textView5);
            model = (TextView) view.findViewById(R.id.textView3);
            // The ip field is bound to the view with id model, while the model field uses
            // textView3.
            ip = (TextView) view.findViewById(R.id.model);

            upload = (TextView) view.findViewById(R.id.textView15);

            im = (ImageView) view.findViewById(R.id.imageView2);

        }
    }
}
