/*
 * Builds and reads plain-text messages whose fields are joined by "&": a type name first, then a
 * long identifier, then fields that depend on the type. Each message type has a create method that
 * concatenates its fields and a check that matches the type name as a prefix. The shared getters
 * read a field by its position whatever the type is, so the caller must know the type first.
 * reCreateMsg pairs each check with its create method to rebuild a message under a new identifier.
 * The class holds no state and every method is static.
 */
package com.galravo.rtc2.utils;

import android.text.TextUtils;

/**
 * Its only constructor is private, so it is used only through its static methods.
 */
public class MsgFactory {

    private MsgFactory() {
    }

    /**
     * Used as a regex by String.split, where "&" has no special meaning. A text field that
     * contains "&" becomes two fields when read back, and every later position shifts by one.
     */
    private static final String SEPARATOR = "&";

    /**
     * No type name is a prefix of another, so each message passes at most one of the startsWith
     * checks.
     */
    private static final String MSG_START_RECORD = "msgStartRecord";

    /**
     * msgStartRecord&uniqueIdentifier
     */
    public static String createMsgWhenStartRecord(long uniqueIdentifier) {
        return MSG_START_RECORD + SEPARATOR + uniqueIdentifier;
    }

    /**
     * 是否是录制开始消息
     */
    public static boolean isMsgStartRecord(String msg) {
        // An empty or null message is never a start record; anything else is judged only by its
        // prefix.
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        if (msg.startsWith(MSG_START_RECORD)) {
            return true;
        }
        return false;
    }

    private static final String MSG_STOP_RECORD = "msgStopRecord";

    public static String createMsgWhenStopRecord(long uniqueIdentifier) {
        return MSG_STOP_RECORD + SEPARATOR + uniqueIdentifier;
    }

    public static boolean isMsgStopRecord(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        return msg.startsWith(MSG_STOP_RECORD);
    }

    private static final String MSG_PHASE_ACTION = "msgPhaseAction";

    public static String createMsgWhenJumpToSpecifiedPhase(long uniqueIdentifier, int bigPhaseStep, int littlePhaseStep) {
        return MSG_PHASE_ACTION + SEPARATOR + uniqueIdentifier + SEPARATOR + bigPhaseStep + SEPARATOR + littlePhaseStep;
    }

    public static boolean isMsgPhaseAction(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        return msg.startsWith(MSG_PHASE_ACTION);
    }

    private static final String MSG_END_PHASE_ACTION = "msgEndPhaseAction";

    public static String createMsgWhenJumpToEndPhase(long uniqueIdentifier) {
        return MSG_END_PHASE_ACTION + SEPARATOR + uniqueIdentifier;
    }

    public static boolean isMsgEndPhaseAction(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        return msg.startsWith(MSG_END_PHASE_ACTION);
    }

    private static final String MSG_PHASE_SHOW_ASR_ANSWER = "msgPhaseShowAsrAnswer";

    public static String createMsgWhenShowAsrAnswer(long uniqueIdentifier, int bigPhaseStep, int littlePhaseStep) {
        return MSG_PHASE_SHOW_ASR_ANSWER + SEPARATOR + uniqueIdentifier + SEPARATOR + bigPhaseStep + SEPARATOR + littlePhaseStep;
    }

    public static boolean isMsgPhaseShowAsrAnswer(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        return msg.startsWith(MSG_PHASE_SHOW_ASR_ANSWER);
    }

    private static final String MSG_PDF_FILE = "msgPdfFile";

    /**
     * Field 2 is a flag, not a phase step: 1 means show and 0 means hide, and both share one type
     * name. Example: id 9 and "a.pdf" give "msgPdfFile&9&1&a.pdf".
     */
    public static String createMsgWhenShowPdfFile(long uniqueIdentifier, String fileName) {
        return MSG_PDF_FILE + SEPARATOR + uniqueIdentifier + SEPARATOR + 1 + SEPARATOR + fileName;
    }

    /**
     * 是否是显示PDF消息
     */
    public static boolean isMsgShowPdfFile(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        // With the type name matched, field 2 is parsed and compared with 1. A message holding
        // only the type name and no "&" has no index 2 and throws ArrayIndexOutOfBoundsException,
        // and a non-numeric flag makes parseInt throw.
        return msg.startsWith(MSG_PDF_FILE) && Integer.parseInt(msg.split(SEPARATOR)[2]) == 1;
    }

