/*
 * Feeds one level of a two-level ExpandableListView from a list of ProfessionInfo. Each group is a
 * list entry and its children are that entry's getChildArray entries. The count and accessor
 * methods all read from the same list held by reference. The view methods draw a group row with a
 * drawable and pressed state that track expansion, and each child as a single TextView showing its
 * description.
 */
package com.galravo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.sdk.business.entity.paper.ProfessionInfo;
import com.galravo.zxbc.R;

import java.util.List;

/**
 * 二级 适配器
 * <p>
 * Adapter of the list nested in a row of PaperAiOrderProfessionSelectParentAdapter: its groups are
 * second-level professions (the parent passes one) and their children the third level.
 */
public class PaperAiOrderProfessionSelectChildAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    private final List<ProfessionInfo> mProfessionInfoList;

    public PaperAiOrderProfessionSelectChildAdapter(Context context, List<ProfessionInfo> list) {
        mContext = context;
        mProfessionInfoList = list;
    }

    @Override
    public int getGroupCount() {
        // The same list backs the group count, getGroup, getChild and both views, so a change to
        // it shows once the list view redraws.
        return mProfessionInfoList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of that group's getChildArray: a second-level entry with
        // four third-level entries reports 4.
        return mProfessionInfoList.get(groupPosition).getChildArray().size();
    }

    @Override
    public ProfessionInfo getGroup(int groupPosition) {
        return mProfessionInfoList.get(groupPosition);
    }

    @Override
    public ProfessionInfo getChild(int groupPosition, int childPosition) {
        return mProfessionInfoList.get(groupPosition).getChildArray().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and hasStableIds returns false, so the list view does not keep
        // expansion or selection by id once the data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is its position within its group alone, so two groups can both have a child
        // with id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Drawn like the first level: the expand or collapse drawable, pressed while open.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is not reused.
        View v = LayoutInflater.from(mContext).inflate(R.layout.listitem_paper_ai_order_profession_parent_2, parent, false);
        ImageView ivGroup = v.findViewById(R.id.iv_profession_parent_2);
        TextView tvGroup = v.findViewById(R.id.tv_profession_parent_2);
        tvGroup.setText(getGroup(groupPosition).getProfessionDesc());
        // An expanded group gets the collapse drawable, so the icon shows the action a tap would
        // take next.
        ivGroup.setBackground(mContext.getDrawable(isExpanded ? R.drawable.bg_profession_collapse_selector : R.drawable.bg_profession_expand_selector));
        tvGroup.setPressed(isExpanded);
        ivGroup.setPressed(isExpanded);
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView v = (TextView) LayoutInflater.from(mContext).inflate(R.layout.listitem_paper_ai_order_profession_child, parent, false);
        v.setText(getChild(groupPosition, childPosition).getProfessionDesc());
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the expandable list deliver child clicks for every third-level row.
        return true;
    }
}
