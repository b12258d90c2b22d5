/*
 * Takes a photo and saves it to a file path given by the caller, read from the "photoPath" extra
 * of the launching intent. A capture becomes a bitmap, passes through the overridable cropBitmap
 * hook, and is written to that path on a pool thread. CameraHandler carries success back to the
 * main thread, which swaps the preview layout for a review layout with confirm and cancel. Picking
 * from the gallery hands the chosen file to the subclass's startPhotoClip. Confirming, or an OK
 * clip result, returns the path as the activity result, and the preview starts only after the
 * camera permission check passes on each resume.
 */
package com.galravo.common.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Flash;
import com.galravo.app.activity.BaseActivity;
import com.galravo.base.activity.StBaseActivity;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StFileUtil;
import com.galravo.base.util.StImageUtil;
import com.galravo.base.util.StThreadPoolUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.common.util.StCameraViewManager;
import com.galravo.zxbc.R;

import java.lang.ref.WeakReference;

/**
 * <pre>
 *     desc   : 对应 xml 文件: st_activity_camera
 * </pre>
 */
public abstract class StCameraActivity extends BaseActivity {

    /**
     * Toast text used when the picture cannot be turned into a bitmap or written to photoPath.
     */
    private static final String ERROR_MSG_TAKE_PHOTO = "拍照失败，请重试...";
    /**
     * Activity request codes.
     */
    private static final int PHOTO_CHOOSE = 17;
    /**
     * Passed to startPhotoClip, so onActivityResult only finishes with the path when the clip
     * screen is started with this code and returns RESULT_OK.
     */
    private static final int PHOTO_CLIP = 18;

