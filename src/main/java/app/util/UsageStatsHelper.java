package app.util;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Foreground-app lookups through UsageStatsManager (needs PACKAGE_USAGE_STATS).
 */
public class UsageStatsHelper {

	private static final String TAG = "UsageStatsHelper";

	public static boolean hasUsageStatsPermission(Context context) {
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
				Process.myUid(), context.getPackageName());
		return mode == AppOpsManager.MODE_ALLOWED;
	}

	public static String getMostRecentPackageName(Context context) {
		String resultPackageName = null;
		try {
			UsageStatsManager usageManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
			long currentTime = System.currentTimeMillis();

			// Interval 0 over the last 20 s. Stats are keyed by last-used time, so for equal times
			// the later list entry wins, and the newest entry gives the result. The result is null
			// when there are no stats or on any exception.
			List<UsageStats> usageStatsList = usageManager.queryUsageStats(0,
					currentTime - 20000, currentTime);
			if (usageStatsList != null) {
				SortedMap<Long, UsageStats> sortedMap = new TreeMap<Long, UsageStats>();
				for (UsageStats us : usageStatsList) {
					sortedMap.put(us.getLastTimeUsed(), us);
				}
				if (!sortedMap.isEmpty()) {
					resultPackageName = sortedMap.get(sortedMap.lastKey())
							.getPackageName();
				}
			}
		}catch (Exception e) {
			Log.e(TAG, "getHigherPackageName", e);
		}
		return resultPackageName;
	}

	public static String getForegroundPackage(Context context) {
		String resultPackageName = null;
		try {
			long currentTime = System.currentTimeMillis();
			UsageStatsManager usageManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
			// This scans the last hour of events. The last MOVE_TO_FOREGROUND seen wins, and the
			// result is null if there is none. One Event object is reused for every step.
			UsageEvents usageEvents = usageManager.queryEvents(currentTime - 1000 * 3600, currentTime);
			if (usageEvents != null) {
				UsageEvents.Event event = new UsageEvents.Event();
				while (usageEvents.hasNextEvent()) {
					usageEvents.getNextEvent(event);
					if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
						resultPackageName = event.getPackageName();
					}
				}
			}
		}catch (Exception e) {
			Log.e(TAG, "getForegroundPackage", e);
		}

		return resultPackageName;
	}
}