    public static String createMsgWhenHidePdfFile(long uniqueIdentifier, String fileName) {
        return MSG_PDF_FILE + SEPARATOR + uniqueIdentifier + SEPARATOR + 0 + SEPARATOR + fileName;
    }

    public static boolean isMsgHidePdfFile(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        // Mirrors isMsgShowPdfFile, except that the flag must be 0.
        return msg.startsWith(MSG_PDF_FILE) && Integer.parseInt(msg.split(SEPARATOR)[2]) == 0;
    }

    private static final String MSG_JUMP_TO_PAGE_IN_PDF_FILE = "msgJumpToPageInPdfFile";

    /**
     * The page goes in field 4, where getPdfPage reads it.
     */
    public static String createMsgWhenJumpToPageInPdfFile(long uniqueIdentifier, int bigPhaseStep, int littlePhaseStep, int pdfPage) {
        return MSG_JUMP_TO_PAGE_IN_PDF_FILE + SEPARATOR + uniqueIdentifier + SEPARATOR + bigPhaseStep + SEPARATOR + littlePhaseStep + SEPARATOR + pdfPage;
    }

    public static boolean isMsgJumpToPageInPdfFile(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        return msg.startsWith(MSG_JUMP_TO_PAGE_IN_PDF_FILE);
    }

    private static final String MSG_AI_RESULT_SYNCHRONIZE = "msgAiResultSynchronize";

    /**
     * Field 4 holds aiState and field 5 holds aiResult. getAiResult parses field 4, so for this
     * type it returns aiState.
     */
    public static String createMsgWhenAiHasAResult(long uniqueIdentifier, int bigPhaseStep, int littlePhaseStep, int aiState, String aiResult) {
        return MSG_AI_RESULT_SYNCHRONIZE + SEPARATOR + uniqueIdentifier + SEPARATOR + bigPhaseStep + SEPARATOR + littlePhaseStep + SEPARATOR + aiState + SEPARATOR + aiResult;
    }

    public static boolean isMsgAiResultSynchronize(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        return msg.startsWith(MSG_AI_RESULT_SYNCHRONIZE);
    }

    private static final String MSG_ASR_RESULT_SYNCHRONIZE = "msgAsrResultSynchronize";

    /**
     * msgAsrResultSynchronize&uniqueIdentifier&big&little&asrResult&asrText&asrState&asrError; the
     * text and the error may be empty.
     */
    public static String createMsgWhenAsrServiceHasAResult(long uniqueIdentifier, int bigPhaseStep, int littlePhaseStep, String asrResult, String asrText, String asrState, String asrError) {
        return MSG_ASR_RESULT_SYNCHRONIZE + SEPARATOR + uniqueIdentifier + SEPARATOR + bigPhaseStep + SEPARATOR + littlePhaseStep + SEPARATOR + asrResult + SEPARATOR + asrText + SEPARATOR + asrState + SEPARATOR + asrError;
    }

    public static boolean isMsgAsrResultSynchronize(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        return msg.startsWith(MSG_ASR_RESULT_SYNCHRONIZE);
    }

    private static final String MSG_ANSWER_REPLAY = "msgAnswerReplay";

    public static String createMsgWhenReplaySpecifiedPhase(long uniqueIdentifier, int bigPhaseStep, int littlePhaseStep) {
        return MSG_ANSWER_REPLAY + SEPARATOR + uniqueIdentifier + SEPARATOR + bigPhaseStep + SEPARATOR + littlePhaseStep;
    }

    public static boolean isMsgAnswerReplay(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        return msg.startsWith(MSG_ANSWER_REPLAY);
    }

    private static final String MSG_PHASE_RESTART_FACE_PAIR = "msgPhaseReFacePair";

    /**
     * The count goes in field 4 and can be read back with getPdfPage or getAiResult, which both
     * parse field 4.
     */
    public static String createMsgWhenRestartFacePair(long uniqueIdentifier, int bigPhaseStep, int littlePhaseStep, int reFacePairCount) {
        return MSG_PHASE_RESTART_FACE_PAIR + SEPARATOR + uniqueIdentifier + SEPARATOR + bigPhaseStep + SEPARATOR + littlePhaseStep + SEPARATOR + reFacePairCount;
    }

    public static boolean isMsgPhaseRestartFacePair(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        return msg.startsWith(MSG_PHASE_RESTART_FACE_PAIR);
    }

    private static final String MSG_SIGNATURE_PARAMS = "msgSignatureParams";

