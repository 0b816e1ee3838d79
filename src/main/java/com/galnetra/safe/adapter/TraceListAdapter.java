/*
 * Feeds a ListView-style widget with one row per SafeList training record, all inflated from the
 * same row layout. getView reuses a recycled row through the ViewHolder kept in its tag. It then
 * marks the row done or not done by comparing learned and total time as text, formats the plan
 * time, and shows the total in whole minutes. onDataChange swaps in a new list and asks the widget
 * to redraw. The adapter reads the caller's list in place, so the caller owns it and any change to
 * it shows only on the next rebind.
 */
package com.galnetra.safe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnetra.safe.R;
import com.galnetra.safe.model.SafeList;

import java.util.ArrayList;

public class TraceListAdapter extends BaseAdapter
{
    /**
     * Position 0 reports TYPE_TOP and every other position TYPE_NORMAL, but getView inflates the
     * same layout and binds it the same way for both.
     */
    private static final int TYPE_TOP = 0;//置顶类型
    private static final int TYPE_NORMAL = 1;//普通型
    private Context context;
    ArrayList<SafeList> list;

    /**
     * Keeps the given list by reference; getCount and getItem read it directly, so a null list
     * throws on first use.
     */
    public TraceListAdapter(Context context, ArrayList<SafeList> list)
    {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so a record's id changes when the list changes.
        return position;
    }


    /**
     * 替换数据并刷新列表
     *
     * @param list 新的数据
     */
    public void onDataChange(ArrayList<SafeList> list)
    {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position == 0)
        {
            return TYPE_TOP;
        } else
        {
            return TYPE_NORMAL;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view;
        ViewHolder holder;
        // A recycled row already carries the ViewHolder set in its tag below, so the findViewById
        // lookups run only once per inflated row.
        if (convertView != null)
        {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        } else
        {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.main2_item,parent, false);
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.plan = (TextView) view.findViewById(R.id.plan);
            holder.learn = (TextView) view.findViewById(R.id.learn);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.imageView = (ImageView)view.findViewById(R.id.left_imageview);
            holder.ll = (LinearLayout)view.findViewById(R.id.ii);
            view.setTag(holder);//绑定ViewHolder对象
        }
        
        // Completion is decided by String.equals on the two lengths, so "60" and "060" count as
        // different and a null learned length throws. Both branches set every styled view (label,
        // label background, row background, icon and date colour), so a recycled row never keeps
        // its previous record's look.
        if(list.get(position).getLearnTimeLen().equals(list.get(position).getTotalTimeLen()))
        {
        	holder.plan.setText("已完成");
        	holder.plan.setBackgroundResource(R.color.unsect);
        	holder.ll.setBackgroundResource(R.drawable.main2_complete);
        	holder.imageView.setImageResource(R.mipmap.main2_no);

        	if(list.get(position).getPlanTime().length()==4)
        	{
        		holder.date.setTextColor(context.getResources().getColor(R.color.unsect));
        		holder.date.setText(list.get(position).getPlanTime());
        	}
        	else if(list.get(position).getPlanTime().length()==6)
        	{
        		// A six-character plan time is split after its fourth character, so "abcdef" shows
        		// as "abcd年ef月". Four-character and other lengths are shown unchanged.
        		String year = list.get(position).getPlanTime().substring(0,4);
        		String month = list.get(position).getPlanTime().substring(4);
        		holder.date.setText(year+"年"+month+"月");
        		holder.date.setTextColor(context.getResources().getColor(R.color.unsect));
        	}
        	else
        	{
        		holder.date.setText(list.get(position).getPlanTime());
        		holder.date.setTextColor(context.getResources().getColor(R.color.unsect));
        	}
        }
        else
        {
        	holder.plan.setText("未完成");
        	holder.plan.setBackgroundResource(R.color.red);
        	holder.ll.setBackgroundResource(R.drawable.main2_incomplete);
        	holder.imageView.setImageResource(R.mipmap.main2_ok);

        	// Same plan-time formatting as the done branch; only the date colour differs, sect
        	// here instead of unsect.
        	if(list.get(position).getPlanTime().length()==4)
        	{
        		holder.date.setText(list.get(position).getPlanTime());
           		holder.date.setTextColor(context.getResources().getColor(R.color.sect));

        	}
        	else if(list.get(position).getPlanTime().length()==6)
        	{
        		String year = list.get(position).getPlanTime().substring(0,4);
        		String month = list.get(position).getPlanTime().substring(4);
        		holder.date.setText(year+"年"+month+"月");
           		holder.date.setTextColor(context.getResources().getColor(R.color.sect));

        	}
        	else
        	{
        		holder.date.setText(list.get(position).getPlanTime());
           		holder.date.setTextColor(context.getResources().getColor(R.color.sect));

        	}
        }
        // Total length is parsed as seconds and divided with integer division, so "150" shows 2
        // minutes and "59" shows 0; a non-numeric value throws NumberFormatException.
        int mm =Integer.valueOf(list.get(position).getTotalTimeLen())/60;

        holder.learn.setText(String.valueOf(mm)+"分钟");
        holder.title.setText(list.get(position).getCourseName());


        return view;
    }

    /**
     * Holds the row's child views so getView can restyle a recycled row without looking them up
     * again.
     */
    static class ViewHolder
    {
    	LinearLayout ll;
    	ImageView imageView;
        TextView date;
        TextView plan;
        TextView learn;
        TextView title;
    }
}
