package app.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a command with "sh -c" in the app's own user and collects its output.
 */
public class ShellExecutor {

    private static final String TAG = "ShellExecutor";

    public static class CommandResult {
        public int result = -1;
        /** stdout lines; empty, never null. */
        public String[] lines = new String[0];
        /** stdout as one text, or null if there was none. */
        public String successMsg;
        public String errorMsg;
    }

    public static CommandResult execute(String command) {
        CommandResult commandResult = new CommandResult();
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
            List<String> lines = new ArrayList<String>();
            StringBuilder out = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
                out.append(line).append('\n');
            }
            StringBuilder err = new StringBuilder();
            BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((line = errReader.readLine()) != null) {
                err.append(line).append('\n');
            }
            commandResult.result = process.waitFor();
            commandResult.lines = lines.toArray(new String[0]);
            commandResult.successMsg = out.length() > 0 ? out.toString() : null;
            commandResult.errorMsg = err.length() > 0 ? err.toString() : null;
        } catch (Exception e) {
            Log.e(TAG, "execute " + command, e);
        }
        return commandResult;
    }
}
