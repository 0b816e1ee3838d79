/*
 * Lists NewsList items in a RecyclerView and appends one extra footer row that reports load-more
 * progress. getItemCount adds one to the list size, and getItemViewType marks that last position
 * as the footer. That type tells onCreateViewHolder whether to inflate item_new with an
 * ItemViewHolder or the load-more layout with a FootViewHolder. onBindViewHolder fills news rows
 * from the list and sets the footer text from load_more_status. Callers move the footer between
 * its three states through changeMoreStatus or addMoreItem, each of which redraws the whole list.
 */
package com.galnetra.safe.adapter;

import android.content.Context;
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
public class RefreshFootAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder; they must stay
     * distinct.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;  //说明是带有Footer的


    /**
     * 上拉加载更多
     */
    public static final int PULLUP_LOAD_MORE = 0;
    /**
     * 正在加载中
     */
    public static final int LOADING_MORE = 1;
    /**
     * 加载完毕
     */
    public static final int NO_MORE_DATA = 2;

    //上拉加载更多状态-默认为0
    private int load_more_status = PULLUP_LOAD_MORE;


    /**
     * Read on each click, so it can be attached after rows are bound; while null, clicks are
     * ignored.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    private ArrayList<NewsList> mData;

    private LayoutInflater mInflater;
    /**
     * Compared with "1" when binding news rows, so it must not be null; "1" picks the xiao1 icon
     * and anything else picks xiao2.
     */
    private String flag;

    public RefreshFootAdapter(Context context, ArrayList<NewsList> list,String flag) {
        super();
        // Used only to inflate the footer layout; news rows inflate from the parent's context.
        this.mInflater = LayoutInflater.from(context);
        this.mData = list;
        this.flag = flag;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = mInflater.inflate(R.layout.aar_item_recycler_loadmore, parent, false);
            return new FootViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        //如果是Item内容
        if (holder instanceof ItemViewHolder) {
            // Binding branches on the holder's class rather than on the position. Item positions
            // index mData directly because the footer is always last and never comes before an
            // item.
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.date.setText(mData.get(position).getReleaseTime());
            itemHolder.title.setText(mData.get(position).getFullHead());
            if (flag.equals("1")) {
                itemHolder.im.setBackgroundResource(R.mipmap.xiao1);
            } else {
                itemHolder.im.setBackgroundResource(R.mipmap.xiao2);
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
            // 把position存入holder.itemView
            holder.itemView.setTag(position);
        }


        //如果是Footer
        else if (holder instanceof FootViewHolder) {
            FootViewHolder footHolder = (FootViewHolder) holder;
            //根据状态改变显示
            switch (load_more_status) {
                // A status other than these three constants matches no case and leaves the footer
                // text unchanged.
                case PULLUP_LOAD_MORE:
                    footHolder.foot_view_item_tv.setText("上拉加载更多...");
                    break;
                case LOADING_MORE:
                    footHolder.foot_view_item_tv.setText("正在加载更多数据...");
                    break;
                case NO_MORE_DATA:
                    footHolder.foot_view_item_tv.setText("加载完成已经没有更多数据了...");
                    break;
            }
        }
    }


    /**
     * 多布局的核心 实现返回数据项的不同类型
     */
    @Override
    public int getItemViewType(int position) {

        //最后一个Item设置为FootView   getItemCount() - 1表示最后一个Item 而position是从0开始
        if (position + 1 == getItemCount()) {
            // With 3 items getItemCount is 4, so position 3 is the footer and positions 0 to 2 are
            // items; an empty list gives a single footer row.
            return TYPE_FOOTER;
        } else  //否则 都为ItemView
            return TYPE_ITEM;
    }



    @Override
    public int getItemCount() {
        // The extra one is the footer row; mData must not be null.
        return mData.size() + 1;
    }


    /**
     * item显示类型
     */
    public static class FootViewHolder extends RecyclerView.ViewHolder {
        private TextView foot_view_item_tv;

        public FootViewHolder(View view) {
            super(view);
            foot_view_item_tv = (TextView) itemView.findViewById(R.id.foot_view_item_tv);
        }
    }

    /**
     * item显示类型
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView date;
        ImageView im;

        public ItemViewHolder(View view) {
            super(view);

            date = (TextView) view.findViewById(R.id.i_date);
            title = (TextView) view.findViewById(R.id.i_title);
            im = (ImageView) view.findViewById(R.id.im);

        }
    }

    /**
     * 添加到recyclerView拉到底继续加载数据
     */
    public void addMoreItem(ArrayList<NewsList> collection, int status) {
        //更新状态
        changeMoreStatus(status);
    }

    /**
     * 更改加载更多的状态
     */
    public void changeMoreStatus(int status) {
        // notifyDataSetChanged rebinds every row, not just the footer, so the new status text
        // appears at once.
        load_more_status = status;
        notifyDataSetChanged();
    }



    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


}
