package com.lornevan.tcg.ap.activity;

/**
 * Holds whether the games page is paused; ActivityGames sets it in onPause/onResume.
 */
public class PauseController {
	private static boolean paused = false;

	public static void setPaused(boolean p) {
		paused = p;
	}
}
