/*
 * Shows a fixed list of TypeList entries as rows of item_choosetype, each with a text label and a
 * background chosen by row position. onCreateViewHolder inflates a row and wraps it in a
 * ViewHolder, which looks up its two views once. onBindViewHolder then fills those views for the
 * given position and attaches a click handler. Clicks are forwarded to the OnItemClickListener
 * registered through setOnItemClickListener, if one is set.
 */
package com.galnetra.safe.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnetra.safe.R;
import com.galnetra.safe.model.TypeList;

import java.util.ArrayList;

/**
 * Description: Recyclerview适配器
 */
public class ChooseTypeAdapter extends RecyclerView.Adapter {

    /**
     * Read when a row is clicked, not when it is bound, so a listener set after rows are shown
     * still receives clicks; while null, clicks do nothing.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    /**
     * Backing list; getItemCount reads its size directly, so it must not be null.
     */
    ArrayList<TypeList> items;

    LayoutInflater inflater;

    public ChooseTypeAdapter(Context context, ArrayList<TypeList> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choosetype, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        LinearLayout tt = ((ViewHolder) holder).tt;
        TextView texts = ((ViewHolder) holder).texts;

        // Only positions 0, 1 and 2 get a background here, one image each.
        if (position == 0) {
            tt.setBackgroundResource(R.mipmap.ik);
        } else if(position == 1){
            tt.setBackgroundResource(R.mipmap.ih);
        } else if(position == 2){
            tt.setBackgroundResource(R.mipmap.iw);
        }

        texts.setText(items.get(position).getValue());

        //如果设置了回调，则设置点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is read from the holder at click time, so it matches the row's
                    // current place in the layout rather than the position it was bound with.
                    int pos = holder.getLayoutPosition();
                    onItemClickListener.onItemClick(holder.itemView, pos);
                }
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        /** Each row's own views, so binding writes to the holder being bound. */
        LinearLayout tt;

        TextView texts;

        public ViewHolder(View view) {
            super(view);
            texts = (TextView) view.findViewById(R.id.text);
            tt =  (LinearLayout)view.findViewById(R.id.tt);
        }
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
