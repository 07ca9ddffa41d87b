package app.command;

/**
 * VIP state shared by the control channel and projection.
 * mode: mobile VIP status (0 unknown, 1 not VIP, 2 VIP, -1 no answer, -2 parse error).
 * level: PC client VIP status (2 trial VIP, 1 not, -1 error).
 * tag / label: the VIP check url and its parameters, given by the PC client.
 */
public class SharedState {
    private static volatile int mode = 0;
    private static volatile int level = 0;
    private static volatile String tag;
    private static volatile String label;

    public static int getMode() {
        return mode;
    }

    public static void setMode(int mode) {
        SharedState.mode = mode;
    }

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int level) {
        SharedState.level = level;
    }

    public static String getTag() {
        return tag;
    }

    public static void setTag(String tag) {
        SharedState.tag = tag;
    }

    public static String getLabel() {
        return label;
    }

    public static void setLabel(String label) {
        SharedState.label = label;
    }

    /** The mobile is not VIP while the PC client claims trial VIP. */
    public static boolean isIllegalAccount() {
        return mode == 1 && level == 2;
    }
}
