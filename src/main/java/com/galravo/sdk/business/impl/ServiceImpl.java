/*
 * Turns each call of the service interface into one HTTP request against a shared base address and
 * hands back the parsed reply. Most methods build a JSON body and post it through a new HttpUtils
 * made from the stored context, along with an API version string. They then pass the reply text
 * and a new result object to JsonParser.json2Result. The two signature lookups post through
 * StHttpUtils instead, and the upload and download methods use the helper's multipart and file
 * calls. The base address is a static field read on every call, so setUrl redirects all instances
 * at once. A JSONException while building a body is printed and becomes a null return, or false
 * for the speech download.
 */
package com.galravo.sdk.business.impl;

import android.content.Context;
import android.text.TextUtils;

import com.galravo.base.business.listener.IStProgressListener;
import com.galravo.base.util.StHttpUtils;
import com.galravo.base.util.StImageUtil;
import com.galravo.base.util.StMd5Util;
import com.galravo.sdk.business.entity.pop.PopOrderCreateInfo;
import com.galravo.sdk.business.result.AgentAliveResult;
import com.galravo.sdk.business.result.AiOrderCoverOrCancelCreateResult;
import com.galravo.sdk.business.result.AiOrderCreateResult;
import com.galravo.sdk.business.result.AiOrderListCountQueryResult;
import com.galravo.sdk.business.result.AiOrderListQueryResult;
import com.galravo.sdk.business.result.AiOrderRecordDetailQueryResult;
import com.galravo.sdk.business.result.AiOrderRejectedDetailQueryResult;
import com.galravo.sdk.business.result.AiOrderWait2RecordDetailQueryResult;
import com.galravo.sdk.business.result.EnterRoomSuccessResult;
import com.galravo.sdk.business.result.ErrorVideoReportResult;
import com.galravo.sdk.business.result.FaceAuthHashResult;
import com.galravo.sdk.business.result.FacePairResult;
import com.galravo.sdk.business.result.InitSign;
import com.galravo.sdk.business.result.InsuranceProductListQueryResult;
import com.galravo.sdk.business.result.LoginResult;
import com.galravo.sdk.business.result.LogoutResult;
import com.galravo.sdk.business.result.NotifySignSuccessResult;
import com.galravo.sdk.business.result.OssStsResult;
import com.galravo.sdk.business.result.PaperAiOrderCreateResult;
import com.galravo.sdk.business.result.PdfFileDeleteResult;
import com.galravo.sdk.business.result.PdfFileListQueryResult;
import com.galravo.sdk.business.result.PdfFileOssUrlQueryResult;
import com.galravo.sdk.business.result.PdfFileUploadResult;
import com.galravo.sdk.business.result.PopIdOcrResult;
import com.galravo.sdk.business.result.PopOrderCreateResult;
import com.galravo.sdk.business.result.PopOrderListQueryResult;
import com.galravo.sdk.business.result.PopOrderSubmitResult;
import com.galravo.sdk.business.result.ProfessionListResult;
import com.galravo.sdk.business.result.PwdRetrieveResult;
import com.galravo.sdk.business.result.QrCodeOrderInfoQueryResult;
import com.galravo.sdk.business.result.QuitRoomSuccessResult;
import com.galravo.sdk.business.result.RemoteFacePairResult;
import com.galravo.sdk.business.result.RemoteGetSignConfirmResult;
import com.galravo.sdk.business.result.RemoteGetSignResult;
import com.galravo.sdk.business.result.RoomInfoQueryResult;
import com.galravo.sdk.business.result.SaveSignDataResult;
import com.galravo.sdk.business.result.SelectSceneResult;
import com.galravo.sdk.business.result.SmsSendResult;
import com.galravo.sdk.business.result.SmsVerificationCodeSendResult;
import com.galravo.sdk.business.result.StartRecordResult;
import com.galravo.sdk.business.result.StopRecordResult;
import com.galravo.sdk.business.result.UsrActivateResult;
import com.galravo.sdk.business.result.VersionUpdateResult;
import com.galravo.sdk.business.result.VideoZipFileUploadResult;
import com.galravo.sdk.business.service.IService;
import com.galravo.sdk.net.HttpUtils;
import com.galravo.sdk.util.JsonParser;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求帮助类
 */

