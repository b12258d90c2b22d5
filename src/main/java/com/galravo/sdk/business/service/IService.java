/*
 * Declares one call per backend operation. Every call except the four file transfers returns a
 * result object that parses its own reply. The file transfers return a boolean instead, and they
 * take an IStProgressListener, as does the PDF upload. Ten of the result types read nothing beyond
 * the base fields, so for them the outcome is the only information returned.
 */
package com.galravo.sdk.business.service;

import com.galravo.base.business.listener.IStProgressListener;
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

import java.io.File;
import java.util.List;

/**
 * The server calls of the app. ServiceImpl posts each one to the backend; every method returns
 * null (false for the file transfers) when the request fails or the reply cannot be parsed.
 */
public interface IService {

    /**
     * UsrActivateResult reads only the base fields, so the outcome is all this returns.
     */
    UsrActivateResult activateUsr(String userName, String phoneNum, String validateCode, String pwd);

    AgentAliveResult agentAlive(int rciId, long orderRecordId, List<Integer> currentRoles, int roomId);

    /**
     * The reply fills versionCode and the APK url and md5, which are required, plus the optional
     * resource addresses and MD5s, which default to empty strings.
     */
    VersionUpdateResult checkUpdate(String deviceId);

    AiOrderCoverOrCancelCreateResult coverOrCancelCreateAiOrder(long orderRecordId, int isCover);

    AiOrderCreateResult createAiOrder(String json);

    PaperAiOrderCreateResult createPaperAiOrder(String json);

    PopOrderCreateResult createPopOrder(List<PopOrderCreateInfo> infos);

    /**
     * PdfFileDeleteResult reads only the base fields.
     */
    PdfFileDeleteResult deletePdfFile(int oufId);

    /**
     * These three calls and textToSpeechAndDownload write into a file and return a boolean instead
     * of a result object.
     */
    boolean downloadApkFile(File destFile, String requestUrl, IStProgressListener progressListener);

    boolean downloadPdfFile(File destFile, String requestUrl, IStProgressListener progressListener);

    boolean downloadResourceFile(File file, String requestUrl, IStProgressListener progressListener);

    EnterRoomSuccessResult enterRoomSuccess(int rciId);

    FacePairResult facePair(String idCardImageBase64, String faceImagePhotoBase64, long orderRecordId);

    FaceAuthHashResult getFaceAuthHash(int role, String photoPicture, String orderRecordId);

    ProfessionListResult getProfessionList();

    RemoteGetSignResult getSign(String orderRecordId);

    RemoteGetSignConfirmResult getSignConfirm(int role, int remoteSignatureObject, int remoteSignatureType, String orderRecordId, String idCard, String productCode);

    PopIdOcrResult idOcr(String idCardImageBase64);

    InitSign initSign(String orderRecordId);

    LoginResult login(String userName, String password, String deviceNum);

    /**
     * LogoutResult reads only the base fields.
     */
    LogoutResult logout();

    NotifySignSuccessResult notifySignSuccess(String orderRecordId, String envId);

    AiOrderListQueryResult queryAiOrderList(int type, int pageIndex, String keyword, long[] wait2UploadOrderIds);

    AiOrderListCountQueryResult queryAiOrderListCount(long[] wait2UploadOrderIds);

    AiOrderRecordDetailQueryResult queryAiOrderRecordDetail(long orderRecordId, long beginRecordingTime, boolean local, int source);

    AiOrderRejectedDetailQueryResult queryAiOrderRejectedDetail(long orderRecordId);

    AiOrderWait2RecordDetailQueryResult queryAiOrderWait2RecordDetail(long orderRecordId);

    InsuranceProductListQueryResult queryInsuranceProductList(int perPage, int pageIndex, int productType, int insuranceType, int wholeRisk);

    /**
     * A reply missing any credential key cannot be parsed, so this returns null rather than a
     * partly filled OssStsResult.
     */
    OssStsResult queryOssSts(int count);

    PdfFileListQueryResult queryPdfFileList(long orderRecordId);

    /**
     * getOssUrl holds the whole result string, which is the address itself.
     */
    PdfFileOssUrlQueryResult queryPdfFileOssUrl(int oufOriginId);

    PopOrderListQueryResult queryPopOrderList(int perPage, int pageIndex, long[] popRecordIds);

    QrCodeOrderInfoQueryResult queryQrCodeOrderInfo(String qrCode);

    RoomInfoQueryResult queryRoomInfo(long orderRecordId);

    /**
     * QuitRoomSuccessResult reads only the base fields.
     */
    QuitRoomSuccessResult quitRoomSuccess(int rciId, int type, int roomId);

    RemoteFacePairResult remoteFacePair(String idCardImageContent, int role, long orderRecordId);

    ErrorVideoReportResult reportErrorVideoInfo(String orderId, long recordingTime, String recordingBeginTime, String deviceType, String deviceVersion, String appVersion);

    /**
     * PwdRetrieveResult reads only the base fields.
     */
    PwdRetrieveResult retrievePwd(String userName, String phoneNum, String validateCode, String newPassword, String deviceNum);

    SaveSignDataResult saveSignData(int role, int type, String orderRecordId, String envId, String signatureBase64, String signEncryptData, String idCard, String productCode);

    SelectSceneResult selectScene(String orderRecordId, int mode, int isCoverOrderOperate);

    /**
     * Both SMS calls return results that read only the base fields.
     */
    SmsSendResult sendSms(String phoneNum, long orderRecordId);

    SmsVerificationCodeSendResult sendSmsVerificationCode(String phoneNum, int type);

    /**
     * isOpen is false when the server sends false, when the flag is missing and when code is
     * nonzero, so these cases cannot be told apart.
     */
    StartRecordResult startRecord(int rciId);

    /**
     * StopRecordResult reads only the base fields.
     */
    StopRecordResult stopRecord(int rciId);

    /**
     * VideoZipFileUploadResult reads only the base fields, so the outcome is all this returns.
     */
    VideoZipFileUploadResult submitAiOrder(File jsonData, File videoZipData, String ossUrl, boolean isRemote, int rciId, int aRecordStartTime, int bRecordStartTime, long totalVideoDuration);

    PopOrderSubmitResult submitPopOrder(String videoUrl, int duration, long popRecordId);

    /**
     * Returns a boolean and writes into destFile, reporting progress through the listener.
     */
    boolean textToSpeechAndDownload(long orderRecordId, long beginRecordingTime, int rate, File destFile, IStProgressListener progressListener);

    /**
     * Takes a progress listener like the file transfers, but returns a result object that reads
     * only the base fields.
     */
    PdfFileUploadResult uploadPdfFile(File file, long orderRecordId, IStProgressListener progressListener);
}
