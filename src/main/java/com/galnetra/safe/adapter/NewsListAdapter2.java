/*
 * Renders NewsList items as rows of item_new, showing each item's release time and headline next
 * to an icon. The icon is the same for every row and is picked from the flag given to the
 * constructor. updateData swaps the list and redraws, and getItemCount treats a null list as
 * empty. Row clicks are passed to the listener set through setOnItemClickListener.
 */
package com.galnetra.safe.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnetra.safe.R;
import com.galnetra.safe.model.NewsList;

import java.util.ArrayList;

/**
 * Description: Recyclerview适配器
 */
public class NewsListAdapter2 extends RecyclerView.Adapter<NewsListAdapter2.ViewHolder> {

    private OnItemClickListener onItemClickListener;

    /**
     * Compared with "1" on every bind, so it must not be null.
     */
    private String flag;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    private ArrayList<NewsList> mData;

    public NewsListAdapter2(ArrayList<NewsList> str,String flag) {
        super();
        this.mData = str;
        this.flag = flag;
    }


    /**
     * Replaces the list reference and calls notifyDataSetChanged, so every visible row rebinds to
     * the new data.
     */
    public void updateData(ArrayList<NewsList> str) {
        this.mData = str;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        holder.date.setText(mData.get(position).getReleaseTime());
        holder.title.setText(mData.get(position).getFullHead());

        // A flag of "1" selects the xiao1 icon; any other value, such as "2", selects xiao2.
        if(flag.equals("1")){
            holder.im.setBackgroundResource(R.mipmap.xiao1);
        } else{
            holder.im.setBackgroundResource(R.mipmap.xiao2);
        }

        //如果设置了回调，则设置点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // Uses the holder's layout position at click time, so the reported index
                    // matches where the row is shown now.
                    int pos = holder.getLayoutPosition();
                    onItemClickListener.onItemClick(holder.itemView, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView date;

        ImageView im;

        public ViewHolder(View view) {
            super(view);
            date = (TextView) view.findViewById(R.id.i_date);
            title = (TextView) view.findViewById(R.id.i_title);

            im = (ImageView) view.findViewById(R.id.im);

        }
    }
}
