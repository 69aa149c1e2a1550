/*
 * Generic list adapter base that keeps rows in a List and leaves getView to subclasses. setData
 * replaces the list, addData appends to it and removeItem deletes from it, each redrawing the list
 * afterwards.
 */
package com.velrano.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class DYPBaseAdapter<T> extends BaseAdapter {

    private List<T> lst;

    public List<T> getList() {
        return lst;
    }

    public DYPBaseAdapter() {

    }

    public DYPBaseAdapter(List<T> list) {
        this.lst = list;
    }

    /**
     * 填充新数据
     */
    public void setData(List<T> lt) {
        // Stores the caller's list itself, so later addData and removeItem change that same list.
        lst = lt;
        notifyDataSetChanged();
    }

    /**
     * 插入新数据
     */
    public void addData(List<T> lt) {
        // An empty or null batch returns early and skips the redraw; a missing list is created so
        // batches can be added before any setData.
        if (lt == null || lt.size() == 0)
            return;
        if (lst == null)
            lst = new ArrayList<T>();
        lst.addAll(lt);
        notifyDataSetChanged();
    }

    /**
     * 移除一个数据
     */
    public void removeItem(int index) {
        // Needs a list from setData, addData or the list constructor, and index must be below
        // getCount().
        lst.remove(index);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (null == lst) ? 0 : lst.size();
    }

    @Override
    public T getItem(int position) {
        return (null == lst) ? null : lst.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);
}
