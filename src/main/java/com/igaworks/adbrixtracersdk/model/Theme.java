/*
 * Ten image url strings with getters only, filled by Gson from the theme object inside
 * ScheduleContainer.Media. A field missing from the answer stays null, and no field is set after
 * parsing.
 */
package com.igaworks.adbrixtracersdk.model;

/**
 * Image urls of the campaign views' theme.
 */
public class Theme {
    private String circlePlayBtn;
    private String closeBtn;
    private String missionCheckOff;
    private String missionCheckOn;
    private String playBtnAreaBG;
    private String selectedAppArrow;
    private String slideLeftBtn;
    private String slideRightBtn;
    private String squarePlayBtn;
    private String stepArrow;

    public String getCirclePlayBtn() {
        return circlePlayBtn;
    }

    public String getCloseBtn() {
        return closeBtn;
    }

    public String getMissionCheckOff() {
        return missionCheckOff;
    }

    public String getMissionCheckOn() {
        return missionCheckOn;
    }

    public String getPlayBtnAreaBG() {
        return playBtnAreaBG;
    }

    public String getSelectedAppArrow() {
        return selectedAppArrow;
    }

    public String getSlideLeftBtn() {
        return slideLeftBtn;
    }

    public String getSlideRightBtn() {
        return slideRightBtn;
    }

    public String getSquarePlayBtn() {
        return squarePlayBtn;
    }

    public String getStepArrow() {
        return stepArrow;
    }
}
