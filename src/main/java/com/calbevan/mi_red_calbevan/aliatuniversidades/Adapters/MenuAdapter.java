/*
 * Feeds an ExpandableListView from a list of HomeModel groups and a map from each group to its
 * child labels. Group order is list order. Children are found by using the group object itself as
 * the map key, so HomeModel's equals and hashCode decide the lookup. Group and child views reuse
 * convertView when one is given and rewrite every field they show.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.HomeModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.HashMap;
import java.util.List;

/**
 * The drawer's expandable menu: HomeModel groups with icon, label and arrow, and the submenu
 * labels as children.
 */
public class MenuAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<HomeModel> expandableListTitle;
    /**
     * Every group in the title list needs an entry here, even an empty list, because the child
     * count and child lookup call methods on the result.
     */
    private HashMap<HomeModel, List<String>> expandableListDetail;

    public MenuAdapter(Context context, List<HomeModel> expandableListTitle, HashMap<HomeModel, List<String>> expandableListDetail) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;
        this.expandableListDetail = expandableListDetail;
    }

    @Override
    public int getGroupCount() {
        return expandableListTitle.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count is the size of that group's label list; a group mapped to three labels reports
        // 3.
        return expandableListDetail.get(expandableListTitle.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return expandableListTitle.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // This returns the raw label String that getChildView casts back.
        return expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are just positions. Child ids below repeat across groups, since every group's
        // first child is 0, which agrees with hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is offered.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_group_item, parent, false);
        // Icon, label and arrow are all set on every call, so a recycled row never shows another
        // group's data. The arrow points down when expanded and forward when collapsed.
        HomeModel group = expandableListTitle.get(groupPosition);
        ((ImageView) convertView.findViewById(R.id.itemImage)).setImageResource(group.getImage());
        ((TextView) convertView.findViewById(R.id.itemText)).setText(group.getTextLabel());
        ((ImageView) convertView.findViewById(R.id.itemArrow)).setImageResource(isExpanded ? R.drawable.ic_btn_down : R.drawable.ic_btn_front);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Child rows inflate the same way, and their single label is rewritten on each call.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_child_item, parent, false);
        ((TextView) convertView.findViewById(R.id.itemChild)).setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    /**
     * Children must be selectable, or the drawer's child click listener never fires.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
