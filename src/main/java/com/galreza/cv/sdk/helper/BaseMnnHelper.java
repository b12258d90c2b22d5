package com.galreza.cv.sdk.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;

import com.galreza.cv.ICvInitListener;
import com.galreza.cv.entity.ModelType;
import com.galreza.cv.helper.AuthenticateHelper;
import com.galreza.cv.helper.GetModelInfoHelper;
import com.galreza.cv.sdk.MNNImageProcess;
import com.galreza.cv.sdk.MNNNetInstance;
import com.galravo.base.database.StStorageDir;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StHttpUtils;
import com.galravo.base.util.StMd5Util;
import com.galravo.base.util.StThreadPoolUtil;

import java.io.File;

/**
 * Base of the MNN detectors. No model is loaded before the licence server has authenticated the
 * app for the model: authenticate, then, when the local model file is missing or its MD5 differs
 * from the licensed one, ask for the model's address and download it, then create the session.
 * Any refusal or failure leaves the helper unready: identify answers false and the init listener
 * is never called.
 * <p>
 * Build helpers on a thread with a Looper; the licence callbacks and the init listener run there.
 * Loading is asynchronous, so subclasses may still change netConfig after super().
 */
public abstract class BaseMnnHelper {
    private static final String MODEL_DIR = "model";

    protected MNNNetInstance.Config netConfig = new MNNNetInstance.Config();
    protected MNNNetInstance.Session session;
    protected MNNNetInstance.Session.Tensor inputTensor;
    protected String boxOutputName = "detection_boxes";
    protected String labelOutputName = "detection_classes";
    protected String scoreOutputName = "detection_scores";

    private final Context mContext;
    private final ModelType modelType;
    private final String modelVersion;
    private final ICvInitListener initListener;
    private final Handler handler = new Handler();
    private MNNNetInstance netInstance;
    private volatile boolean ready;
    private volatile boolean closed;

    protected BaseMnnHelper(Context context, ModelType modelType, String modelVersion, ICvInitListener initListener) {
        this.mContext = context;
        this.modelType = modelType;
        this.modelVersion = modelVersion;
        this.initListener = initListener;
        AuthenticateHelper.config(context).addListener(new AuthenticateHelper.IAuthenticateListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String serverSecurityCode, String aiModelMd5) {
                StThreadPoolUtil.getInstance().execute(() -> checkLocalModel(serverSecurityCode, aiModelMd5));
            }

            @Override
            public void onFailure(long code, String msg) {
                CLog.e(modelType + " 授权认证失败: " + code + " " + msg);
            }
        }).authenticate(modelType, modelVersion);
    }

    /**
     * Pool thread: loads the local model when it is the licensed one, otherwise asks for it.
     */
    private void checkLocalModel(String accessToken, String aiModelMd5) {
        File modelFile = getModelFile();
        if (modelFile == null) {
            CLog.e(modelType + " 模型文件无法创建");
        } else if (aiModelMd5 != null && aiModelMd5.equalsIgnoreCase(StMd5Util.getFileMd5(modelFile))) {
            loadModel(modelFile);
        } else {
            handler.post(() -> requestModel(accessToken, modelFile));
        }
    }

    private void requestModel(String accessToken, File modelFile) {
        if (closed) {
            return;
        }
        GetModelInfoHelper.config(mContext).addListener(new GetModelInfoHelper.IGetModelInfoListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String url, String aiModeMd) {
                StThreadPoolUtil.getInstance().execute(() -> downloadModel(url, aiModeMd, modelFile));
            }

            @Override
            public void onFailure(long code, String msg) {
                CLog.e(modelType + " 模型信息获取失败: " + code + " " + msg);
            }
        }).getModelInfo(accessToken, modelType, modelVersion);
    }

    /**
     * Pool thread: a download whose MD5 differs from the licensed one is deleted and not loaded.
     */
    private void downloadModel(String url, String aiModelMd5, File modelFile) {
        if (!new StHttpUtils(mContext).downloadFile(modelFile, url, null)) {
            CLog.e(modelType + " 模型下载失败");
        } else if (aiModelMd5 == null || !aiModelMd5.equalsIgnoreCase(StMd5Util.getFileMd5(modelFile))) {
            CLog.e(modelType + " 模型校验失败");
            modelFile.delete();
        } else {
            loadModel(modelFile);
        }
    }

    private synchronized void loadModel(File modelFile) {
        if (closed) {
            return;
        }
        netInstance = MNNNetInstance.createFromFile(modelFile.getAbsolutePath());
        if (netInstance == null) {
            CLog.e(modelType + " 模型加载失败");
            return;
        }
        session = netInstance.createSession(netConfig);
        inputTensor = session.getInput(null);
        reshapeInput();
        ready = true;
        handler.post(() -> {
            if (ready && initListener != null) {
                initListener.onInitSuccess();
            }
        });
    }

    private File getModelFile() {
        File dir = StStorageDir.getDir(MODEL_DIR);
        return dir == null ? null : new File(dir, modelType + "_" + modelVersion + ".mnn");
    }

    /**
     * Called once the session and its input exist; subclasses fix the input shape here.
     */
    protected void reshapeInput() {
    }

    /**
     * Subclasses call this after session.reshape(), which may reallocate the input tensor.
     */
    protected void afterReshape() {
        inputTensor = session.getInput(null);
    }

    /**
     * Subclasses run their model only when this answers true.
     *
     * @return whether the model is loaded and the bitmap is not null
     */
    public boolean identify(Bitmap bitmap) {
        return ready && bitmap != null;
    }

    /**
     * Feeds the bitmap, scaled to size x size with pixels mapped to about -1..1, to the session and
     * runs it. Call only after identify answered true.
     */
    protected void runSession(Bitmap bitmap, int size) {
        MNNImageProcess.Config config = new MNNImageProcess.Config();
        config.mean = new float[]{127.5f, 127.5f, 127.5f};
        config.normal = new float[]{0.007843138f, 0.007843138f, 0.007843138f};
        config.source = MNNImageProcess.Format.RGBA;
        config.dest = MNNImageProcess.Format.RGB;
        Matrix matrix = new Matrix();
        matrix.postScale(1.0f * size / bitmap.getWidth(), 1.0f * size / bitmap.getHeight());
        matrix.invert(matrix);
        MNNImageProcess.convertBitmap(bitmap, inputTensor, config, matrix);
        session.run();
    }

    /**
     * Releases the model; a licence answer or download still under way loads nothing afterwards.
     */
    public synchronized void close() {
        closed = true;
        ready = false;
        if (session != null) {
            session.release();
            session = null;
        }
        if (netInstance != null) {
            netInstance.release();
            netInstance = null;
        }
    }
}
