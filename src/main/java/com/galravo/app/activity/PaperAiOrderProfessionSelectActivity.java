/*
 * Shows the profession tree as an expandable list and returns the user's pick to the calling
 * screen. startActivityForResult opens it, and onCreate starts one server query through
 * ProfessionListQueryHelper. The query's listener shows a loading dialog on start and closes it in
 * each of the three outcomes. On success the list is wrapped in the parent adapter, whose callback
 * puts the chosen name into the result with RESULT_OK and finishes the screen. On failure only a
 * toast appears, and the list stays empty with no retry.
 */
package com.galravo.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.galravo.app.adapter.PaperAiOrderProfessionSelectParentAdapter;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.entity.paper.ProfessionInfo;
import com.galravo.sdk.business.helper.ProfessionListQueryHelper;
import com.galravo.sdk.business.listener.IProfessionListQueryListener;
import com.galravo.zxbc.R;

import java.util.List;

/**
 * 选择职业: the profession tree from the server, three levels; a third-level profession is the
 * choice, returned under EXTRA_PROFESSION.
 */
public class PaperAiOrderProfessionSelectActivity extends BaseActivity {
    /**
     * Key under which the caller reads the chosen profession from the result intent in its
     * onActivityResult.
     */
    public static final String EXTRA_PROFESSION = "profession";

    private ExpandableListView elvProfession;

    /**
     * The caller's requestCode comes back with the result; if the user leaves with back, no
     * setResult runs, so the caller gets the default cancelled result.
     */
    public static void startActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PaperAiOrderProfessionSelectActivity.class), requestCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_paper_ai_order_profession_select;
    }

    @Override
    protected void bindViews() {
        elvProfession = findViewById(R.id.elv_profession);
    }

    @Override
    protected void initViews() {
        initTitleBar();
        showTitleLeft();
        setTitleText("选择职业");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queryProfessionList();
    }

    private void queryProfessionList() {
        ProfessionListQueryHelper.config(this)
                .addListener(new IProfessionListQueryListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
                    }

                    @Override
                    public void onSuccess(List<ProfessionInfo> professionInfoList) {
                        closeLoadingDialog();
                        PaperAiOrderProfessionSelectParentAdapter adapter =
                                new PaperAiOrderProfessionSelectParentAdapter(PaperAiOrderProfessionSelectActivity.this, professionInfoList);
                        // setResult has to run before finish so that the chosen name reaches the
                        // caller.
                        adapter.addListener(childName -> {
                            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PROFESSION, childName));
                            finish();
                        });
                        elvProfession.setAdapter(adapter);
                    }

                    @Override
                    public void onFailure(long code, String msg) {
                        closeLoadingDialog();
                        StToastUtil.showShort(PaperAiOrderProfessionSelectActivity.this, msg);
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();
                        handleLoginTimeout();
                    }
                })
                .queryProfessionList();
    }
}
