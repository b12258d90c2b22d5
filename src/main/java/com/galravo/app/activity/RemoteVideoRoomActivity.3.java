package com.galravo.app.activity;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.galreza.asr.AsrHelper;
import com.galreza.asr.IAsrLoadListener;
import com.galreza.cv.R;
import com.galreza.cv.classifier.ClassifierBox;
import com.galravo.app.mnn.ClassifierResult;
import com.galravo.app.mnn.IClassifierListener;
import com.galravo.app.mnn.IRemoteClassifierListener;
import com.galravo.app.mnn.MnnHelperManager;
import com.galravo.app.mnn.RemoteMnnClassifierHelper;
import com.galravo.app.utils.RecordViewControl;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.database.StAiResourceFileManager;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StBase64Util;
import com.galravo.base.util.StMd5Util;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.rtc2.entity.RemoteRoomInfo;
import com.galravo.rtc2.entity.RoleInfo;
import com.galravo.rtc2.helper.RemoteVideoRoomManager;
import com.galravo.rtc2.utils.MsgFactory;
import com.galravo.sdk.business.entity.FaceHash;
import com.galravo.sdk.business.entity.LittlePhase;
import com.galravo.sdk.business.helper.EnterRoomSuccessHelper;
import com.galravo.sdk.business.helper.EnvironmentHelper;
import com.galravo.sdk.business.helper.GetFaceAuthHashHelper;
import com.galravo.sdk.business.helper.RemoteGetSignHelper;
import com.galravo.sdk.business.helper.ResourceZipFileDownloadHelper;
import com.galravo.sdk.business.helper.SignReShowHelper;
import com.galravo.sdk.business.helper.TextToSpeechHelper;
import com.galravo.sdk.business.listener.IEnterRoomSuccessListener;
import com.galravo.sdk.business.listener.IGetFaceAuthHashListener;
import com.galravo.sdk.business.listener.IGetSignReShowListener;
import com.galravo.sdk.business.listener.IRemoteGetSignListener;
import com.galravo.sdk.business.listener.IResourceZipFileDownloadListener;
import com.galravo.sdk.business.listener.ITextToSpeechListener;
import com.galravo.sdk.business.result.RemoteGetSignConfirmResult;
import com.galravo.sdk.util.AiOrderFileManager;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * 视频远程对讲业务房间界面
 *
 *
 */
public class RemoteVideoRoomActivity extends BaseActivity {

  private ConstraintLayout clAskLittlePhase;

  private ConstraintLayout clStateLittlePhase;

  private ConstraintLayout clFileShowLittlePhase;

  private ConstraintLayout clCardShowLittlePhase;

  private ConstraintLayout clCommonLittlePhase;

  private ConstraintLayout clFacePairLittlePhase;

  private ConstraintLayout clImageShowLittlePhase;
  private ImageView ivImageShowLittlePhaseImage;

  private ImageView ivSign;
  private TextView tvDoubleFaceDetectionResult;
  private TextView tvFileShowRecognitionBox;
  TextView tvClassifyHintAndResult;
  private TextView tvTimeCost;

  private RecordViewControl viewControl;

  private RemoteRoomInfo remoteRoomInfo;

  private RemoteVideoRoomManager mRemoteVideoRoomManager;
  private MnnHelperManager mMnnHelperManager;
  private RemoteMnnClassifierHelper mRemoteMnnClassifierHelper;

  private int situation;
  private long videoIndex;
  private long orderRecordId;
  private int ttsSpeed;

  /**
   * Starts true so that the first frame is not blocked.
   */
  private boolean classifyCompleted = true;

  LittlePhase curLittlePhase;

  /**
   * 当前大阶段信息
   */
  int curBigPhaseStep = -1;
  /**
   * 当前小阶段信息
   */
  int curLittlePhaseStep = -1;
  /**
   * 验证人脸的唯一标识
   */
  private int uniqueIdentifier = 0;
  /**
   * 房间中的所有用户信息，key为用户id
   */
  private final Map<String, RoleInfo> roleMap = new HashMap<>();
  /**
   * 当前视频录制的时间
   */
  private int curVideoRecordingTime;
  /**
   * 唯一操作标识符
   */
  long msgUniqueIdentifier;
  /**
   *
   * 双人脸验证的时候用到的参数集合,key为用户角色
   */
  private final Map<Integer, FaceHash> roleFaceHashMap;
  /**
   * 双人脸验证的时候用到的唯一标识符
   */
  private String envId;

