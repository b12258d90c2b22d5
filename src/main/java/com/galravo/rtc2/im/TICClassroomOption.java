package com.galravo.rtc2.im;

import com.tencent.teduboard.TEduBoardController;

/**
 * What joining a classroom needs: the class (= room) id and the whiteboard to start in it.
 */
public class TICClassroomOption {
    public int classId;
    public TEduBoardController.TEduBoardCallback boardCallback;
    public TEduBoardController.TEduBoardInitParam boardInitPara;
}
