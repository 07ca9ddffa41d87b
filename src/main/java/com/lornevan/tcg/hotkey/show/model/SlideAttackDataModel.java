/*
 * Plain settings holder for a slide attack hot key: a mode, timing defaults, five direction key
 * fields, a view rectangle string and a sync flag.
 */
package com.lornevan.tcg.hotkey.show.model;

public class SlideAttackDataModel {
    public int SelectMode = 0;
    public int DelayTime = 50;
    public int IntervalDelay = 10;
    public int IntervalTimes = 10;
    public int LeftKey;
    public int RightKey;
    public int TopKey;
    public int BottomKey;
    public int CenterKey;
    public int BackDelay = 0;
    public String ViewRect;
    public boolean  IsSyncFlag = false;
}
