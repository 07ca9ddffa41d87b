/*
 * Maps Windows virtual-key codes to short labels and back. The static block fills a single
 * SparseArray through put when the class is loaded. getKeyName looks up a code and falls back to
 * its decimal number. getKeyCode scans every label and ignores case.
 */
package keycode;

import android.util.SparseArray;

/**
 * Labels for the Windows virtual-key codes stored in a hot-key layout, and the reverse lookup.
 */
public class InputCodes {
    /**
     * Keyed by code; SparseArray keeps its keys sorted, so getKeyCode scans the codes in ascending
     * order.
     */
    private static final SparseArray<String> names = new SparseArray<>();

    static {
        put(1, "LButton");
        put(2, "RButton");
        put(4, "MButton");
        put(5, "XButton1");
        put(6, "XButton2");
        put(8, "Backspace");
        put(9, "Tab");
        put(12, "Clear");
        put(13, "Enter");
        put(16, "Shift");
        put(17, "Ctrl");
        put(18, "Alt");
        put(19, "Pause");
        put(20, "CapsLock");
        put(27, "Esc");
        put(32, "Space");
        put(33, "PageUp");
        put(34, "PageDown");
        put(35, "End");
        put(36, "Home");
        put(37, "Left");
        put(38, "Up");
        put(39, "Right");
        put(40, "Down");
        put(44, "PrtSc");
        put(45, "Insert");
        put(46, "Delete");
        // 0-9 and A-Z share their ASCII codes.
        for (int c = '0'; c <= '9'; c++) {
            put(c, String.valueOf((char) c));
        }
        for (int c = 'A'; c <= 'Z'; c++) {
            put(c, String.valueOf((char) c));
        }
        put(91, "LWin");
        put(92, "RWin");
        put(93, "Menu");
        for (int i = 0; i <= 9; i++) {
            // Numpad digits: 96 + i covers 96 to 105, labeled Num0 to Num9.
            put(96 + i, "Num" + i);
        }
        put(106, "Num*");
        put(107, "Num+");
        put(108, "NumEnter");
        put(109, "Num-");
        put(110, "Num.");
        put(111, "Num/");
        for (int i = 1; i <= 24; i++) {
            // 111 + i places F1 at 112 and F24 at 135.
            put(111 + i, "F" + i);
        }
        put(144, "NumLock");
        put(145, "ScrollLock");
        put(160, "LShift");
        put(161, "RShift");
        put(162, "LCtrl");
        put(163, "RCtrl");
        put(164, "LAlt");
        put(165, "RAlt");
        put(186, ";");
        put(187, "=");
        put(188, ",");
        put(189, "-");
        put(190, ".");
        put(191, "/");
        put(192, "`");
        put(219, "[");
        put(220, "\\");
        put(221, "]");
        put(222, "'");
    }

    private static void put(int code, String name) {
        names.put(code, name);
    }

    /**
     * A code without a label is shown as its number.
     */
    public static String getKeyName(int code) {
        String name = names.get(code);
        // For example, 65 gives "A", while 7, which has no label, gives "7".
        return name != null ? name : String.valueOf(code);
    }

    /**
     * Returns -1 when no code carries the label.
     */
    public static int getKeyCode(String name) {
        for (int i = 0; i < names.size(); i++) {
            // equalsIgnoreCase makes "enter" match 13 and "num+" match 107; a null name matches
            // nothing, so the method returns -1.
            if (names.valueAt(i).equalsIgnoreCase(name)) {
                return names.keyAt(i);
            }
        }
        return -1;
    }
}
