/*
 * Shows SafeList courses in a RecyclerView followed by a single footer row for load-more status.
 * getItemCount and getItemViewType place that footer after the last course. Each course row shows
 * the course name, the total length in minutes, a plan date and a completed or not-completed
 * label. Whether a course counts as complete, and how its row is colored, depends on its learned
 * and total lengths and on the flag passed to the constructor. changeMoreStatus and addMoreItem
 * update the footer state and redraw all rows, and row clicks go to the listener set through
 * setOnItemClickListener.
 */
package com.galnetra.safe.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnetra.safe.R;
import com.galnetra.safe.model.SafeList;

import java.util.ArrayList;

/**
 * Description: Recyclerview适配器
 */
public class TraceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Distinct ids returned by getItemViewType; onCreateViewHolder inflates main2_item for
     * TYPE_ITEM and the load-more layout for TYPE_FOOTER.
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
     * Checked on each click, so it may be set after binding; while null, clicks do nothing.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    private ArrayList<SafeList> mData;

    private LayoutInflater mInflater;

    /**
     * Kept so onBindViewHolder can look up color resources for the date text.
     */
    Context context;

    /**
     * Selects the coloring scheme in onBindViewHolder: 1 uses one scheme and any other value uses
     * another.
     */
    int flag;
    public TraceAdapter(Context context, ArrayList<SafeList> list, int flag) {
        super();
        // Used only to inflate the footer; course rows inflate from the parent's context.
        this.mInflater = LayoutInflater.from(context);
        this.mData = list;
        this.context = context;
        this.flag = flag;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main2_item, parent, false);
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

            // Logs the length of the plan time string for each course row that is bound.
            Log.e("===adapter",mData.get(position).getPlanTime().length()+"==");

            // With flag 1, completed and not-completed rows both get the main2_complete
            // background, the main2_no image and the unsect date color; only the label text and
            // its background color differ.
            if(flag == 1){

                // A course is complete when its learned and total lengths are equal as strings, so
                // they must match character for character; "60" and "060" are not equal.
                if(mData.get(position).getLearnTimeLen().equals(mData.get(position).getTotalTimeLen())){
                    ((ItemViewHolder) holder).plan.setText("已完成");
                    ((ItemViewHolder) holder).plan.setBackgroundResource(R.color.aaa);
                    ((ItemViewHolder) holder).ll.setBackgroundResource(R.drawable.main2_complete);
                    ((ItemViewHolder) holder).imageView.setImageResource(R.mipmap.main2_no);

                    // Plan time is shown according to its length: four characters as they are, six
                    // characters split into year and month, and any other length as it is.
                    if(mData.get(position).getPlanTime().length() == 4){
                        ((ItemViewHolder) holder).date.setTextColor(context.getResources().getColor(R.color.unsect));
                        ((ItemViewHolder) holder).date.setText(mData.get(position).getPlanTime());
                    }else  if(mData.get(position).getPlanTime().length() == 6){
                        // For a six-character value such as "123456", the first four characters
                        // become the year and the remaining two the month, giving "1234年56月".
                        String year = mData.get(position).getPlanTime().substring(0, 4);
                        String month = mData.get(position).getPlanTime().substring(4);
                        ((ItemViewHolder) holder).date.setText(year + "年" + month+"月");
                        ((ItemViewHolder) holder).date.setTextColor(context.getResources().getColor(R.color.unsect));
                    }else{
                        ((ItemViewHolder) holder).date.setText(mData.get(position).getPlanTime());
                        ((ItemViewHolder) holder).date.setTextColor(context.getResources().getColor(R.color.unsect));
                    }

                }else {
                    ((ItemViewHolder) holder).plan.setText("未完成");
                    ((ItemViewHolder) holder).plan.setBackgroundResource(R.color.red);
                    ((ItemViewHolder) holder).ll.setBackgroundResource(R.drawable.main2_complete);
                    ((ItemViewHolder) holder).imageView.setImageResource(R.mipmap.main2_no);

                    // Same date formatting as in the completed branch, with the date color also
                    // set to unsect.
                    if(mData.get(position).getPlanTime().length() == 4){
                        ((ItemViewHolder) holder).date.setText(mData.get(position).getPlanTime());
                        ((ItemViewHolder) holder).date.setTextColor(context.getResources().getColor(R.color.unsect));
                    }else if(mData.get(position).getPlanTime().length() == 6){
                        String year = mData.get(position).getPlanTime().substring(0, 4);
                        String month = mData.get(position).getPlanTime().substring(4);
                        ((ItemViewHolder) holder).date.setText(year + "年" + month+"月");
                        ((ItemViewHolder) holder).date.setTextColor(context.getResources().getColor(R.color.unsect));
                    }else{
                        ((ItemViewHolder) holder).date.setText(mData.get(position).getPlanTime());
                        ((ItemViewHolder) holder).date.setTextColor(context.getResources().getColor(R.color.unsect));
                    }

                }

            }else {
                // With any other flag, completed rows get the unsect label background.
                // Not-completed rows, below, switch to main2_incomplete, main2_ok and the sect
                // date color.
                if(mData.get(position).getLearnTimeLen().equals(mData.get(position).getTotalTimeLen())){
                    ((ItemViewHolder) holder).plan.setText("已完成");
                    ((ItemViewHolder) holder).plan.setBackgroundResource(R.color.unsect);
                    ((ItemViewHolder) holder).ll.setBackgroundResource(R.drawable.main2_complete);
                    ((ItemViewHolder) holder).imageView.setImageResource(R.mipmap.main2_no);

                    if(mData.get(position).getPlanTime().length() == 4){
                        ((ItemViewHolder) holder).date.setTextColor(context.getResources().getColor(R.color.unsect));
                        ((ItemViewHolder) holder).date.setText(mData.get(position).getPlanTime());
                    }else  if(mData.get(position).getPlanTime().length() == 6){
                        String year = mData.get(position).getPlanTime().substring(0, 4);
                        String month = mData.get(position).getPlanTime().substring(4);
                        ((ItemViewHolder) holder).date.setText(year + "年" + month+"月");
                        ((ItemViewHolder) holder).date.setTextColor(context.getResources().getColor(R.color.unsect));
                    }else{
                        ((ItemViewHolder) holder).date.setText(mData.get(position).getPlanTime());
                        ((ItemViewHolder) holder).date.setTextColor(context.getResources().getColor(R.color.unsect));
                    }

                }else {
                    ((ItemViewHolder) holder).plan.setText("未完成");
                    ((ItemViewHolder) holder).plan.setBackgroundResource(R.color.red);
                    ((ItemViewHolder) holder).ll.setBackgroundResource(R.drawable.main2_incomplete);
                    ((ItemViewHolder) holder).imageView.setImageResource(R.mipmap.main2_ok);

                    // Not-completed rows in this scheme color the date with sect instead of
                    // unsect, in all three length cases.
                    if(mData.get(position).getPlanTime().length() == 4){
                        ((ItemViewHolder) holder).date.setText(mData.get(position).getPlanTime());
                        ((ItemViewHolder) holder).date.setTextColor(context.getResources().getColor(R.color.sect));
                    }else if(mData.get(position).getPlanTime().length() == 6){
                        String year = mData.get(position).getPlanTime().substring(0, 4);
                        String month = mData.get(position).getPlanTime().substring(4);
                        ((ItemViewHolder) holder).date.setText(year + "年" + month+"月");
                        ((ItemViewHolder) holder).date.setTextColor(context.getResources().getColor(R.color.sect));
                    }else{
                        ((ItemViewHolder) holder).date.setText(mData.get(position).getPlanTime());
                        ((ItemViewHolder) holder).date.setTextColor(context.getResources().getColor(R.color.sect));
                    }

                }
            }


            // The total length is parsed as an integer and divided by 60 with integer division, so
            // "150" shows as 2分钟. A non-numeric string makes Integer.valueOf throw
            // NumberFormatException.
            int len = Integer.valueOf(mData.get(position).getTotalTimeLen()) / 60;
            ((ItemViewHolder) holder).learn.setText(String.valueOf(len)+"分钟");

            ((ItemViewHolder) holder).title.setText(mData.get(position).getCourseName());

            //如果设置了回调，则设置点击事件
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // The index comes from the holder's layout position at click time, not
                        // from the position it was bound with.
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
                // A status other than the three constants matches no case and leaves the footer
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
            // With 5 courses getItemCount is 6, so only position 5 returns TYPE_FOOTER; an empty
            // list shows the footer alone.
            return TYPE_FOOTER;
        } else  //否则 都为ItemView
            return TYPE_ITEM;
    }



    @Override
    public int getItemCount() {
        // One more than the course count, to make room for the footer; mData must not be null.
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

        /**
         * Views for one course row: the date, the completion label, the minutes, the course name,
         * the status image and the container whose background marks completion.
         */
        TextView date;
        TextView plan;
        TextView learn;
        TextView title;
        ImageView imageView;
        LinearLayout ll;

        public ItemViewHolder(View view) {
            super(view);

            date = (TextView) view.findViewById(R.id.date);
            plan = (TextView) view.findViewById(R.id.plan);
            learn = (TextView) view.findViewById(R.id.learn);
            title = (TextView) view.findViewById(R.id.title);
            imageView = (ImageView) view.findViewById(R.id.left_imageview);
            ll = (LinearLayout) view.findViewById(R.id.ii);
        }
    }

    /**
     * 添加到recyclerView拉到底继续加载数据
     */
    public void addMoreItem(ArrayList<SafeList> collection, int status) {
        //更新状态
        changeMoreStatus(status);
    }

    /**
     * 更改加载更多的状态
     */
    public void changeMoreStatus(int status) {
        // notifyDataSetChanged rebinds all rows, so the footer text shows the new status
        // immediately.
        load_more_status = status;
        notifyDataSetChanged();
    }



    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


}
