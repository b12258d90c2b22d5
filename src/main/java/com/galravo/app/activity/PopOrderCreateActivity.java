/*
 * Collects identity details for one to three customers and turns them into a new order. Each
 * customer is a row view in llytCustomerContent, and seven parallel lists hold that row's widgets
 * and data at the same index, so adding or deleting a row must touch every list together. Tapping
 * a row's front or back photo starts a camera screen and records the row in curPhotoRowIndex.
 * onActivityResult then shows the photo and either runs ID recognition on the front, which fills
 * name and number and stores a record id, or stores the back photo's path. The create button
 * submits only once every row is complete, and a successful order can lead straight into video
 * recording.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StImageUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.base.view.StPhotoImageView;
import com.galravo.common.activity.StCameraIdCardBackActivity;
import com.galravo.common.activity.StCameraIdCardFrontActivity;
import com.galravo.sdk.business.entity.pop.PopOrder;
import com.galravo.sdk.business.entity.pop.PopOrderCreateInfo;
import com.galravo.sdk.business.helper.PopIdOcrHelper;
import com.galravo.sdk.business.helper.PopOrderCreateHelper;
import com.galravo.sdk.business.listener.IPopIdOcrListener;
import com.galravo.sdk.business.listener.IPopOrderCreateListener;
import com.galravo.sdk.util.PopOrderFileManager;
import com.galravo.zxbc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PopOrderCreateActivity extends BaseActivity {
    /**
     * Request codes tell onActivityResult which side of the card a returned photo belongs to;
     * their values matter only in being distinct.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO_ID_CARD_FRONT = 9;
    private static final int REQUEST_CODE_TAKE_PHOTO_ID_CARD_BACK = 16;
    private LinearLayout llytCustomerContent;
    private TextView tvAddCustomer;//添加客户信息
    private Button btnCreateOrder;
    /**
     * Holds one entry per customer row, in the same order as the rows in llytCustomerContent;
     * every list below follows the same rule.
     */
    private List<TextView> tvCustomerInfoTitleList = new ArrayList<>();
    private List<StPhotoImageView> ivIdCardFrontList = new ArrayList<>();
    private List<StPhotoImageView> ivIdCardBackList = new ArrayList<>();
    List<EditText> etCustomerNameList = new ArrayList<>();
    private List<EditText> etCustomerNumList = new ArrayList<>();
    /**
     * Holds "" until the row's back photo comes back, then the path the camera screen reported.
     */
    private List<String> idCardBackPathList = new ArrayList<>();
    /**
     * Holds 0 until ID recognition of the row's front photo succeeds, then the record id it
     * returned; getPopOrderCreateInfoList treats 0 as missing.
     */
    List<Integer> idCardFrontRecordIdList = new ArrayList<>();
    /**
     * The row whose photo is being taken, set just before a camera screen starts and read in
     * onActivityResult, so only one capture at a time can be tracked.
     */
    private int curPhotoRowIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Empties the photo directory before the first row exists, so earlier captures don't
        // linger. A screen the system recreates keeps them: a capture may be on its way back.
        if (savedInstanceState == null) {
            PopOrderFileManager.getInstance().deletePopPicDir(mContext);
        }
        // Adds the first customer row; it reads llytCustomerContent and tvAddCustomer, which are
        // set only in bindViews, so it runs after super.onCreate.
        addPopCustomerItemView();
    }

    /**
     * The new row's index is the current child count: with two rows it gets index 2 and the title
     * 客户3信息, and reaching three rows hides the add button.
     */
    private void addPopCustomerItemView() {
        int idx = llytCustomerContent.getChildCount();
        final View itemView = getLayoutInflater().inflate(R.layout.include_item_pop_customer, null);
        TextView tvDeleteCustomer = itemView.findViewById(R.id.tv_deleteCustomer);
        // Only the first row lacks a delete option, and deleting later rows never shifts it, so at
        // least one row always remains.
        tvDeleteCustomer.setVisibility(idx == 0 ? View.GONE : View.VISIBLE);
        tvDeleteCustomer.setOnClickListener(new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                showConfirmDialog(getString(R.string.tip), "您确定要删除吗？", getString(R.string.cancel), getString(R.string.confirm), null, new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        // The index is looked up when tapped rather than captured at creation,
                        // because deleting an earlier row shifts this row's position.
                        ViewGroup parent = (ViewGroup) itemView.getParent();
                        deletePopCustomerItemView(parent.indexOfChild(itemView));
                    }
                });
            }
        });
        TextView tvCustomerInfoTitle = itemView.findViewById(R.id.tv_customerInfoTitle);
        tvCustomerInfoTitleList.add(tvCustomerInfoTitle);
        tvCustomerInfoTitle.setText(String.format("客户%s信息", idx + 1));
        etCustomerNameList.add((EditText) itemView.findViewById(R.id.et_customerName));
        etCustomerNumList.add((EditText) itemView.findViewById(R.id.et_customerNum));
        StPhotoImageView ivIdCardFront = itemView.findViewById(R.id.iv_idCardFront);
        ivIdCardFrontList.add(ivIdCardFront);
        // Placeholder that stays until recognition of this row's front photo succeeds.
        idCardFrontRecordIdList.add(0);
        ivIdCardFront.setOnClickListener(new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                ViewGroup parent = (ViewGroup) itemView.getParent();
                jumpToCameraIdCardFrontActivity(parent.indexOfChild(itemView));
            }
        });
        StPhotoImageView ivIdCardBack = itemView.findViewById(R.id.iv_idCardBack);
        ivIdCardBackList.add(ivIdCardBack);
        idCardBackPathList.add("");
        ivIdCardBack.setOnClickListener(new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                ViewGroup parent = (ViewGroup) itemView.getParent();
                jumpToCameraIdCardBackActivity(parent.indexOfChild(itemView));
            }
        });

        // idx equals the child count, so the row is appended and its view position matches the
        // index of its entries in the lists.
        llytCustomerContent.addView(itemView, idx);

        tvAddCustomer.setVisibility(llytCustomerContent.getChildCount() < 3 ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes row idx from every parallel list and from the layout, then renumbers the remaining
     * titles from 1. Deleting index 1 of three rows leaves the titles 客户1信息 and 客户2信息, and the add
     * button reappears because fewer than three rows remain.
     */
    final void deletePopCustomerItemView(int idx) {
        ivIdCardFrontList.remove(idx);
        ivIdCardBackList.remove(idx);
        etCustomerNameList.remove(idx);
        etCustomerNumList.remove(idx);
        idCardBackPathList.remove(idx);
        idCardFrontRecordIdList.remove(idx);
        tvCustomerInfoTitleList.remove(idx);
        for (int i = 0; i < tvCustomerInfoTitleList.size(); i++) {
            tvCustomerInfoTitleList.get(i).setText(String.format("客户%s信息", i + 1));
        }

        llytCustomerContent.removeViewAt(idx);

        tvAddCustomer.setVisibility(llytCustomerContent.getChildCount() < 3 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds one PopOrderCreateInfo per row, or returns null when a list's size disagrees with the
     * row count. It also returns null when any row lacks a trimmed name, a trimmed number, a back
     * photo path or a nonzero front record id.
     */
    private List<PopOrderCreateInfo> getPopOrderCreateInfoList() {
        int childCount = llytCustomerContent.getChildCount();
        if (etCustomerNameList.size() != childCount || etCustomerNumList.size() != childCount
                || tvCustomerInfoTitleList.size() != childCount || ivIdCardFrontList.size() != childCount
                || ivIdCardBackList.size() != childCount || idCardFrontRecordIdList.size() != childCount
                || idCardBackPathList.size() != childCount) {
            return null;
        }
        List<PopOrderCreateInfo> list = new ArrayList<>();
        for (int i = 0; i < etCustomerNameList.size(); i++) {
            String name = etCustomerNameList.get(i).getText().toString().trim();
            String num = etCustomerNumList.get(i).getText().toString().trim();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(num) || TextUtils.isEmpty(idCardBackPathList.get(i)) || idCardFrontRecordIdList.get(i) == 0) {
                return null;
            }
            // Position is 1-based, matching the row titles.
            list.add(new PopOrderCreateInfo().setIdCardName(name).setIdCardNum(num).setPosition(i + 1).setRecordId(idCardFrontRecordIdList.get(i)).setIdCardBackPhotoFilePath(idCardBackPathList.get(i)));
        }
        return list;
    }

    private void jumpToCameraIdCardBackActivity(int position) {
        // Timestamped name, so repeated captures get distinct files. If the file can't be made, no
        // camera starts and curPhotoRowIndex stays unchanged.
        File idCardBackPhotoFile = PopOrderFileManager.getInstance().addFileInPopPicDir(mContext, "idCardBack" + System.currentTimeMillis() + ".jpg");
        if (null != idCardBackPhotoFile) {
            curPhotoRowIndex = position;
            Intent intent = new Intent(PopOrderCreateActivity.this, StCameraIdCardBackActivity.class);
            intent.putExtra("photoPath", idCardBackPhotoFile.getAbsolutePath());
            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO_ID_CARD_BACK);
        }
    }

    /**
     * Works like the back-photo launcher, but the returned front photo goes on to ID recognition
     * in onActivityResult.
     */
    private void jumpToCameraIdCardFrontActivity(int position) {
        File idCardPhotoFile = PopOrderFileManager.getInstance().addFileInPopPicDir(mContext, "idCardFront" + System.currentTimeMillis() + ".jpg");
        if (null != idCardPhotoFile) {
            curPhotoRowIndex = position;
            Intent intent = new Intent(PopOrderCreateActivity.this, StCameraIdCardFrontActivity.class);
            intent.putExtra("photoPath", idCardPhotoFile.getAbsolutePath());
            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO_ID_CARD_FRONT);
        }
    }

    private void preCheckAndCreatePopOrder() {
        List<PopOrderCreateInfo> list = getPopOrderCreateInfoList();
        // A single message covers both incomplete rows and mismatched lists, since both come back
        // as null.
        if (null == list) {
            StToastUtil.showShort(this, "还有信息未填写");
        } else {
            createPopOrder(list);
        }
    }

    /**
     * Submits the rows through PopOrderCreateHelper and shows a loading dialog while the call
     * runs. On failure a retry resubmits this same list, so edits made to the fields in between
     * are not picked up. On success the user chooses between returning to the list and starting
     * recording right away.
     */
    final void createPopOrder(final List<PopOrderCreateInfo> list) {
        PopOrderCreateHelper.config(this).addListener(new IPopOrderCreateListener() {
            @Override
            public void onLoginTimeout() {
                closeLoadingDialog();
                handleLoginTimeout();
            }

            @Override
            public void onFailure(long errorCode, String errorMsg) {
                closeLoadingDialog();
                showRetryDialog(errorMsg, new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        createPopOrder(list);
                    }
                });
            }

            @Override
            public void onStart() {
                showLoadingDialog(getString(R.string.msg_loading));
            }

            @Override
            public void onSuccess(final int recordId, final String createTime) {
                closeLoadingDialog();
                showPopOrderCreateSuccessDialog(recordId, createTime);
            }

            private void showPopOrderCreateSuccessDialog(final int recordId, final String createTime) {
                showConfirmDialog("任务创建成功", "是否立即开始录制", "返回列表", getString(R.string.confirm), new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        finish();
                    }
                }, new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        // Names are read again from the fields at this moment, untrimmed, and
                        // passed to the recording screen along with the new record id and creation
                        // time.
                        List<String> customerNameList = new ArrayList<>();
                        for (EditText et : etCustomerNameList) {
                            customerNameList.add(et.getText().toString());
                        }
                        PopOrderRecordVideoActivity.startActivity(PopOrderCreateActivity.this, new PopOrder().setRecordId(recordId).setCreateTime(createTime).setCustomerNameList(customerNameList));
                        finish();
                    }
                });
            }
        }).createPopOrder(list);
    }

    /**
     * Sends the front photo at photoPath to recognition and applies the result to row index
     * through its two fields. A retry after a failure repeats the call with the same arguments.
     */
    final void idOcr(final int index, final String photoPath, final EditText etName, final EditText etNum) {
        PopIdOcrHelper.config(this).addListener(new IPopIdOcrListener() {
            @Override
            public void onLoginTimeout() {
                closeLoadingDialog();
                handleLoginTimeout();
            }

            @Override
            public void onFailure(long errorCode, String errorMsg) {
                closeLoadingDialog();
                showRetryDialog(errorMsg, new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        idOcr(index, photoPath, etName, etNum);
                    }
                });
            }

            @Override
            public void onSuccess(int idCardRecordId, final String name, final String num) {
                closeLoadingDialog();

                // Nothing is filled when both recognized values are empty.
                if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(num)) {
                    // The fields are filled directly only when both are blank after trimming; if
                    // either one holds text, the user is asked before it is overwritten.
                    if (TextUtils.isEmpty(etName.getText().toString().trim()) && TextUtils.isEmpty(etNum.getText().toString().trim())) {
                        etName.setText(name);
                        etNum.setText(num);
                    } else {
                        showConfirmDialog(getString(R.string.tip), "系统已自动捕获到证件上的姓名和号码，请问是否要填充并覆盖当前的信息", "保留原有信息", getString(R.string.confirm), null, new OnNonDoubleClickListener() {
                            @Override
                            public void onNonDoubleClick(View v) {
                                etName.setText(name);
                                etNum.setText(num);
                            }
                        });
                    }
                }
                // Runs whichever branch above was taken, even if the overwrite is declined or
                // nothing was recognized, so the row counts as recognized for submission.
                idCardFrontRecordIdList.set(index, idCardRecordId);
            }

            @Override
            public void onStart() {
                showLoadingDialog(getString(R.string.msg_loading));
            }
        }).idOcr(photoPath);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pop_order_create;
    }

    @Override
    protected void bindViews() {
        initTitleBar();
        llytCustomerContent = findViewById(R.id.llyt_customerContent);
        tvAddCustomer = findViewById(R.id.tv_addCustomer);
        btnCreateOrder = findViewById(R.id.btn_createOrder);
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        showTitleLeft();
        setLeftClickListener(null);
        setTitleText("填写客户信息");
        showTitleBar();
    }

    /**
     * Shared by the add and create buttons, and dispatches on the tapped view's id.
     */
    private final View.OnClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.tv_addCustomer: {
                    addPopCustomerItemView();
                    break;
                }
                case R.id.btn_createOrder: {
                    preCheckAndCreatePopOrder();
                    break;
                }
            }
        }
    };

    @Override
    protected void bindListeners() {
        tvAddCustomer.setOnClickListener(mOnNonDoubleClickListener);
        btnCreateOrder.setOnClickListener(mOnNonDoubleClickListener);
    }

    public static void startActivity(Context ctx) {
        // FLAG_ACTIVITY_NEW_TASK lets a caller start this screen from a context that is not an
        // activity.
        ctx.startActivity(new Intent(ctx, PopOrderCreateActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_TAKE_PHOTO_ID_CARD_FRONT: {
                // When no data comes back, the row is left unchanged.
                if (data != null) {
                    String photoPath = data.getStringExtra("photoPath");
                    // The path is taken from the result rather than from the file created before
                    // launch, and an empty one asks the user to take the photo again.
                    if (TextUtils.isEmpty(photoPath)) {
                        showTipDialog("出了点小问题，请再拍一次", null);
                        break;
                    }

                    Bitmap bitmap = StImageUtil.imagePath2Bitmap(photoPath);
                    // If the image can't be decoded, the preview stays as it was, but recognition
                    // still runs on the path.
                    if (null != bitmap) {
                        ivIdCardFrontList.get(curPhotoRowIndex).setImageBitmap(bitmap, true);
                    }
                    idOcr(curPhotoRowIndex, photoPath, etCustomerNameList.get(curPhotoRowIndex), etCustomerNumList.get(curPhotoRowIndex));
                }
                break;
            }
            case REQUEST_CODE_TAKE_PHOTO_ID_CARD_BACK: {
                if (data != null) {
                    String photoPath = data.getStringExtra("photoPath");
                    if (TextUtils.isEmpty(photoPath)) {
                        showTipDialog("出了点小问题，请再拍一次", null);
                        break;
                    }

                    Bitmap bitmap = StImageUtil.imagePath2Bitmap(photoPath);
                    if (null != bitmap) {
                        ivIdCardBackList.get(curPhotoRowIndex).setImageBitmap(bitmap, true);
                    }
                    // The path is stored even if decoding the preview failed;
                    // getPopOrderCreateInfoList checks only that it is non-empty.
                    idCardBackPathList.set(curPhotoRowIndex, photoPath);
                }
                break;
            }
        }
    }
}
