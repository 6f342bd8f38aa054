/*
 * Adapts a list of header strings and a map from each header to its child strings for an
 * expandable list view, reading both on every call rather than copying them. Group and child
 * lookups both go through the header at the given position, so counts and rows reflect whatever
 * the lists hold when the view asks. Rows are plain text views built from platform layouts and
 * reused when the view passes one back.
 */
package com.galvafen.androidcontroller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Shows the hosts as groups and their paddle states as children. It keeps the very lists it was
 * handed: PlayerSelectActivity refills them and then calls notifyDataSetChanged().
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<String> listDataHeader; //Hosts
	private HashMap<String, List<String>> listDataChild; //Paddle states of each host

	public ExpandableListAdapter(Context context, List<String> listDataHeader,
			HashMap<String, List<String>> listDataChild) {
		this.context = context;
		this.listDataHeader = listDataHeader;
		this.listDataChild = listDataChild;
	}

	@Override
	public int getGroupCount() {
		return listDataHeader.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A header with no entry in the map makes get return null and this call throw, so every
		// header needs a child list before the view draws.
		return listDataChild.get(listDataHeader.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return listDataHeader.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups: the first child of group 0 and of group 1 both get 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are bare positions that shift when the lists are refilled, so the view is told not
		// to rely on them.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return row(android.R.layout.simple_expandable_list_item_1, getGroup(groupPosition), convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		return row(android.R.layout.simple_list_item_1, getChild(groupPosition, childPosition), convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true; //Children are the paddles the user taps
	}

	private View row(int layout, Object text, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when no recycled row is given. Passing attach as false leaves adding
			// the row to the list view.
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		((TextView) convertView).setText((String) text);
		return convertView;
	}
}
