/*
 * Holds the settings of a pinch zoom hot key: two key fields, timing defaults and a view rectangle
 * string.
 */
package com.lornevan.tcg.hotkey.show.model;

public class PinchZoomDataModel {
    public int ZoomMinKey;
    public int ZoomMaxKey;
    public int DelayTime = 50;
    public int IntervalDelay = 20;
    public int IntervalTimes = 25;
    public int BackDelay = 0;
    public String ViewRect;
    public boolean  IsSyncFlag = false;
}
