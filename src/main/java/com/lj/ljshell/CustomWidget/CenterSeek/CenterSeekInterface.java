package com.lj.ljshell.CustomWidget.CenterSeek;

/**
 * What CenterSeekProgress tells its owner while the thumb is dragged.
 */
public interface CenterSeekInterface {
    /**
     * Down only for a touch on the thumb, move for each drag step, up on release or cancel.
     */
    public void progressIndicatorTouchDown();
    public void progressIndicatorTouchMove();
    public void progressIndicatorTouchUp();
}
