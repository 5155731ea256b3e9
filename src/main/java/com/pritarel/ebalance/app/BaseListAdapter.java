/*
 * Gives list adapters a common base that holds the data list, a Context and a LayoutInflater built
 * from it, and leaves row building to getItemView.
 */
package com.pritarel.ebalance.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    public List<T> list;
    /**
     * 填充解析器
     */
    public LayoutInflater inflater;
    public Context context;

    public BaseListAdapter(List<T> list, Context context) {
        this.list = list;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list and an empty list both count as zero rows; the list is read on each call, so
        // edits to it show after the next refresh.
        return (list != null && list.size() > 0) ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent);
}
