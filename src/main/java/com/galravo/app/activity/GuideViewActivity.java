/*
 * Shows a full-screen, swipeable sequence of twelve guide images and closes only through the close
 * icon or the button that appears on the last page. initData fills the drawable id list, and
 * initViewPager then hands that list to the pager adapter, so the list order is the page order.
 * The page listener and the click listener both read the views found in initViews, and the back
 * key is ignored.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.galravo.app.adapter.GuidePagerAdapter;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.zxbc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页
 */
public class GuideViewActivity extends BaseActivity {

    private ViewPager mViewPager;
    private ImageView ivClose;
    private Button btnIKnow;


    /**
     * Drawable resource ids, one per guide page; its size also decides which page counts as last.
     */
    private List<Integer> mList = new ArrayList<>();

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // 仅在最后一页显示"我知道了"按钮
            btnIKnow.setVisibility(position == mList.size() - 1 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private OnNonDoubleClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.btn_iKnow:
                case R.id.iv_close:
                    // Both the button and the close icon end the guide the same way.
                    finish();
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_view;
    }

    @Override
    protected void bindListeners() {
        ivClose.setOnClickListener(mOnNonDoubleClickListener);
        btnIKnow.setOnClickListener(mOnNonDoubleClickListener);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
    }

    @Override
    protected void initViews() {
        mViewPager = findViewById(R.id.viewPager);
        ivClose = findViewById(R.id.iv_close);
        btnIKnow = findViewById(R.id.btn_iKnow);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The full-screen flags are set on the window before super.onCreate runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // initData must run first because the adapter is built from mList, and initViewPager needs
        // mViewPager already found by initViews.
        initData();
        initViewPager();
    }

    @Override
    public void onBackPressed() {

    }

    private void initViewPager() {
        mViewPager.setAdapter(new GuidePagerAdapter(this, mList));
    }

    private void initData() {
        mList.add(R.drawable.bg_guide_a);
        mList.add(R.drawable.bg_guide_b);
        mList.add(R.drawable.bg_guide_c);
        mList.add(R.drawable.bg_guide_d);
        mList.add(R.drawable.bg_guide_e);
        mList.add(R.drawable.bg_guide_f);
        mList.add(R.drawable.bg_guide_g);
        mList.add(R.drawable.bg_guide_h);
        mList.add(R.drawable.bg_guide_i);
        mList.add(R.drawable.bg_guide_j);
        mList.add(R.drawable.bg_guide_k);
        mList.add(R.drawable.bg_guide_l);
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, GuideViewActivity.class);
        // NEW_TASK lets a caller outside an activity, such as an application context, start this
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
