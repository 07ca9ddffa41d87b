/*
 * Plain settings holder for a roulette selection hot key, with speed and delay defaults.
 */
package com.lornevan.tcg.hotkey.show.model;

public class RouletteSelectionDataModel {
    public int Speed = 25;
    public int HotKey;
    public int BackDelay = 0;
    public String ViewRect;
    public boolean  IsSyncFlag = false;
}
