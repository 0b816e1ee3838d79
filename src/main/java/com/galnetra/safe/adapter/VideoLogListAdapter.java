/*
 * Feeds a RecyclerView with history records that carry start and end times, followed by one extra
 * footer row showing the load-more state. getItemCount adds one to the data size and
 * getItemViewType marks the last position as the footer, so an empty list still shows the footer
 * alone. Callers set the footer state with one of PULLUP_LOAD_MORE, LOADING_MORE or NO_MORE_DATA,
 * through changeMoreStatus or addMoreItem; each call redraws the whole list. Record rows report
 * taps to the listener registered with setOnItemClickListener.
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
import com.galnetra.safe.model.HistoryList;

import java.util.ArrayList;

public class VideoLogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    /**
     * Kept by reference from the constructor, so added records show only after a notify call, such
     * as the one in changeMoreStatus.
     */
    private ArrayList<HistoryList> mData;
    
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;  //说明是带有Footer的
    public static final int PULLUP_LOAD_MORE=0;//上拉加载更多
    public static final int LOADING_MORE=1;//正在加载中
    public static final int NO_MORE_DATA=2;

    // 当前加载状态,默认为上拉加载更多
    private int load_more_status=PULLUP_LOAD_MORE;
    private String flag;

    public VideoLogListAdapter(Context context, ArrayList<HistoryList> datas, String flag) {
        mInflater = LayoutInflater.from(context);
        this.mData = datas;
        this.flag = flag;
    }

    //只更新加载更多的状态
    public void addMoreItem(ArrayList<HistoryList> collection,int status) {
        changeMoreStatus(status);
    }
    //改变加载更多的状态
    public void changeMoreStatus(int status){
        // notifyDataSetChanged rebinds every row, not just the footer, so the footer text picks up
        // the new state.
        load_more_status=status;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType==TYPE_ITEM){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
            return new ItemViewHolder(view);
        }else if(viewType==TYPE_FOOTER){
            // The footer uses the inflater made from the constructor's context, while record rows
            // inflate with the parent's context.
            View view=mInflater.inflate(R.layout.aar_item_recycler_loadmore, parent,false);
            return new FootViewHolder(view);
        }
        // Not reached for the two types getItemViewType returns.
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ItemViewHolder){
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // Record rows occupy positions 0 to size-1, so position indexes mData directly; the
            // footer position never reaches this branch.
            itemViewHolder.date.setText("签到时间："+ mData.get(position).getStart_time());
            itemViewHolder.date2.setText("签退时间："+mData.get(position).getEnd_time());
            itemViewHolder.len.setText(mData.get(position).getTime_len()+"分钟");
            itemViewHolder.ip.setText("("+mData.get(position).getIp()+")");
            itemViewHolder.model.setText(mData.get(position).getModel());
            if("0.0.0.0".equals(mData.get(position).getIp())){
                itemViewHolder.ip.setVisibility(View.GONE);
                itemViewHolder.model.setVisibility(View.GONE);
            }else{
                itemViewHolder.ip.setVisibility(View.VISIBLE);
                itemViewHolder.model.setVisibility(View.VISIBLE);
            }
            // An unmatched type shows no label; a null type throws.
            if(mData.get(position).getType().equals("SafeTrain")){
                itemViewHolder.upload.setText("安全");
            }else if(mData.get(position).getType().equals("PostTrain")){
                itemViewHolder.upload.setText("岗前");
            }else if(mData.get(position).getType().equals("RuleTrain")){
                itemViewHolder.upload.setText("违规");
            }else{
                itemViewHolder.upload.setText("");
            }

            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != onItemClickListener) {
                        // The position is read at tap time with getLayoutPosition, so it reflects
                        // the row's current place in the layout, not the place it was bound at.
                        int position = holder.getLayoutPosition();
                        onItemClickListener.onItemClick(holder.itemView, position);
                    }
                }
            });

        }else if (holder instanceof FootViewHolder){
            FootViewHolder footViewHolder = (FootViewHolder) holder;
            // A status other than the three constants leaves the footer text unchanged; a recycled
            // footer then keeps whatever it showed before.
            switch (load_more_status){
                case PULLUP_LOAD_MORE:
                    footViewHolder.foot_view_item_tv.setText("上拉加载更多...");
                    break;
                case LOADING_MORE:
                    footViewHolder.foot_view_item_tv.setText("正在加载更多数据...");
                    break;
                case NO_MORE_DATA:
                    footViewHolder.foot_view_item_tv.setText("加载完成已经没有更多数据了...");
                    break;
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        // 最后一个item设置为footerView
        if (position + 1 == getItemCount()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        return mData.size()+1; //多出的一项为底部footer
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
    	
        ImageView im;
        TextView date,date2,ip,model,len,upload;

        public ItemViewHolder(View view) {
            super(view);
            date = (TextView)view.findViewById(R.id.textView1);
            date2= (TextView)view.findViewById(R.id.textView2);
            len = (TextView)view.findViewById(R.id.textView5);
            model = (TextView)view.findViewById(R.id.textView3);
            // The ip field is bound to the view with id model, and the model field to textView3; a
            // layout change has to keep this pairing.
            ip = (TextView)view.findViewById(R.id.model);
            upload = (TextView)view.findViewById(R.id.textView15);
            im = (ImageView)view.findViewById(R.id.imageView2);
        }
    }
    //底部FootViewHolder
    public static class FootViewHolder extends RecyclerView.ViewHolder{
        private TextView foot_view_item_tv;
        public FootViewHolder(View view) {
            super(view);
            foot_view_item_tv=(TextView) view.findViewById(R.id.foot_view_item_tv);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    /**
     * Null until setOnItemClickListener is called; taps before then are ignored.
     */
    private OnItemClickListener onItemClickListener;
    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.onItemClickListener = clickListener;
    }
}
