/*
 * Builds a two-level profession picker for an ExpandableListView, with a third level nested inside
 * it. Each top-level ProfessionInfo becomes a group row showing its description and an expand or
 * collapse icon. Each of that entry's children is drawn as a whole nested ExpandableListView,
 * driven by PaperAiOrderProfessionSelectChildAdapter, with that one child as its only group.
 * Tapping a third-level entry sends its description to the listener set through addListener.
 * Expanding a nested group grows that nested list to fit its rows, and collapsing it returns the
 * list to wrap-content height.
 */
package com.galravo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.sdk.business.entity.paper.ProfessionInfo;
import com.galravo.zxbc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 一级 适配器
 */
public class PaperAiOrderProfessionSelectParentAdapter extends BaseExpandableListAdapter {
    private Context mContext;

    /**
     * Read on every call and never copied. Each entry's getChildArray() must be non-null, because
     * getChildrenCount and getChild call size() and get() on it directly.
     */
    private List<ProfessionInfo> mProfessionInfoList; // 数据源
    // 接口回调
    private IOnChildItemClickListener mIOnChildItemClickListener;

    public PaperAiOrderProfessionSelectParentAdapter(Context context, List<ProfessionInfo> list) {
        mContext = context;
        mProfessionInfoList = list;
    }

    /**
     * Replaces any earlier listener. While no listener is set, third-level taps are still handled
     * but nothing is reported.
     */
    public void addListener(IOnChildItemClickListener listener) {
        this.mIOnChildItemClickListener = listener;
    }

    @Override
    public int getGroupCount() {
        return mProfessionInfoList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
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
        // Ids are plain positions. Since hasStableIds returns false, the list does not rely on
        // them across data changes.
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
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        // A new row is inflated on every call and the passed view is not reused, so the holder
        // stored as the tag always belongs to this row.
        View v = LayoutInflater.from(mContext).inflate(R.layout.listitem_paper_ai_order_profession_parent_1, null);
        Parent1ViewHolder viewHolder = new Parent1ViewHolder(v);
        v.setTag(viewHolder);

        viewHolder.tvParentView.setText(mProfessionInfoList.get(groupPosition).getProfessionDesc());
        // An expanded group shows the collapse drawable and a collapsed one shows the expand
        // drawable. Setting pressed to match the expanded flag lets the selectors and the text
        // draw their highlighted state while the group stays open.
        viewHolder.ivParentView.setBackground(mContext.getDrawable(isExpanded ? R.drawable.bg_profession_collapse_selector : R.drawable.bg_profession_expand_selector));
        viewHolder.tvParentView.setPressed(isExpanded);
        viewHolder.ivParentView.setPressed(isExpanded);

        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Every child row is a freshly built nested list. The child ProfessionInfo becomes the
        // single group of a new child adapter, so the nested list always has exactly one group,
        // whose children come from that entry's getChildArray().
        ExpandableListView expandableListView = getExpandableListView();
        List<ProfessionInfo> professionInfoListTemp = new ArrayList<>();
        ProfessionInfo group = getChild(groupPosition, childPosition);
        professionInfoListTemp.add(group);
        PaperAiOrderProfessionSelectChildAdapter adapter = new PaperAiOrderProfessionSelectChildAdapter(mContext, professionInfoListTemp);
        // The listeners below capture this child entry, so a nested position can be mapped back to
        // the data it came from.
        expandableListView.setAdapter(adapter);

        // 点击监听
        expandableListView.setOnChildClickListener((nestedParent, v, nestedGroupPosition, nestedChildPosition, id)
                -> handleChildItemClick(group, nestedParent, v, nestedGroupPosition, nestedChildPosition, id));

        // 展开二级
        expandableListView.setOnGroupExpandListener(nestedGroupPosition -> {
            collapseOtherGroupsAndResize(expandableListView, group, nestedGroupPosition);
        });

        // 收起二级
        expandableListView.setOnGroupCollapseListener(nestedGroupPosition -> {
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // 重置二级 高度
            expandableListView.setLayoutParams(layoutParams);
        });

        return expandableListView;
    }

    /**
     * The nested adapter has one group, so nestedChildPosition indexes straight into that group's
     * getChildArray(). Only the chosen entry's description reaches the listener.
     */
    private boolean handleChildItemClick(ProfessionInfo professionInfo, ExpandableListView nestedParent, View v, int nestedGroupPosition, int nestedChildPosition, long id) {
        if (mIOnChildItemClickListener != null) {
            mIOnChildItemClickListener.onChildItemClick(professionInfo.getChildArray().get(nestedChildPosition).getProfessionDesc());
        }
        // Returning false leaves the click unconsumed, so ExpandableListView still runs its
        // default child-click handling after the listener is told.
        return false;
    }

    private void collapseOtherGroupsAndResize(ExpandableListView expandableListView, ProfessionInfo professionInfo, int nestedGroupPosition) {
        // Collapses every nested index below this adapter's own group count, except the one that
        // was just expanded.
        for (int i = 0; i < getGroupCount(); i++) {
            if (i != nestedGroupPosition) {
                expandableListView.collapseGroup(i);
            }
        }
        // The height covers the nested group row plus one row per child. With 3 children and a row
        // dimension of 48px it is (3 + 1) * 48 = 192px; the float dimension is cut to int before
        // the multiply.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (professionInfo.getChildArray().size() + 1) * (int) mContext.getResources().getDimension(R.dimen.list_item_profession_height));
        expandableListView.setLayoutParams(layoutParams);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 自定义二级 ExpandableListView
     */
    public ExpandableListView getExpandableListView() {
        // The width matches the parent and the height wraps content until a group expands.
        // Dividers and the group arrow are removed so nested rows sit flush with the outer ones.
        ExpandableListView expandableListView = new ExpandableListView(mContext);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        expandableListView.setLayoutParams(layoutParams);
        expandableListView.setDivider(null);
        expandableListView.setChildDivider(null);
        expandableListView.setGroupIndicator(null); // 去掉箭头
        return expandableListView;
    }

    public interface IOnChildItemClickListener {
        void onChildItemClick(String childName);
    }

    /**
     * Holds the icon and text views of one group row; a new one is created for each inflated row
     * and kept as that view's tag.
     */
    class Parent1ViewHolder {
        private ImageView ivParentView;
        private TextView tvParentView;

        public Parent1ViewHolder(View view) {
            ivParentView = view.findViewById(R.id.iv_profession_parent_1);
            tvParentView = view.findViewById(R.id.tv_profession_parent_1);
        }
    }
}