    /**
     * Fields: 2 big step, 3 little step, 4 role, 5 envId, 6 faceHash.
     */
    public static String createMsgSignatureParams(long uniqueIdentifier, int bigPhaseStep, int littlePhaseStep, int role, String envId, String faceHash) {
        return MSG_SIGNATURE_PARAMS + SEPARATOR + uniqueIdentifier + SEPARATOR + bigPhaseStep + SEPARATOR + littlePhaseStep + SEPARATOR + role + SEPARATOR + envId + SEPARATOR + faceHash;
    }

    public static boolean isMsgSignatureParams(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        return msg.startsWith(MSG_SIGNATURE_PARAMS);
    }

    private static final String MSG_STOP_PHASE = "msgStopPhase";

    public static String createMsgStopPhase(long uniqueIdentifier, int bigPhaseStep, int littlePhaseStep) {
        return MSG_STOP_PHASE + SEPARATOR + uniqueIdentifier + SEPARATOR + bigPhaseStep + SEPARATOR + littlePhaseStep;
    }

    public static boolean isMsgStopPhase(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        return msg.startsWith(MSG_STOP_PHASE);
    }

    private static final String MSG_START_PHASE = "msgStartPhase";

    public static String createMsgStartPhase(long uniqueIdentifier, int bigPhaseStep, int littlePhaseStep) {
        return MSG_START_PHASE + SEPARATOR + uniqueIdentifier + SEPARATOR + bigPhaseStep + SEPARATOR + littlePhaseStep;
    }

    public static boolean isMsgStartPhase(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        return msg.startsWith(MSG_START_PHASE);
    }

    private static final String MSG_TRANSFER_CONTROLLER = "msgTransferController";

    /**
     * Field 4 holds the address and is read by getAddress. getTransferControllerMsg strips field 1
     * from a message of this layout.
     */
    public static String createMsgTransferController(long uniqueIdentifier, int bigPhaseStep, int littlePhaseStep, String address) {
        return MSG_TRANSFER_CONTROLLER + SEPARATOR + uniqueIdentifier + SEPARATOR + bigPhaseStep + SEPARATOR + littlePhaseStep + SEPARATOR + address;
    }

    public static boolean isMsgTransferController(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        return msg.startsWith(MSG_TRANSFER_CONTROLLER);
    }

    private static final String MSG_SHOW_CONFIRM = "msgShowConfirm";

    public static String createMsgShowConfirm(long uniqueIdentifier, int bigPhaseStep, int littlePhaseStep) {
        return MSG_SHOW_CONFIRM + SEPARATOR + uniqueIdentifier + SEPARATOR + bigPhaseStep + SEPARATOR + littlePhaseStep;
    }

    public static boolean isMsgShowConfirm(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        return msg.startsWith(MSG_SHOW_CONFIRM);
    }


    private static final String MSG_ROLE_INFO = "msgRoleInfo";

    /**
     * This layout has no phase steps: field 2 is the role, 3 the name and 4 the address.
     * getUserRole returns field 2 unparsed, as a String.
     */
    public static String createMsgRoleInfo(long uniqueIdentifier, int userRole, String userName, String address) {
        return MSG_ROLE_INFO + SEPARATOR + uniqueIdentifier + SEPARATOR + userRole + SEPARATOR + userName + SEPARATOR + address;
    }

    public static boolean isMsgRoleInfo(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        return msg.startsWith(MSG_ROLE_INFO);
    }