public class ServiceImpl implements IService {

    /**
     * Candidate base addresses. Every endpoint path below is joined to the base by plain string
     * concatenation with no separator, so any base used here or passed to setUrl has to end with a
     * slash.
     */
    public static final String URL_BETA = "https://beta-video.service.example/app/";
    public static final String URL_PRE_ONLINE = "https://pre-online-video.service.example/app/";
    public static final String URL_STAGING = "https://staging-video.service.example/app/";
    public static final String URL_ONLINE = "https://video.service.example/app/";
    public static final String URL_DEMONSTRATION = "https://insurance-video.service.example/app/";

    /**
     * Used only to construct a new HTTP helper for each request. No helper object is kept or
     * reused between calls.
     */
    private final Context mContext;

    /**
     * Static, so it is shared by every instance. It is set once when the class loads and read
     * again by each request method, so a later setUrl call changes where all following requests
     * go.
     */
    private static String URL_BASE = getReleaseBaseUrl();

    public ServiceImpl(final Context context) {
        mContext = context;
    }

    // The address can be pointed at another server with the system property
    // "galravo.server.url"; without it the online server is used.
    private static String getReleaseBaseUrl() {
        return System.getProperty("galravo.server.url", URL_ONLINE);
    }

    /**
     * Returns the address currently in force, including any change made earlier through setUrl.
     */
    public static String getUrl() {
        return URL_BASE;
    }

    /**
     * True when the current base equals the online constant by string equality, whether it got
     * there as the default, through the property or through setUrl. A base that differs only by a
     * missing trailing slash counts as not online.
     */
    public static boolean isOnline() {
        return URL_ONLINE.equals(URL_BASE);
    }

    // The base URL can no longer be changed once it points to the online server
    public static void setUrl(String url) {
        // Example: starting from the beta address, setUrl(URL_STAGING) moves to staging and
        // setUrl(URL_ONLINE) then moves to online. After that, every further call returns without
        // changing anything.
        if (!URL_ONLINE.equals(URL_BASE)) {
            URL_BASE = url;
        }
    }