    protected CameraView cameraView;
    private final StCameraViewManager mCameraViewManager = new StCameraViewManager();
    protected ImageView switchCameraButton;
    protected View constraintBoxView;
    protected TextView tipText;
    /**
     * Target file read in initData; it is both the save destination and the value returned on
     * confirm or after clipping, and an empty value makes every capture end with the error toast.
     */
    private String photoPath;
    /**
     * Built in onCreate on the main thread, so a save finishing on a pool thread hands its UI work
     * back to the main thread through it.
     */
    private CameraHandler mCameraHandler;
    /**
     * One listener is attached to every button in bindListeners and chooses the action by view id.
     */
    private final View.OnClickListener mOnNonDoubleClickListener = new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.iv_photo) {
                // The picked image comes back to onActivityResult under PHOTO_CHOOSE.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PHOTO_CHOOSE);
            } else if (viewId == R.id.iv_camera) {
                mCameraViewManager.takePicture();
            } else if (viewId == R.id.iv_flash) {
                if (cameraView != null) {
                    // Cycles the index 0 AUTO, 1 OFF, 2 ON, then back to 0, and the same index
                    // picks the icon and the mode so the two stay in step.
                    mCurrentFlash = (mCurrentFlash + 1) % FLASH_OPTIONS.length;
                    flashButton.setImageResource(FLASH_ICONS[mCurrentFlash]);
                    mCameraViewManager.setFlash(FLASH_OPTIONS[mCurrentFlash]);
                }
            } else if (viewId == R.id.iv_back) {
                finish();
            } else if (viewId == R.id.iv_switchCamera) {
                mCameraViewManager.toggleFacing();
            } else if (viewId == R.id.iv_confirm) {
                // The file at photoPath was already written before the review layout appeared, so
                // the caller receives a saved image.
                setResult(RESULT_OK, new Intent().putExtra("photoPath", photoPath));
                finish();
            } else if (viewId == R.id.iv_cancel) {
                // Cancel goes back to the preview layout and restarts the camera that
                // showChoosePhoto paused.
                switch2PhotoPrepareState();
                mCameraViewManager.onResume();
            }
        }
    };
    private static final Flash[] FLASH_OPTIONS = {Flash.AUTO, Flash.OFF, Flash.ON};
    /**
     * Parallel to FLASH_OPTIONS, so both arrays must keep the same length and order.
     */
    private static final int[] FLASH_ICONS = {R.drawable.st_ic_flash_auto, R.drawable.st_ic_flash_off, R.drawable.st_ic_flash_on};
    /**
     * Starts at 0, which is AUTO, and bindViews shows the matching icon.
     */
    private int mCurrentFlash;
    protected ImageView backButton;
    protected ImageView captureButton;
    protected ImageView photoButton;
    protected ImageView flashButton;
    protected ImageView choosePhotoView;
    protected ImageView confirmButton;
    protected ImageView cancelButton;

    /**
     * Runs on a pool thread, so on success it only posts SHOW_CHOOSE_PHOTO and leaves the view
     * changes to the main thread.
     */
    private void saveBitmapToFile(Bitmap bitmap) {
        if (StFileUtil.getInstance().saveBitmap2File(bitmap, photoPath)) {
            mCameraHandler.obtainMessage(CameraHandler.SHOW_CHOOSE_PHOTO).sendToTarget();
        } else {
            showToast(ERROR_MSG_TAKE_PHOTO);
        }
    }

    private void checkEffectivePermission() {
        // Runs on every onResume; the preview starts only when the permission is granted, and a
        // denial closes the screen.
        checkPermissions(new String[]{Manifest.permission.CAMERA}, new StBaseActivity.IPermissionRequestListener() {
            @Override
            public void onPermissionsGranted() {
                // 权限通过
                mCameraViewManager.onResume();
            }

            @Override
            public void onPermissionsDenied(String[] deniedPermissions) {
                // 权限未通过
                StToastUtil.showShort(StCameraActivity.this, "请前往打开相机权限");
                finish();
            }
        });
    }

    private void initCameraViewManager() {
        mCameraViewManager.initPictureMode(cameraView, new CameraListener() {
            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                // Converts the capture at its full size, so any cropping is done only in
                // cropBitmap.
                result.toBitmap(result.getSize().getWidth(), result.getSize().getHeight(), bitmap -> {
                    // A missing bitmap or an empty target path ends with the toast and nothing is
                    // saved.
                    if (bitmap == null || TextUtils.isEmpty(photoPath)) {
                        StToastUtil.showShort(StCameraActivity.this, ERROR_MSG_TAKE_PHOTO);
                        return;
                    }
                    bitmap = cropBitmap(bitmap);
                    saveBitmapAsync(bitmap);
                });
            }
        });
    }

    private void initData() {
        photoPath = getIntent().getStringExtra("photoPath");
    }

    /**
     * Resolves a gallery content URI to a file path through the DATA column. It returns null when
     * the query fails or gives no cursor, and an empty cursor also gives null because getString
     * then throws and the exception is caught.
     */
    private String uri2PicFilePath(Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(uri, proj, null, null, null)) {
            if (cursor != null) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(proj[0]);
                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reached only through CameraHandler after a successful save; if decoding the saved file
     * fails, the image view keeps its earlier content.
     */
    private void showChoosePhoto() {
        switch2PhotoTakenState();
        mCameraViewManager.onPause();
        Bitmap bitmap = StImageUtil.imagePath2Bitmap(photoPath);
        if (bitmap != null) {
            choosePhotoView.setImageBitmap(bitmap);
        }
    }

    /**
     * Mirror of switch2PhotoPrepareState, so both methods must list the same views.
     */
    private void switch2PhotoTakenState() {
        cameraView.setVisibility(View.GONE);
        switchCameraButton.setVisibility(View.GONE);
        tipText.setVisibility(View.GONE);
        constraintBoxView.setVisibility(View.GONE);
        captureButton.setVisibility(View.GONE);
        photoButton.setVisibility(View.GONE);
        flashButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        choosePhotoView.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Protected so subclasses can save a bitmap they obtained without pressing the shutter.
     */
    protected void saveBitmapAsync(Bitmap bitmap) {
        StThreadPoolUtil.getInstance().execute(() -> saveBitmapToFile(bitmap));
    }

    /**
     * Default keeps the whole picture; subclasses override it to cut out the card area.
     */
    protected Bitmap cropBitmap(Bitmap bitmap) {
        return bitmap;
    }

    /******↓↓↓↓↓↓↓↓↓↓--重写父类方法--↓↓↓↓↓↓↓↓↓↓******/
    @Override
    protected int getLayoutId() {
        return R.layout.st_activity_camera;
    }

    @Override
    protected void bindListeners() {
        // choosePhotoView gets no listener; it only displays the saved image.
        backButton.setOnClickListener(mOnNonDoubleClickListener);
        switchCameraButton.setOnClickListener(mOnNonDoubleClickListener);
        photoButton.setOnClickListener(mOnNonDoubleClickListener);
        captureButton.setOnClickListener(mOnNonDoubleClickListener);
        flashButton.setOnClickListener(mOnNonDoubleClickListener);
        confirmButton.setOnClickListener(mOnNonDoubleClickListener);
        cancelButton.setOnClickListener(mOnNonDoubleClickListener);
    }

    /**
     * switch2PhotoPrepareState uses these views right after super.onCreate returns, so they must
     * be bound by then.
     */
    @Override
    protected void bindViews() {
        cameraView = findViewById(R.id.cameraView);
        switchCameraButton = findViewById(R.id.iv_switchCamera);
        constraintBoxView = findViewById(R.id.constraintBox);
        tipText = findViewById(R.id.tv_cameraTip);
        backButton = findViewById(R.id.iv_back);
        photoButton = findViewById(R.id.iv_photo);
        captureButton = findViewById(R.id.iv_camera);
        flashButton = findViewById(R.id.iv_flash);
        choosePhotoView = findViewById(R.id.iv_choose_photo);
        confirmButton = findViewById(R.id.iv_confirm);
        cancelButton = findViewById(R.id.iv_cancel);

        // 初始化
        flashButton.setImageResource(FLASH_ICONS[mCurrentFlash]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PHOTO_CHOOSE:
                if (Activity.RESULT_OK == resultCode) {
                    // The gallery file is the source and photoPath the destination; the clip
                    // outcome returns under PHOTO_CLIP.
                    startPhotoClip(uri2PicFilePath(data.getData()), photoPath, PHOTO_CLIP);
                }
                break;
            case PHOTO_CLIP:
                if (Activity.RESULT_OK == resultCode) {
                    setResult(RESULT_OK, new Intent().putExtra("photoPath", photoPath));
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path must be read before any capture callback, and the handler must exist before
        // saveBitmapToFile can post to it.
        initData();
        mCameraHandler = new CameraHandler(this);
        switch2PhotoPrepareState();
        initCameraViewManager();
    }

    /**
     * Subclasses start the clip step here; onActivityResult treats an OK result for requestCode as
     * the clipped image now being at photoPath.
     */
    protected abstract void startPhotoClip(String path, String photoPath, int requestCode);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCameraViewManager.onDestroy();
        // Drops any pending SHOW_CHOOSE_PHOTO so showChoosePhoto never runs against a destroyed
        // screen.
        mCameraHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses the camera here; onResume restarts it through the permission check.
        mCameraViewManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkEffectivePermission();
    }

    /**
     * 拍照前，预览状态的布局
     */
    protected void switch2PhotoPrepareState() {
        // Shows the preview controls and hides the review controls; subclasses override this to
        // adjust the tip and hide the switch button.
        cameraView.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);
        tipText.setVisibility(View.VISIBLE);
        constraintBoxView.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.VISIBLE);
        photoButton.setVisibility(View.VISIBLE);
        flashButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        choosePhotoView.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Static and holding only a weak reference, so a queued message does not keep the activity
     * alive. A message arriving after the activity is collected is ignored.
     */
    private static final class CameraHandler extends Handler {
        private static final int SHOW_CHOOSE_PHOTO = 1;
        private final WeakReference<StCameraActivity> reference;

        private CameraHandler(StCameraActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            StCameraActivity activity = reference.get();
            if (activity == null) {
                return;
            }
            if (msg.what == SHOW_CHOOSE_PHOTO) {
                activity.showChoosePhoto();
            }
        }
    }
}