    /**
     * Returns 0 for empty input or when there is no field 1. A non-numeric field 1 makes
     * Long.parseLong throw NumberFormatException.
     */
    public static long getUniqueIdentifier(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return 0L;
        }
        // split without a limit drops trailing empty strings, so "msgStopRecord&" gives length 1
        // and the result is 0 rather than an exception.
        if (msg.split(SEPARATOR).length < 2) {
            return 0L;
        }
        return Long.parseLong(msg.split(SEPARATOR)[1]);
    }

    /**
     * For PDF show or hide messages, field 2 is the show flag, so this returns 1 or 0.
     */
    public static int getBigPhaseStep(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return 0;
        }
        if (msg.split(SEPARATOR).length < 3) {
            return 0;
        }
        return Integer.parseInt(msg.split(SEPARATOR)[2]);
    }

    /**
     * Example: "msgStartPhase&5&2&3" splits into four fields, and field 3 parses to 3.
     */
    public static int getLittlePhaseStep(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return 0;
        }
        if (msg.split(SEPARATOR).length < 4) {
            return 0;
        }
        return Integer.parseInt(msg.split(SEPARATOR)[3]);
    }

    /**
     * Field 3 is the file name only in PDF show or hide messages. An empty name at the end is
     * dropped by split, so the count falls below 4 and null is returned.
     */
    public static String getPdfFileName(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return null;
        }
        if (msg.split(SEPARATOR).length < 4) {
            return null;
        }
        return msg.split(SEPARATOR)[3];
    }

    /**
     * Field 4 is parsed as an int. It is the page only for the jump-to-page type, and other types
     * whose field 4 is text make parseInt throw.
     */
    public static int getPdfPage(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return 0;
        }
        if (msg.split(SEPARATOR).length < 5) {
            return 0;
        }
        return Integer.parseInt(msg.split(SEPARATOR)[4]);
    }

    public static int getAiResult(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return 0;
        }
        if (msg.split(SEPARATOR).length < 5) {
            return 0;
        }
        return Integer.parseInt(msg.split(SEPARATOR)[4]);
    }

    /**
     * Example: "msgRoleInfo&5&2&bob&addr" gives "2".
     */
    public static String getUserRole(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return null;
        }
        if (msg.split(SEPARATOR).length < 3) {
            return null;
        }
        return msg.split(SEPARATOR)[2];
    }

    public static String getUserName(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return null;
        }
        if (msg.split(SEPARATOR).length < 4) {
            return null;
        }
        // Field 3 is the user name in a role info message.
        return msg.split(SEPARATOR)[3];
    }

    /**
     * Example: "msgRoleInfo&5&1&bob&" splits into four fields, because the empty address at the
     * end is dropped, so this returns null rather than "".
     */
    public static String getAddress(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return null;
        }
        if (msg.split(SEPARATOR).length < 5) {
            return null;
        }
        // Field 4 is the address in role info and transfer controller messages.
        return msg.split(SEPARATOR)[4];
    }

    /**
     * Returns the message with its identifier field removed and the type name replaced by the
     * transfer-controller name. The check for at least three fields guarantees that a second "&"
     * exists for the substring.
     */
    public static String getTransferControllerMsg(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return null;
        }
        if (msg.split(SEPARATOR).length < 3) {
            return null;
        }
        // Example: "msgTransferController&42&3&1&addr" has its first "&" at index 21, and the next
        // "&" follows "42". The substring from there is "&3&1&addr", so the result is
        // "msgTransferController&3&1&addr", with no identifier.
        return MSG_TRANSFER_CONTROLLER + msg.substring(msg.indexOf(SEPARATOR, msg.indexOf(SEPARATOR) + 1));
    }

    /**
     * Returns originalMsg with uniqueIdentifier replaced and the other fields kept. Returns null
     * when the type matches none below, including null or empty input. Numeric fields are
     * reparsed, so "&007" comes back as "&7". Unlike the getters, these field reads have no length
     * check, so a short or malformed message throws; a text field may be empty.
     */
    public static String reCreateMsg(long uniqueIdentifier, String originalMsg) {
        // The checks run in order and the first match wins. A new type name that begins with an
        // existing one would be caught by the earlier check.
        if (isMsgStartRecord(originalMsg)) {
            return createMsgWhenStartRecord(uniqueIdentifier);
        }
        if (isMsgStopRecord(originalMsg)) {
            return createMsgWhenStopRecord(uniqueIdentifier);
        }
        if (isMsgPhaseAction(originalMsg)) {
            return createMsgWhenJumpToSpecifiedPhase(uniqueIdentifier, Integer.parseInt(originalMsg.split(SEPARATOR)[2]), Integer.parseInt(originalMsg.split(SEPARATOR)[3]));
        }
        if (isMsgEndPhaseAction(originalMsg)) {
            return createMsgWhenJumpToEndPhase(uniqueIdentifier);
        }
        if (isMsgPhaseShowAsrAnswer(originalMsg)) {
            return createMsgWhenShowAsrAnswer(uniqueIdentifier, Integer.parseInt(originalMsg.split(SEPARATOR)[2]), Integer.parseInt(originalMsg.split(SEPARATOR)[3]));
        }
        if (isMsgShowPdfFile(originalMsg)) {
            // A limit of -1 keeps an empty file name at the end as "" instead of dropping it,
            // which would leave index 3 out of range.
            return createMsgWhenShowPdfFile(uniqueIdentifier, originalMsg.split(SEPARATOR, -1)[3]);
        }
        if (isMsgHidePdfFile(originalMsg)) {
            return createMsgWhenHidePdfFile(uniqueIdentifier, originalMsg.split(SEPARATOR, -1)[3]);
        }
        if (isMsgJumpToPageInPdfFile(originalMsg)) {
            return createMsgWhenJumpToPageInPdfFile(uniqueIdentifier, Integer.parseInt(originalMsg.split(SEPARATOR)[2]), Integer.parseInt(originalMsg.split(SEPARATOR)[3]), Integer.parseInt(originalMsg.split(SEPARATOR)[4]));
        }
        if (isMsgAiResultSynchronize(originalMsg)) {
            // Fields 2 to 4 are reparsed as ints, and field 5 is taken as text with empty fields
            // kept.
            return createMsgWhenAiHasAResult(uniqueIdentifier, Integer.parseInt(originalMsg.split(SEPARATOR)[2]), Integer.parseInt(originalMsg.split(SEPARATOR)[3]), Integer.parseInt(originalMsg.split(SEPARATOR)[4]), originalMsg.split(SEPARATOR, -1)[5]);
        }
        if (isMsgAnswerReplay(originalMsg)) {
            return createMsgWhenReplaySpecifiedPhase(uniqueIdentifier, Integer.parseInt(originalMsg.split(SEPARATOR)[2]), Integer.parseInt(originalMsg.split(SEPARATOR)[3]));
        }
        if (isMsgPhaseRestartFacePair(originalMsg)) {
            return createMsgWhenRestartFacePair(uniqueIdentifier, Integer.parseInt(originalMsg.split(SEPARATOR)[2]), Integer.parseInt(originalMsg.split(SEPARATOR)[3]), Integer.parseInt(originalMsg.split(SEPARATOR)[4]));
        }
        if (isMsgSignatureParams(originalMsg)) {
            // Role, envId and faceHash sit in fields 4, 5 and 6. The two text fields are read with
            // limit -1, so either may be empty.
            return createMsgSignatureParams(uniqueIdentifier, Integer.parseInt(originalMsg.split(SEPARATOR)[2]), Integer.parseInt(originalMsg.split(SEPARATOR)[3]), Integer.parseInt(originalMsg.split(SEPARATOR)[4]), originalMsg.split(SEPARATOR, -1)[5], originalMsg.split(SEPARATOR, -1)[6]);
        }
        if (isMsgStopPhase(originalMsg)) {
            return createMsgStopPhase(uniqueIdentifier, Integer.parseInt(originalMsg.split(SEPARATOR)[2]), Integer.parseInt(originalMsg.split(SEPARATOR)[3]));
        }
        if (isMsgStartPhase(originalMsg)) {
            return createMsgStartPhase(uniqueIdentifier, Integer.parseInt(originalMsg.split(SEPARATOR)[2]), Integer.parseInt(originalMsg.split(SEPARATOR)[3]));
        }
        if (isMsgTransferController(originalMsg)) {
            return createMsgTransferController(uniqueIdentifier, Integer.parseInt(originalMsg.split(SEPARATOR)[2]), Integer.parseInt(originalMsg.split(SEPARATOR)[3]), originalMsg.split(SEPARATOR, -1)[4]);
        }
        if (isMsgShowConfirm(originalMsg)) {
            return createMsgShowConfirm(uniqueIdentifier, Integer.parseInt(originalMsg.split(SEPARATOR)[2]), Integer.parseInt(originalMsg.split(SEPARATOR)[3]));
        }
        if (isMsgRoleInfo(originalMsg)) {
            // Field 2 is parsed as the int role. The name and address are taken as text, keeping
            // empty values.
            return createMsgRoleInfo(uniqueIdentifier, Integer.parseInt(originalMsg.split(SEPARATOR)[2]), originalMsg.split(SEPARATOR, -1)[3], originalMsg.split(SEPARATOR, -1)[4]);
        }
        if (isMsgAsrResultSynchronize(originalMsg)) {
            // Split keeping empty fields: the text and the error may be empty.
            String[] fields = originalMsg.split(SEPARATOR, -1);
            return createMsgWhenAsrServiceHasAResult(uniqueIdentifier, Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), fields[4], fields[5], fields[6], fields[7]);
        }
        // Reached for null or empty input, because every check returns false for those, and for
        // any unknown type name.
        return null;
    }
}