    /**
     * Sends the four account fields for activation. Like the other request methods, it does not
     * return until the helper hands back the response text, which is then parsed into the result.
     */
    @Override
    public UsrActivateResult activateUsr(String userName, String phoneNum, String validateCode, String pwd) {
        JSONObject requestReqBody = new JSONObject();
        try {
            // The puts can be chained because JSONObject.put returns the same object it was called
            // on.
            requestReqBody.put("username", userName)
                    .put("phoneNum", phoneNum)
                    .put("validateCode", validateCode)
                    .put("password", pwd);
            // The third argument is the API version string given to the helper. Most calls here
            // pass v1.0.0, and a few pass v1.1.0.
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "account/activate",
                    requestReqBody.toString(),
                    "v1.0.0");
            // json2Result receives a fresh result instance, and its return value is cast back to
            // that same type.
            return (UsrActivateResult) JsonParser.json2Result(new UsrActivateResult(), responseStr);
        } catch (final JSONException e) {
            // Only JSONException is caught. Its trace is printed and null returned, so callers
            // have to treat a null result as a failed call; other exceptions propagate.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts the room session id, record id, room id and current role list to the agent alive
     * endpoint.
     */
    @Override
    public AgentAliveResult agentAlive(final int rciId, final long orderRecordId, List<Integer> currentRoles, final int roomId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("rciId", rciId);
            requestReqBody.put("orderRecordId", orderRecordId);
            // roomId is sent as a string here, while quitRoomSuccess sends its roomId as a number.
            // The server therefore receives two different JSON types for the same name.
            requestReqBody.put("roomId", String.valueOf(roomId));
            // The role list becomes a JSON array in list order; for example, roles 1 and 2 are
            // sent as [1,2].
            requestReqBody.put("currentRoles", new JSONArray(currentRoles));
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "remote/agent/alive",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (AgentAliveResult) JsonParser.json2Result(new AgentAliveResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The device type is fixed to ANDROID, so only the device id varies between calls.
     */
    @Override
    public VersionUpdateResult checkUpdate(final String deviceId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("deviceType", "ANDROID")
                    .put("deviceId", deviceId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "app/version/update",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (VersionUpdateResult) JsonParser.json2Result(new VersionUpdateResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * isCover is passed through unchanged as the cover field, and its value is not checked here.
     */
    @Override
    public AiOrderCoverOrCancelCreateResult coverOrCancelCreateAiOrder(long orderRecordId, int isCover) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("orderRecordId", orderRecordId);
            requestReqBody.put("cover", isCover);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "order/add/confirm",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (AiOrderCoverOrCancelCreateResult) JsonParser.json2Result(new AiOrderCoverOrCancelCreateResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The caller supplies the whole order body as JSON text. Malformed text throws JSONException
     * while parsing, so null is returned before any request is made. Valid text is serialized
     * again by toString before posting.
     */
    @Override
    public AiOrderCreateResult createAiOrder(String json) {
        try {
            JSONObject requestReqBody = new JSONObject(json);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "order/add",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (AiOrderCreateResult) JsonParser.json2Result(new AiOrderCreateResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts to the same order/add endpoint as createAiOrder, with the same handling. The only
     * difference is the result type the reply is parsed into.
     */
    @Override
    public PaperAiOrderCreateResult createPaperAiOrder(String json) {
        try {
            JSONObject requestReqBody = new JSONObject(json);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "order/add",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (PaperAiOrderCreateResult) JsonParser.json2Result(new PaperAiOrderCreateResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds one customerInfo entry per item, in list order, and posts all of them in a single
     * request. A null list throws NullPointerException at the loop, and an empty list posts an
     * empty array.
     */
    @Override
    public PopOrderCreateResult createPopOrder(List<PopOrderCreateInfo> infos) {
        try {
            JSONArray array = new JSONArray();
            JSONObject requestReqBody = new JSONObject();
            for (PopOrderCreateInfo info : infos) {
                JSONObject item = new JSONObject();
                // Each entry's ID card back photo is read from its file path and compressed to
                // Base64 on the calling thread before anything is sent. The time spent therefore
                // grows with the number of entries.
                String idCardBackPhotoBase64 = StImageUtil.compressImage2Base64(StImageUtil.imagePath2Bitmap(info.getIdCardBackPhotoFilePath()), false);
                item.put("recordId", info.getRecordId())
                        .put("name", info.getIdCardName())
                        .put("citizenId", info.getIdCardNum())
                        .put("position", info.getPosition())
                        .put("idCardBackImageBase64", idCardBackPhotoBase64);
                array.put(item);
            }
            // The array is attached once after the loop, so the body lists customers in the same
            // order as infos.
            requestReqBody.put("customerInfo", array);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "pop/order/add",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (PopOrderCreateResult) JsonParser.json2Result(new PopOrderCreateResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Identifies the file only by its oufId, the same key that queryPdfFileOssUrl sends.
     */
    @Override
    public PdfFileDeleteResult deletePdfFile(int oufId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("oufId", oufId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "order/delete/file",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (PdfFileDeleteResult) JsonParser.json2Result(new PdfFileDeleteResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This method and the two after it have the same body. Each passes the destination file and
     * address to the helper's downloadFile and returns its boolean. The address is used as given
     * and is not joined to the base.
     */
    @Override
    public boolean downloadApkFile(final File destFile, final String requestUrl, final IStProgressListener progressListener) {
        return new HttpUtils(mContext).downloadFile(destFile, requestUrl, progressListener);
    }

    /**
     * Identical to downloadApkFile; only the method name marks the kind of file.
     */
    @Override
    public boolean downloadPdfFile(final File destFile, final String requestUrl, final IStProgressListener progressListener) {
        return new HttpUtils(mContext).downloadFile(destFile, requestUrl, progressListener);
    }

    /**
     * Identical to the other two download methods, here used for resource files.
     */
    @Override
    public boolean downloadResourceFile(File file, String requestUrl, IStProgressListener progressListener) {
        return new HttpUtils(mContext).downloadFile(file, requestUrl, progressListener);
    }

    /**
     * Reports a successful room join, sending only the session id.
     */
    @Override
    public EnterRoomSuccessResult enterRoomSuccess(final int rciId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("rciId", rciId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "remote/agent/join-room/success",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (EnterRoomSuccessResult) JsonParser.json2Result(new EnterRoomSuccessResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Both images arrive already encoded as Base64 text, and no encoding happens here. The face
     * image goes under the key faceImageBase64, and the record id is sent as a number.
     */
    @Override
    public FacePairResult facePair(String idCardImageBase64, String faceImagePhotoBase64, long orderRecordId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("idCardImageBase64", idCardImageBase64)
                    .put("faceImageBase64", faceImagePhotoBase64)
                    .put("orderRecordId", orderRecordId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "order/face-pair",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (FacePairResult) JsonParser.json2Result(new FacePairResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * orderRecordId is a String here while several other methods take it as a long. The JSON value
     * type sent follows the parameter type.
     */
    @Override
    public FaceAuthHashResult getFaceAuthHash(int role, String photoPicture, String orderRecordId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("role", role);
            requestReqBody.put("photoPicture", photoPicture);
            requestReqBody.put("orderRecordId", orderRecordId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "getFaceAuthHash",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (FaceAuthHashResult) JsonParser.json2Result(new FaceAuthHashResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts an empty string as the body. No JSONObject is built, so no JSONException can arise and
     * the method has no catch; logout is the same.
     */
    @Override
    public ProfessionListResult getProfessionList() {
        String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(URL_BASE + "order/profession-list", "", "v1.0.0");
        return (ProfessionListResult) JsonParser.json2Result(new ProfessionListResult(), responseStr);
    }

    /**
     * Posts through StHttpUtils from the base package instead of HttpUtils, as getSignConfirm
     * does. Any difference in request handling comes from that helper.
     */
    @Override
    public RemoteGetSignResult getSign(String orderRecordId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("orderRecordId", orderRecordId);
            String responseStr = new StHttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "remote/signature/image",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (RemoteGetSignResult) JsonParser.json2Result(new RemoteGetSignResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike most methods, the JSONObject is created inside the try. All six fields are sent as
     * given, and none are checked.
     */
    @Override
    public RemoteGetSignConfirmResult getSignConfirm(int role, int remoteSignatureObject, int remoteSignatureType, String orderRecordId, String idCard, String productCode) {
        try {
            JSONObject requestReqBody = new JSONObject();
            requestReqBody.put("role", role)
                    .put("remoteSignatureObject", remoteSignatureObject)
                    .put("remoteSignatureType", remoteSignatureType)
                    .put("orderRecordId", orderRecordId)
                    .put("idCard", idCard)
                    .put("productCode", productCode);
            String responseStr = new StHttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "order/signatureConfirm/getPictureUrl",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (RemoteGetSignConfirmResult) JsonParser.json2Result(new RemoteGetSignConfirmResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public PopIdOcrResult idOcr(final String idCardImageBase64) {
        JSONObject requestReqBody = new JSONObject();
        try {
            // A null or empty image is replaced with an empty string. The key is therefore always
            // present in the body, and the request is still sent.
            requestReqBody.put("idCardImageBase64", TextUtils.isEmpty(idCardImageBase64) ? "" : idCardImageBase64);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "pop/idcard/front/ocr",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (PopIdOcrResult) JsonParser.json2Result(new PopIdOcrResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends only the record id to the endpoint that returns the signature and risk prompt data.
     */
    @Override
    public InitSign initSign(String orderRecordId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("orderRecordId", orderRecordId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "getSignatureAndRiskPromt",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (InitSign) JsonParser.json2Result(new InitSign(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Username, password and device number are placed in the body exactly as passed; nothing in
     * this method transforms them.
     */
    @Override
    public LoginResult login(final String userName, final String password, final String deviceNum) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("username", userName)
                    .put("password", password)
                    .put("deviceNum", deviceNum);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "login",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (LoginResult) JsonParser.json2Result(new LoginResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends an empty body, so this method adds no field to the request.
     */
    @Override
    public LogoutResult logout() {
        String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(URL_BASE + "logout", "", "v1.0.0");
        return (LogoutResult) JsonParser.json2Result(new LogoutResult(), responseStr);
    }

    /**
     * Pairs the record id with envId, the same envId field that saveSignData sends.
     */
    @Override
    public NotifySignSuccessResult notifySignSuccess(String orderRecordId, String envId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("orderRecordId", orderRecordId);
            requestReqBody.put("envId", envId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "policyholderSignatureSuccess",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (NotifySignSuccessResult) JsonParser.json2Result(new NotifySignSuccessResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Page size is fixed at 10 in the body, so pageIndex selects which block of ten the server
     * returns. A null keyword is sent as an empty name and a null id array as an empty list, so
     * both keys are always present.
     */
    @Override
    public AiOrderListQueryResult queryAiOrderList(final int type, final int pageIndex, final String keyword, final long[] wait2UploadOrderIds) {
        JSONObject requestReqBody = new JSONObject();
        JSONArray orderList = new JSONArray();
        try {
            if (wait2UploadOrderIds != null) {
                // Ids keep their array order, and duplicates are sent as they are.
                for (long orderId : wait2UploadOrderIds) {
                    orderList.put(orderId);
                }
            }
            requestReqBody.put("name", TextUtils.isEmpty(keyword) ? "" : keyword)
                    .put("page", pageIndex)
                    .put("listType", type)
                    .put("perPage", 10)
                    .put("wait2UploadOrderList", orderList);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "order/list",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (AiOrderListQueryResult) JsonParser.json2Result(new AiOrderListQueryResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds wait2UploadOrderList the same way as queryAiOrderList, so both calls send the same
     * ids when given the same array.
     */
    @Override
    public AiOrderListCountQueryResult queryAiOrderListCount(final long[] wait2UploadOrderIds) {
        JSONObject requestReqBody = new JSONObject();
        JSONArray orderList = new JSONArray();
        try {
            if (wait2UploadOrderIds != null) {
                for (long orderId : wait2UploadOrderIds) {
                    orderList.put(orderId);
                }
            }
            requestReqBody.put("wait2UploadOrderList", orderList);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "order/list/count",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (AiOrderListCountQueryResult) JsonParser.json2Result(new AiOrderListCountQueryResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Example: local true with record 42 and begin time 1000 posts only those two values to the v3
     * content path. local false with source 3 also adds source 3 and goes to the all path. source
     * is ignored for local queries.
     */
    @Override
    public AiOrderRecordDetailQueryResult queryAiOrderRecordDetail(final long orderRecordId, final long beginRecordingTime, final boolean local, int source) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("orderRecordId", orderRecordId)
                    .put("recordingBeginTime", beginRecordingTime);
            // The "remote" and "source" fields are sent only for a remote query, and inside this
            // branch the expression always yields 1. A local query carries just the record id and
            // begin time.
            if (!local) {
                requestReqBody.put("remote", local ? 0 : 1).put("source", source);
            }
            // The endpoint depends on the same flag: local queries go to
            // "order/phase/content/v3", remote ones to "order/phase/fileAndContent/all".
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + (local ? "order/phase/content/v3" : "order/phase/fileAndContent/all"),
                    requestReqBody.toString(),
                    "v1.0.0");
            return (AiOrderRecordDetailQueryResult) JsonParser.json2Result(new AiOrderRecordDetailQueryResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks for rejection details of one record, sending only its id.
     */
    @Override
    public AiOrderRejectedDetailQueryResult queryAiOrderRejectedDetail(final long orderRecordId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("orderRecordId", orderRecordId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "quality/audit/rejected/detail",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (AiOrderRejectedDetailQueryResult) JsonParser.json2Result(new AiOrderRejectedDetailQueryResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts only the record id to order/detail.
     */
    @Override
    public AiOrderWait2RecordDetailQueryResult queryAiOrderWait2RecordDetail(final long orderRecordId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("orderRecordId", orderRecordId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "order/detail",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (AiOrderWait2RecordDetailQueryResult) JsonParser.json2Result(new AiOrderWait2RecordDetailQueryResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Page size goes under the lowercase key perpage, unlike the perPage key used by the order and
     * pop lists. insuranceType is sent as insureType and wholeRisk as riskType. This call passes
     * version v1.1.0.
     */
    @Override
    public InsuranceProductListQueryResult queryInsuranceProductList(final int perPage, final int pageIndex, final int productType,
                                                                     final int insuranceType, final int wholeRisk) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("perpage", perPage);
            requestReqBody.put("page", pageIndex);
            requestReqBody.put("productType", productType);
            requestReqBody.put("insureType", insuranceType);
            requestReqBody.put("riskType", wholeRisk);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "product/hand/list/v2",
                    requestReqBody.toString(),
                    "v1.1.0");
            return (InsuranceProductListQueryResult) JsonParser.json2Result(new InsuranceProductListQueryResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * count is sent as videoUrlNums, with version v1.1.0.
     */
    @Override
    public OssStsResult queryOssSts(final int count) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("videoUrlNums", count);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "auth/sts",
                    requestReqBody.toString(),
                    "v1.1.0");
            return (OssStsResult) JsonParser.json2Result(new OssStsResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists the files for one record, sending only its id.
     */
    @Override
    public PdfFileListQueryResult queryPdfFileList(final long orderRecordId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("orderRecordId", orderRecordId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "order/agent/file/list",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (PdfFileListQueryResult) JsonParser.json2Result(new PdfFileListQueryResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The parameter is sent under the key oufId, the same key that deletePdfFile uses.
     */
    @Override
    public PdfFileOssUrlQueryResult queryPdfFileOssUrl(final int oufOriginId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("oufId", oufOriginId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "order/download/file",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (PdfFileOssUrlQueryResult) JsonParser.json2Result(new PdfFileOssUrlQueryResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike queryAiOrderList, the page size comes from the caller. A null id array is sent as an
     * empty popRecordIds list.
     */
    @Override
    public PopOrderListQueryResult queryPopOrderList(final int perPage, final int pageIndex, final long[] popRecordIds) {
        JSONObject requestReqBody = new JSONObject();
        JSONArray orderList = new JSONArray();
        try {
            if (popRecordIds != null) {
                for (long orderId : popRecordIds) {
                    orderList.put(orderId);
                }
            }
            requestReqBody.put("perPage", perPage)
                    .put("page", pageIndex)
                    .put("popRecordIds", orderList);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "pop/order/list",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (PopOrderListQueryResult) JsonParser.json2Result(new PopOrderListQueryResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public QrCodeOrderInfoQueryResult queryQrCodeOrderInfo(final String qrCode) {
        // The code text is posted as the raw body rather than wrapped in a JSON object, so the
        // server receives it exactly as passed. Nothing is parsed here, and there is no catch.
        String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(URL_BASE + "order/or/code", qrCode, "v1.0.0");
        return (QrCodeOrderInfoQueryResult) JsonParser.json2Result(new QrCodeOrderInfoQueryResult(), responseStr);
    }

    /**
     * The source field is fixed at 1 for this query.
     */
    @Override
    public RoomInfoQueryResult queryRoomInfo(final long orderRecordId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("orderRecordId", orderRecordId);
            requestReqBody.put("source", 1);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "remote/agent/get/room-info",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (RoomInfoQueryResult) JsonParser.json2Result(new RoomInfoQueryResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * type is passed unchecked, and roomId goes out as a number, unlike in agentAlive.
     */
    @Override
    public QuitRoomSuccessResult quitRoomSuccess(final int rciId, final int type, final int roomId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("rciId", rciId);
            requestReqBody.put("type", type);
            requestReqBody.put("roomId", roomId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "remote/agent/leave-room",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (QuitRoomSuccessResult) JsonParser.json2Result(new QuitRoomSuccessResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the image content under the key imageContent, together with the role and record id.
     */
    @Override
    public RemoteFacePairResult remoteFacePair(String idCardImageContent, int role, long orderRecordId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("imageContent", idCardImageContent)
                    .put("role", role)
                    .put("orderRecordId", orderRecordId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "order/twoElementFace",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (RemoteFacePairResult) JsonParser.json2Result(new RemoteFacePairResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * recordingBeginTime arrives as a String here, while other methods send it as a long. The JSON
     * value type therefore differs between endpoints.
     */
    @Override
    public ErrorVideoReportResult reportErrorVideoInfo(String orderId, long recordingTime, String recordingBeginTime, String deviceType, String deviceVersion, String appVersion) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("orderId", orderId);
            requestReqBody.put("recordingTime", recordingTime);
            requestReqBody.put("recordingBeginTime", recordingBeginTime);
            requestReqBody.put("deviceType", deviceType);
            requestReqBody.put("deviceVersion", deviceVersion);
            requestReqBody.put("appVersion", appVersion);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "order/video/invalid/report",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (ErrorVideoReportResult) JsonParser.json2Result(new ErrorVideoReportResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the new password under the same password key as activateUsr, together with the device
     * number.
     */
    @Override
    public PwdRetrieveResult retrievePwd(String userName, String phoneNum, String validateCode, String newPassword, String deviceNum) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("username", userName)
                    .put("phoneNum", phoneNum)
                    .put("validateCode", validateCode)
                    .put("password", newPassword)
                    .put("deviceNum", deviceNum);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "forget/password",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (PwdRetrieveResult) JsonParser.json2Result(new PwdRetrieveResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * signatureBase64 is sent under the key signature. All eight fields are placed in the body as
     * given.
     */
    @Override
    public SaveSignDataResult saveSignData(int role, int type, String orderRecordId, String envId, String signatureBase64, String signEncryptData, String idCard, String productCode) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("role", role);
            requestReqBody.put("type", type);
            requestReqBody.put("orderRecordId", orderRecordId);
            requestReqBody.put("envId", envId);
            requestReqBody.put("signature", signatureBase64);
            requestReqBody.put("signEncryptData", signEncryptData);
            requestReqBody.put("idCard", idCard);
            requestReqBody.put("productCode", productCode);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "saveSignatureData",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (SaveSignDataResult) JsonParser.json2Result(new SaveSignDataResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * mode is sent as scene and isCoverOrderOperate as forceCover, both unchecked.
     */
    @Override
    public SelectSceneResult selectScene(final String orderRecordId, final int mode, final int isCoverOrderOperate) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("orderRecordId", orderRecordId);
            requestReqBody.put("scene", mode);
            requestReqBody.put("forceCover", isCoverOrderOperate);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "app/selectScene",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (SelectSceneResult) JsonParser.json2Result(new SelectSceneResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends a phone number and record id to the remote notify endpoint.
     */
    @Override
    public SmsSendResult sendSms(final String phoneNum, final long orderRecordId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("phoneNum", phoneNum).put("orderRecordId", orderRecordId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "order/notify/remote",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (SmsSendResult) JsonParser.json2Result(new SmsSendResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * type is passed through unchecked, together with the phone number.
     */
    @Override
    public SmsVerificationCodeSendResult sendSmsVerificationCode(String phoneNum, int type) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("phoneNum", phoneNum).put("type", type);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "send/sms",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (SmsVerificationCodeSendResult) JsonParser.json2Result(new SmsVerificationCodeSendResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * startRecord and stopRecord send the same single field and differ only in endpoint path. The
     * order in which they are called is left to the caller.
     */
    @Override
    public StartRecordResult startRecord(final int rciId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("rciId", rciId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "remote/record/begin",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (StartRecordResult) JsonParser.json2Result(new StartRecordResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Mirror of startRecord, posting to the finish path.
     */
    @Override
    public StopRecordResult stopRecord(final int rciId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("rciId", rciId);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "remote/record/finish",
                    requestReqBody.toString(),
                    "v1.0.0");
            return (StopRecordResult) JsonParser.json2Result(new StopRecordResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uploads a multipart request through uploadVideoFiles with version v1.1.0. No JSON body is
     * built, so this method has no catch and does not itself return null.
     */
    @Override
    public VideoZipFileUploadResult submitAiOrder(File jsonData, File videoZipData, String ossUrl, boolean isRemote, int rciId, int aRecordStartTime, int bRecordStartTime, long totalVideoDuration) {
        Map<String, Object> pars;
        // A remote recording is marked with submitFlag 2 and carries the room id, both start times
        // and the total duration. A local one sends only submitFlag 1. The map sizes are initial
        // capacity hints, not limits.
        if (isRemote) {
            pars = new HashMap<>(6);
            pars.put("submitFlag", 2);
            pars.put("rciId", rciId);
            pars.put("aStartTime", aRecordStartTime);
            pars.put("bStartTime", bRecordStartTime);
            pars.put("videoDuration", totalVideoDuration);
            // An empty or null ossUrl leaves videoUrl out entirely instead of sending an empty
            // value.
            if (!TextUtils.isEmpty(ossUrl)) {
                pars.put("videoUrl", ossUrl);
            }
        } else {
            pars = new HashMap<>(2);
            pars.put("submitFlag", 1);
            if (!TextUtils.isEmpty(ossUrl)) {
                pars.put("videoUrl", ossUrl);
            }
        }
        // File parts are added only when their file is non-null. With both files null, the request
        // carries only the form fields. The zip file goes under the part name imageData.
        final Map<String, File> record = new HashMap<>();
        if (jsonData != null) {
            record.put("jsonData", jsonData);
        }
        if (videoZipData != null) {
            record.put("imageData", videoZipData);
        }
        String responseStr = new HttpUtils(mContext).uploadVideoFiles(
                URL_BASE + "order/submit",
                pars,
                record,
                "v1.1.0");
        return (VideoZipFileUploadResult) JsonParser.json2Result(new VideoZipFileUploadResult(), responseStr);
    }

    @Override
    public PopOrderSubmitResult submitPopOrder(final String videoUrl, final int duration, final long popRecordId) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("duration", duration)
                    .put("popRecordId", popRecordId)
                    .put("videoUrl", videoUrl);
            String responseStr = new HttpUtils(mContext).postJsonRequestWithVersion(
                    URL_BASE + "pop/upload/video",
                    requestReqBody.toString(),
                    "v1.1.0");
            return (PopOrderSubmitResult) JsonParser.json2Result(new PopOrderSubmitResult(), responseStr);
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts the speech parameters, and the helper writes the response straight to destFile while
     * reporting progress. The boolean result comes from the helper, and false is also returned
     * when the body cannot be built.
     */
    @Override
    public boolean textToSpeechAndDownload(final long orderRecordId, long beginRecordingTime, int rate, final File destFile, final IStProgressListener progressListener) {
        JSONObject requestReqBody = new JSONObject();
        try {
            requestReqBody.put("orderRecordId", orderRecordId)
                    .put("rate", rate)
                    .put("recordingBeginTime", beginRecordingTime);
            return new HttpUtils(mContext).postJsonRequestAndDownload(
                    URL_BASE + "order/tts/v3",
                    requestReqBody.toString(),
                    destFile,
                    "v1.0.0",
                    progressListener);
        } catch (final JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * file must be non-null, because its name, length and MD5 are read before the upload starts.
     */
    @Override
    public PdfFileUploadResult uploadPdfFile(final File file, final long orderRecordId, final IStProgressListener progressListener) {
        Map<String, String> pars = new HashMap<>(1);
        pars.put("orderRecordId", String.valueOf(orderRecordId));
        pars.put("fileName", file.getName());
        // Size in decimal megabytes with one digit after the point. Locale.US keeps the separator
        // a dot, so Double.valueOf can parse the text back. Example: 2,345,678 bytes gives
        // 2.345678, formatted as 2.3 and sent as 2.3M.
        String fileSize = String.format(Locale.US, "%.1f", (file.length() / 1000000.0));
        // Very small files are reported as 0.1M: 40,000 bytes gives 0.04, which formats as 0.0,
        // and that is below 0.1.
        pars.put("fileSize", Double.valueOf(fileSize) < 0.1 ? "0.1M" : fileSize + "M");
        // The MD5 is computed over the whole file on the calling thread before the upload, so a
        // large file is read in full one extra time.
        pars.put("fileMd5", StMd5Util.getFileMd5(file));
        // The file goes under the part name fileData, alongside the four string fields, and
        // progress is reported to the listener.
        final String responseStr = new HttpUtils(mContext).uploadFile(
                URL_BASE + "order/upload/file",
                pars,
                "fileData",
                file,
                "v1.0.0",
                progressListener);
        return (PdfFileUploadResult) JsonParser.json2Result(new PdfFileUploadResult(), responseStr);
    }

}