  /**
   * 获取合同签署确认文件并展示
   */
  private void downloadCaPicture() {
    showLoadingDialog(getString(R.string.msg_loading_sign_confirm));
    SignReShowHelper.config(this).addListener(new IGetSignReShowListener() {
      @Override
      public void onStart() {
        showLoadingDialog("合同文件合成中，请稍后...");
      }

      @Override
      public void onFailure(long errorCode, String msg) {
        closeLoadingDialog();
        showRetryDialogWithButton("合同文件合成失败，请点击重试", "重试", new OnNonDoubleClickListener() {
          @Override
          public void onNonDoubleClick(View v) {
            // Retrying repeats the whole request with the current phase's parameters.
            downloadCaPicture();
          }
        });
      }

      @Override
      public void onSuccess(RemoteGetSignConfirmResult result) {
        closeLoadingDialog();
        if (result != null && result.getFilePath() != null && result.getRemoteFileInfo() != null) {
          // The start-phase message is sent only after the file is shown. A null path or missing
          // remote info counts as a failure.
          showCaFileInBoardContainer(result, isRoleInLocal(curLittlePhase.getUserRole()));
          String startPhaseMsg = MsgFactory.createMsgStartPhase(msgUniqueIdentifier,
              curBigPhaseStep + 1, curLittlePhaseStep + 1);
          addMsgQueue(startPhaseMsg);
        } else {
          showRetryDialogWithButton("合同文件合成失败，请点击重试", "重试", new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
              downloadCaPicture();
            }
          });
        }
      }

      @Override
      public void onLoginTimeout() {
      }
    }).getSignConfirm(curLittlePhase.getUserRole(),
        curLittlePhase.getRemoteCAInfo().getSignatureTarget(),
        curLittlePhase.getRemoteCAInfo().getSignatureType(), String.valueOf(orderRecordId),
        curLittlePhase.getIdCardNum(), curLittlePhase.getProductCode());
  }

  /**
   * 下载服务器合成的语音包
   *
   * @param mTaskId 语音合成任务id
   */
  final void downloadMp3Zip(final long mTaskId) {
    // The zip file and the directory are both keyed by orderRecordId. Retrying reuses the same
    // task id.
    final File mp3ZipFile = AiOrderFileManager.getInstance()
        .addMp3ZipFile(this, String.valueOf(orderRecordId));
    final File mp3Dir = AiOrderFileManager.getInstance()
        .addMp3Dir(this, String.valueOf(orderRecordId));
    TextToSpeechHelper.config(this).addListener(new ITextToSpeechListener() {
      @Override
      public void onStart() {
        showLoadingDialog(getString(R.string.msg_loading));
      }

      @Override
      public void onFailure(long errorCode, String msg) {
        closeLoadingDialog();
        showRetryDialog(msg, new OnNonDoubleClickListener() {
          @Override
          public void onNonDoubleClick(View v) {
            downloadMp3Zip(mTaskId);
          }
        });
      }

      @Override
      public void onSuccess() {
        closeLoadingDialog();
      }

      @Override
      public void onLoginTimeout() {
        closeLoadingDialog();
        handleLoginTimeout();
      }
    }).textToSpeech(orderRecordId, mTaskId, ttsSpeed, mp3ZipFile);
  }

  /**
   * 下载模型资源文件
   */
  private void downloadResourceZipFile() {
    File modelFile = StAiResourceFileManager.getInstance().queryModelFileInFileDir();
    File asrFile = StAiResourceFileManager.getInstance().queryAsrFileInFileDir();
    String aiFileMd5 =
        StSharedPreferenceUtil.getInstance(this).getString("aiFileMd5", "");
    String asrFileMd5 =
        StSharedPreferenceUtil.getInstance(RemoteVideoRoomActivity.this)
            .getString("asrFileMd5", "");
    // The download is skipped only when both the model and ASR files exist and both MD5s match the
    // stored values. Any mismatch discards the whole resource directory and downloads everything
    // again.
    if (modelFile != null && modelFile.exists() && TextUtils.equals(aiFileMd5,
        StMd5Util.getFileMd5(modelFile)) && asrFile != null && asrFile.exists()
        && TextUtils.equals(asrFileMd5, StMd5Util.getFileMd5(asrFile))) {
      initAsrService();
      return;
    }
    StAiResourceFileManager.getInstance().deleteResourceDir();

    final File resourceZipFile =
        StAiResourceFileManager.getInstance().addResourceZipFileInFileDir();
    // Retrying re-runs the full check, so a file that became valid in the meantime is not
    // downloaded again.
    if (resourceZipFile == null) {
      showRetryDialog("资源包文件创建失败", new OnNonDoubleClickListener() {
        @Override
        public void onNonDoubleClick(View v) {
          downloadResourceZipFile();
        }
      });
      return;
    }
    ResourceZipFileDownloadHelper.config(this).addListener(new IResourceZipFileDownloadListener() {
      @Override
      public void onStart() {
        showUploadOrDownloadDialog("资源包下载中...");
      }

      @Override
      public void onProgress(int progress) {
        updateUploadOrDownloadDialog(progress);
      }

      @Override
      public void onSuccess() {
        // The download dialog is left open here and not closed on success.
        unZipResourceFile(resourceZipFile.getAbsolutePath());
      }

      @Override
      public void onFailure(long errorCode, String msg) {
        closeUploadOrDownloadDialog();
        showRetryDialog(msg, new OnNonDoubleClickListener() {
          @Override
          public void onNonDoubleClick(View v) {
            downloadResourceZipFile();
          }
        });
      }
    }).downloadResourceZipFile(resourceZipFile.getAbsolutePath());
  }

  /**
   * 上报进入房间成功，成功后开始心跳计时
   */
  private void enterRoomSuccess() {
    EnterRoomSuccessHelper.config(this).addListener(new IEnterRoomSuccessListener() {
      @Override
      public void onStart() {
      }

      @Override
      public void onSuccess() {
        // The heartbeat starts only after the report succeeds. A failed report is silent and
        // leaves the heartbeat stopped.
        startHeartBeatTimer();
      }

      @Override
      public void onFailure(long errorCode, String msg) {
      }

      @Override
      public void onLoginTimeout() {
      }
    }).enterRoomSuccess(remoteRoomInfo.getRciId());
  }

  final void initAsrService() {
    mAsrHelper = AsrHelper.config(this,
        StAiResourceFileManager.getInstance().queryAsrFileInFileDir())
        .addAsrLoadListener(new IAsrLoadListener() {
          @Override
          public void isAsrLoadStart() {
            showUploadOrDownloadDialog("语音模型加载中...");
          }

          @Override
          public void asrLoadingProgress(int percent) {
            updateUploadOrDownloadDialog(percent);
          }

          @Override
          public void isAsrLoadSuccess() {
            // The classifier is created before the order detail query starts.
            updateUploadOrDownloadDialog(100);
            initClassifier();
            queryAiOrderRecordDetail();
          }

          @Override
          public void isAsrLoadFailed() {
            closeUploadOrDownloadDialog();
            showRetryDialog("语音模型加载失败，请重试", new OnNonDoubleClickListener() {
              @Override
              public void onNonDoubleClick(View v) {
                // Retrying builds a new AsrHelper, replacing mAsrHelper.
                initAsrService();
              }
            });
          }
        });
  }

  private AsrHelper mAsrHelper;

  private void initClassifier() {
    mMnnHelperManager = new MnnHelperManager(this, false);
    initClassifierType();
    mMnnHelperManager.setClassifierListener(new IClassifierListener() {
      @Override
      public void onRecognizeTimeCost(long timeCost) {
        // Time cost is displayed only in offline mode.
        if (!EnvironmentHelper.isOnline()) {
          tvTimeCost.setText(timeCost + "ms");
        }
      }

      @Override
      public void onError() {
        // Resetting the flag after an error lets the next frame be classified.
        classifyCompleted = true;
      }

      @Override
      public void onResult(final ClassifierResult result) {
        parseClassifierResult(result);
      }
    });

    mRemoteMnnClassifierHelper = new RemoteMnnClassifierHelper(this);
    mRemoteMnnClassifierHelper.setClassifierListener(new IRemoteClassifierListener() {
      @Override
      public void onError() {

      }

      @Override
      public void onResult(final boolean isSameFrame) {
        tvDoubleFaceDetectionResult.setText(isSameFrame ? "同框中" : "未同框");
        tvDoubleFaceDetectionResult.setTextColor(
            getResources().getColor(isSameFrame ? com.galravo.zxbc.R.color.color12
                : com.galravo.zxbc.R.color.color10));
        tvDoubleFaceDetectionResult.setCompoundDrawablesWithIntrinsicBounds(
            isSameFrame ? com.galravo.zxbc.R.drawable.ic_faces_status_green
                : com.galravo.zxbc.R.drawable.ic_faces_status_red, 0, 0,
            0);

        // The result is stored against the recording time current when it arrives.
        saveDoubleFaceDetectionResult(curVideoRecordingTime, isSameFrame);
      }
    });
  }

  private void initClassifierType() {
    this.mMnnHelperManager.setClassifierType();
  }

  /**
   * 退出房间
   */
  private void exitRoom() {
    if (mRemoteVideoRoomManager != null) {
      mRemoteVideoRoomManager.exitRoom();
      // The exit code is 1 if video was being taken and 2 otherwise, read after exitRoom has been
      // called.
      quitRoomSuccess(mRemoteVideoRoomManager.isTakingVideo() ? 1 : 2);
    }
  }

  /**
   * 文件展示识别框警告状态
   */
  private void fileShowRecognitionBoxWhenRejected() {
    tvFileShowRecognitionBox
        .setBackgroundResource(com.galravo.zxbc.R.drawable.bg_ai_record_recognition_box_red);
  }

  /**
   * 文件展示识别框普通状态
   */
  private void fileShowRecognitionBoxWhenPassed() {
    tvFileShowRecognitionBox
        .setBackgroundResource(com.galravo.zxbc.R.drawable.bg_ai_record_recognition_box_green);
  }

  private int getAllBNums() {
    // This is 2 when situation is 4, otherwise 1.
    return situation == 4 ? 2 : 1;
  }

  /**
   * 以识别框为中心向外扩展裁剪原图，裁剪起点过于靠近边缘时返回null
   */
  private Bitmap getCroppedBitmap(Bitmap bitmap, Map<Integer, ClassifierBox> boxMap) {
    // boxMap must not be null; only a null bitmap is handled.
    if (bitmap == null) {
      return null;
    }
    for (ClassifierBox box : boxMap.values()) {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      float widthF = width;
      int boxLeft = (int) (box.getLeftX() * widthF);
      float heightF = height;
      int boxTop = (int) (box.getLeftY() * heightF);
      int boxWidth = (int) (widthF * box.getWidth());
      int boxHeight = (int) (heightF * box.getHeight());
      // Box coordinates are fractions of the bitmap size. The crop starts a quarter of the box
      // size up and left of the box and is 1.5 times as large. For example, with width 1000, leftX
      // 0.4 and box width 0.2, the box starts at 400 and is 200 wide, so x is 350, the crop is 300
      // wide, and x must fall between 125 and 875.
      int expandedLeft = boxLeft - boxWidth / 4;
      int expandedTop = boxTop - boxHeight / 4;
      int x = Math.max(expandedLeft, 0);
      int y = Math.max(expandedTop, 0);
      int cropWidth = boxWidth + boxWidth * 2 / 4;
      int cropHeight = boxHeight + boxHeight * 2 / 4;
      // Clamping keeps the crop within the bitmap, as Bitmap.createBitmap requires.
      if (x + cropWidth > width) {
        cropWidth = width - x;
      }
      if (y + cropHeight > height) {
        cropHeight = height - y;
      }
      CLog.e("原图宽：" + width + " 高：" + height);
      CLog.e("裁剪图宽：" + cropWidth + " 高：" + cropHeight + " x=" + x + " y=" + y);
      // A crop is returned only when its clamped start lies strictly inside the middle three
      // quarters of both axes, so a box whose expanded start was clamped to 0 is always rejected.
      // Returns the first box in the map's iteration order that passes, or null when none does or
      // the map is empty.
      if (x > width / 8 && x < width * 7 / 8 && y > height / 8 && y < height * 7 / 8) {
        return Bitmap.createBitmap(bitmap, x, y, cropWidth, cropHeight);
      }
    }
    return null;
  }

  private String getUserIdByRole(int role) {
    for (String userId : roleMap.keySet()) {
      // This is a substring match on the situation string, and HashMap iteration order is
      // unspecified, so the first user found wins.
      if (roleMap.get(userId).getSituation().contains(String.valueOf(role))) {
        return userId;
      }
    }

    // Falls back to the local user when no room member has the role.
    return mRemoteVideoRoomManager.getLocalUserId();
  }

  private void getFaceAuthHash() {
    int role = curLittlePhase.getUserRole();
    // For example, role 1 reads face1.png.
    String picName = String.format("face%d.png", role);
    File faceImage = AiOrderFileManager.getInstance()
        .addPicFileInAiPicDir(this, String.valueOf(orderRecordId), videoIndex, picName);
    if (faceImage == null) {
      StToastUtil.showShort(this, "未找到该角色对应的人脸数据");
      return;
    }

    // A cached hash per role avoids a second request. A local role advances by simulating the
    // next-step click, while a remote role is sent the signature parameters.
    if (roleFaceHashMap.containsKey(role)) {
      if (isRoleInLocal(role)) {
        simulateClickButtonOfNextStep(uniqueIdentifier);
      } else {
        // Phase steps are stored 0-based and sent 1-based.
        addMsgQueue(MsgFactory
            .createMsgSignatureParams(uniqueIdentifier, curBigPhaseStep + 1,
                curLittlePhaseStep + 1, role, envId, roleFaceHashMap.get(role).getFaceHash()));
      }
    } else {
      GetFaceAuthHashHelper.config(this).addListener(new IGetFaceAuthHashListener() {
        @Override
        public void onStart() {
          showLoadingDialog(getString(R.string.msg_loading));
        }

        @Override
        public void onFailure(long errorCode, final String msg) {
          closeLoadingDialog();
          StToastUtil.showShort(RemoteVideoRoomActivity.this, msg);
          // A failure restarts the face-pair step instead of offering a retry.
          restartFacePair();
        }

        @Override
        public void onSuccess(String envId, String faceHash) {
          // envId is kept in a field so that later sends from the cached branch can reuse it.
          RemoteVideoRoomActivity.this.envId = envId;
          roleFaceHashMap.put(role, new FaceHash().setEnvId(envId)
              .setFaceHash(faceHash));
          closeLoadingDialog();
          if (isRoleInLocal(role)) {
            simulateClickButtonOfNextStep(uniqueIdentifier);
          } else {
            addMsgQueue(MsgFactory
                .createMsgSignatureParams(uniqueIdentifier, curBigPhaseStep + 1,
                    curLittlePhaseStep + 1, role, RemoteVideoRoomActivity.this.envId, faceHash));
          }
        }

        @Override
        public void onLoginTimeout() {
          closeLoadingDialog();
          handleLoginTimeout();
        }
      })
          .getFaceAuthHash(role, StBase64Util.file2Base64(faceImage),
              String.valueOf(orderRecordId));
    }
  }

  /**
   * 获取签名图片并展示
   */
  private void getSignImageAndShow() {
    ivImageShowLittlePhaseImage.setImageDrawable(getResources()
        .getDrawable(com.galravo.zxbc.R.drawable.ic_iamge_show_default));
    RemoteGetSignHelper.config(this).addListener(new IRemoteGetSignListener() {
      @Override
      public void onStart() {
        showLoadingDialog(getResources().getString(R.string.msg_loading));
      }

      @Override
      public void onFailure(long errorCode, String msg) {
        closeLoadingDialog();
      }

      @Override
      public void onSuccess(String imageUrl) {
        closeLoadingDialog();
        Glide.with(RemoteVideoRoomActivity.this).load(imageUrl).into(ivImageShowLittlePhaseImage);
      }

      @Override
      public void onLoginTimeout() {
        closeLoadingDialog();
        handleLoginTimeout();
      }
    }).getSign(orderRecordId);
  }

  private void hideAllLittlePhaseView() {
    if (viewControl != null) {
      // The control is destroyed and cleared so that the next phase builds a fresh one.
      viewControl.destroy();
      viewControl = null;
    }
    clAskLittlePhase.setVisibility(View.GONE);
    clStateLittlePhase.setVisibility(View.GONE);
    clFileShowLittlePhase.setVisibility(View.GONE);
    // The card phase and classify hint use INVISIBLE rather than GONE, so they keep their layout
    // space.
    clCardShowLittlePhase.setVisibility(View.INVISIBLE);
    clCommonLittlePhase.setVisibility(View.GONE);
    tvClassifyHintAndResult.setVisibility(View.INVISIBLE);
    clFacePairLittlePhase.setVisibility(View.GONE);
    clImageShowLittlePhase.setVisibility(View.GONE);
    ivSign.setVisibility(View.GONE);
  }
}
