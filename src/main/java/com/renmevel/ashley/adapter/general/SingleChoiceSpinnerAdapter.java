/*
 * Feeds a spinner from a list of label/value pairs and shows each pair's first element as text,
 * both in the closed spinner and in its dropdown. setData swaps in the list and notifies
 * observers. Until setData is called the list field is null, so getItem must not be reached before
 * data is set.
 */
package com.renmevel.ashley.adapter.general;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zenvavo.util.Util;

import java.util.List;

/**
 * NOT THREAD SAFE - DO NOT CALL GET*() and setData() OR IS*() and setData() AT THE SAME TIME FROM
 * DIFFERENT THREADS
 */
public class SingleChoiceSpinnerAdapter<T> extends BaseAdapter implements SpinnerAdapter {
    /**
     * Held by reference from setData, so the adapter shows later changes to the caller's list only
     * after another notifyDataSetChanged.
     */
    protected List<Pair<String, T>> _optionList;

    public SingleChoiceSpinnerAdapter() {
        super();
    }

    @Override
    public Pair<String, T> getItem(final int position) {
        return _optionList.get(position);
    }

    @Override
    public int getCount() {
        return Util.sizeOf(_optionList);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        final Pair<String, T> optionItem = getItem(position);

        final TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(optionItem.first);
        // Lets long labels wrap in dropdown rows; the closed view built in getView keeps the
        // layout's own line setting.
        textView.setSingleLine(false);
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id does not follow its item when setData reorders the
        // list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        final Pair<String, T> optionItem = getItem(position);

        final TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(optionItem.first);
        return convertView;
    }

    public void setData(final List<Pair<String, T>> optionsList) {
        _optionList = optionsList;
        notifyDataSetChanged();
    }
}
