/*
 * Shows a fixed set of drawable resources as pages of a ViewPager, one stretched ImageView per
 * resource id in list order. instantiateItem builds and adds each page and returns the view itself
 * as the page key. isViewFromObject compares by identity, and destroyItem removes that same view.
 */
package com.galravo.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Guide pages: one full-size image per page.
 */
public class GuidePagerAdapter extends PagerAdapter {
    private final Context mContext;
    private final List<Integer> mList;

    public GuidePagerAdapter(Context context, List<Integer> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        // The page count follows the list passed in, so a list of three drawable ids gives three
        // pages.
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key is the view, because instantiateItem returns the ImageView it added.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        // FIT_XY stretches the image to the full page in both directions and does not keep its
        // aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(mList.get(position));
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
