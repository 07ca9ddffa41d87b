/*
 * Reads a saved hotkey layout and draws non-interactive markers for each configured key on the
 * overlay view owned by the floating button service. parseConfig pulls an opacity percentage and a
 * pipe-separated storage string out of the config text, and parseStorage turns the storage into a
 * map from hotkey type name to raw entry text. loadAllHotKeys clears old markers, then loads each
 * type in a fixed order, parsing its entries from comma/semicolon text or JSON and building one
 * view per marker. Coordinates are rescaled from the resolution saved with the layout to the
 * overlay's current size, then turned into FrameLayout margins. Every added view is tagged with a
 * ButtonTag, and clearViews and refreshOpacity rely on those tags, so they expect each overlay
 * child to carry one.
 */
package com.lornevan.tcg.hotkey.show.controller;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lornevan.tcg.ap.service.FloatingButtonService;
import com.lornevan.tcg.hotkey.show.model.PinchZoomDataModel;
import com.lornevan.tcg.hotkey.show.model.RouletteSelectionDataModel;
import com.lornevan.tcg.hotkey.show.model.SlideAttackDataModel;
import com.lornevan.tcg.hotkey.show.widget.GameHotKeyShowForVirAim;

import app.util.DeviceInfoUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import keycode.MouseButtonCode;
import keycode.InputCodes;

import keyview.ActionView;
import keyview.ButtonTag;
import keyview.HotKeyType;
import keyview.KeyButton;
import keyview.LeftMouseButton;
import keyview.MiddleMouseButton;
import keyview.RightMouseButton;

/**
 * Holds the parsed layout between calls so that reload, setAlpha and clearWhenHidden can act again
 * on the same data without reparsing the config.
 */
public class GameHotKeyShowControl {

    protected final String logTag = "GameHotKeyShowControl";

    /**
     * Used to build KeyButton markers, to measure their text and to convert dp sizes to pixels;
     * mouse markers are built with the overlay's own context instead.
     */
    private Context context;
    /**
     * Supplies the overlay ViewGroup that every marker is added to and removed from; each public
     * entry point returns early or does nothing when it or its overlay is null.
     */
    private FloatingButtonService floatingService;
    /**
     * Overlay size in pixels, read from its layout params at the start of each loadAllHotKeys and
     * used as the target size in every scaleCoordinate call.
     */
    int screenWidth;
    int screenHeight;
    // 默认不透明度40%
    private int alpha = 40;
    /**
     * Map from hotkey type name to its raw config text, plus a RESOLUTION entry; stays null until
     * parseConfig finds both fields, and reload does nothing while it is null.
     */
    private HashMap hotKeyStorage = null;

    /**
     * Overwritten by every scaleCoordinate call, so it holds whichever axis ratio was computed
     * last.
     */
    private double scaleRatio = 1.0;

    /**
     * Marker sizes in dp; each create method converts them to pixels with DeviceInfoUtil.dpToPx
     * before building layout params.
     */
    private final int buttonWidth = 35;
    private final int buttonHeight = 35;
    private final int buttonMaxWidth = 40;
    private final int buttonMaxHeight = 40;

    /**
     * Only stores the two references; no view work happens until parseConfig or reload is called.
     */
    public GameHotKeyShowControl(Context context, FloatingButtonService floatingService) {
        this.context = context;
        this.floatingService = floatingService;
    }

    // 解析配置内容
    public static HashMap parseStorage(String content) {
        // Empty input yields null rather than an empty map, which loadAllHotKeys treats as nothing
        // to draw.
        if (content == null || content.equals("")) {
            return null;
        }
        HashMap hashMap = new HashMap<>();
        String[] items = content.split("\\|");
        for (String it : items) {
            String[] kv = it.split("=");
            // An entry of just "=" splits into a zero-length array, so this check skips it instead
            // of indexing past the end.
            if (kv.length >= 1) {
                hashMap.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return hashMap;
    }

    /**
     * Only the hidden case acts; becoming visible again does not redraw, which needs a separate
     * reload call.
     */
    public void clearWhenHidden(boolean visible) {
        if (!visible) {
            clearViews();
        }
    }

    /**
     * Rebuilds every marker from the last successfully parsed storage, for example after the
     * overlay size changes; it is a no-op before the first parseConfig.
     */
    public void reload() {
        if (hotKeyStorage != null) {
            loadAllHotKeys();
        }
    }

    /**
     * Stores the percentage for markers built later and also fades the markers already on the
     * overlay right away.
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        refreshOpacity(alpha);
    }

    // 解析数据，加载方式
    public void parseConfig(String config) {
        // 1. 匹配透明度
        String regex = "\"alpha\":\\s*(\\d+)";
        // The config is scanned with a regex and indexOf rather than parsed as JSON, so only the
        // first "alpha" number in the text is used.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(config);

        int alphaValue;
        if (matcher.find()) {
            alphaValue = Integer.parseInt(matcher.group(1));
        } else {
            // Returning here leaves the previous alpha and storage untouched, so a bad config
            // keeps the old layout drawn.
            Log.e(logTag, "### not find 'alpha'!");
            return;
        }

        // 2. 匹配热键存储数据
        String hotKeyStorageKey = "\"hot_key_storage\":\"";
        int hotKeyIndex = config.indexOf(hotKeyStorageKey);
        if (hotKeyIndex == -1) {
            Log.e(logTag, "### not find 'hot_key_storage'!");
            return;
        }

        // The storage value runs from just after its opening quote to three characters before the
        // end of the whole config. It must therefore be the last value, followed by exactly three
        // trailing characters. Fewer characters after the opening quote make substring throw.
        int start = hotKeyIndex + hotKeyStorageKey.length();
        int end = config.length() - 3;
        String hotKeyStorageStr = config.substring(start, end);

        // 3. 设置字段值
        HashMap hotKeyMap = parseStorage(hotKeyStorageStr);
        // Both fields are assigned only after alpha and storage were both found; a storage that
        // parses to null still clears the overlay in loadAllHotKeys.
        alpha = alphaValue;
        hotKeyStorage = hotKeyMap;

        // 4. 加载热键
        loadAllHotKeys();
    }

    // 刷新热按钮的透明度
    public void refreshOpacity(int alpha) {
        // Applies the new opacity to existing markers without rebuilding them; VIR_AIM frames are
        // not in the tag list and keep their earlier opacity.
        if (floatingService == null || floatingService.getOverlay() == null) {
            return;
        }
        ViewGroup ui = floatingService.getOverlay();
        int length = ui.getChildCount();
        if (length == 0) {
            Log.i(logTag, "refresh opacity err ui length is 0...");
            return;
        }

        for (int i = length - 1; i >= 0; --i) {
            View view = ui.getChildAt(i);
            if (view == null)
                continue;
            // Each child's tag must be a ButtonTag, as set by attachButton, for this cast and
            // switch to work.
            ButtonTag buttonTag = (ButtonTag) view.getTag();
            switch (buttonTag) {
                case DEFAULT:
                case LEFT_MOUSE:
                case MIDDLE_MOUSE:
                case RIGHT_MOUSE:
                    // roundScale turns the percentage into a 0 to 1 view alpha rounded to one
                    // decimal, so 40 becomes 0.4.
                    view.setAlpha(roundScale(alpha));
                    break;
            }
        }
    }

    // 加载所有热键
    public void loadAllHotKeys() {
        // Clearing first keeps a reload from stacking a second copy of every marker on top of the
        // first.
        clearViews();
        if (hotKeyStorage == null || hotKeyStorage.isEmpty()) {
            return;
        }
        // These sizes must be read before any loadHotKeyType call, because each type scales its
        // saved coordinates to them.
        screenWidth = floatingService.getOverlay().getLayoutParams().width;
        screenHeight = floatingService.getOverlay().getLayoutParams().height;

        // Types are loaded and added in this order, so in the FrameLayout overlay later types are
        // drawn over earlier ones where markers overlap.
        loadHotKeyType(HotKeyType.DEFAULT);
        loadHotKeyType(HotKeyType.DIRECTION);
        loadHotKeyType(HotKeyType.MACRO);
        loadHotKeyType(HotKeyType.CONTINUOUS_CLICK);
        loadHotKeyType(HotKeyType.SMART_CASTING);
        loadHotKeyType(HotKeyType.CANCEL_SMART_CASTING);
        loadHotKeyType(HotKeyType.CUSTOM_SLIDE);
        loadHotKeyType(HotKeyType.AIM);
        loadHotKeyType(HotKeyType.FIRE);
        loadHotKeyType(HotKeyType.VIEWING_ANGLE);
        loadHotKeyType(HotKeyType.MOUSE_INCREMENTAL);
        loadHotKeyType(HotKeyType.RIGHT_MOUSE_CLICK_MOVE);
        loadHotKeyType(HotKeyType.SLIDE);

        loadHotKeyType(HotKeyType.SLIDE_PERSPECTIVEL);
        loadHotKeyType(HotKeyType.VIRAIM);
        loadHotKeyType(HotKeyType.SLIDE_ATTACK);

        // 加载捏合缩放与轮盘选择热键
        loadHotKeyType(HotKeyType.PINCH_ZOOM);
        loadHotKeyType(HotKeyType.ROULETTE_SELECTION);
    }

    // 清除所有按钮
    public void clearViews() {
        // Removes only the marker views this class tags; children with other tags stay on the
        // overlay.
        if (floatingService == null || floatingService.getOverlay() == null) {
            return;
        }
        ViewGroup ui = floatingService.getOverlay();
        if (ui == null) {
            return;
        }
        int length = ui.getChildCount();
        Log.i(logTag, "clear view->getChildCount(): " + length);
        if (length == 0) {
            return;
        }
        // Walking from the last child down keeps the indices of the children not yet visited valid
        // while removeView shifts the ones after each removed view.
        for (int i = length - 1; i >= 0; --i) {
            View view = ui.getChildAt(i);
            if (view == null) {
                continue;
            }
            ButtonTag buttonTag = (ButtonTag) view.getTag();
            switch (buttonTag) {
                case DEFAULT:
                case LEFT_MOUSE:
                case MIDDLE_MOUSE:
                case RIGHT_MOUSE:
                case VIR_AIM:
                    // The view is detached first, and then ActionView markers get release() so
                    // they can free what they hold.
                    ui.removeView(view);
                    if (view instanceof ActionView) {
                        ((ActionView) view).release();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 添加键按钮
    public void addKeyButton(float finalAlpha, int keyCode, int x, int y, int buttonWidth, int buttonHeight) {
        View view = null;
        FrameLayout.LayoutParams buttonLayoutParams = null;
        ButtonTag buttonTag = null;

        if (MouseButtonCode.MouseMiddleClick.getCode() == keyCode) {
            view = new MiddleMouseButton(floatingService.getOverlay().getContext());
            buttonLayoutParams = createButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha);
            buttonTag = ButtonTag.MIDDLE_MOUSE;
        } else if (MouseButtonCode.MouseRightClick.getCode() == keyCode) {
            view = new RightMouseButton(floatingService.getOverlay().getContext());
            buttonLayoutParams = createButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha);
            buttonTag = ButtonTag.RIGHT_MOUSE;
        } else if (MouseButtonCode.MouseLeftClick.getCode() == keyCode) {
            view = new LeftMouseButton(floatingService.getOverlay().getContext());
            buttonLayoutParams = createButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha);
            buttonTag = ButtonTag.LEFT_MOUSE;
        } else {
            String keyName = InputCodes.getKeyName(keyCode);
            view = new KeyButton(context, keyName, 0);
            buttonLayoutParams = createButton(context, view, x, y, buttonWidth, buttonHeight, keyName, finalAlpha);
            ((KeyButton) view).setBackground(buttonLayoutParams);
            buttonTag = ButtonTag.DEFAULT;
        }

        attachButton(view, buttonTag, buttonLayoutParams);
    }

    /**
     * The tag is set before the view is added so clearViews and refreshOpacity can recognise it
     * later; without an overlay the view is dropped.
     */
    public void attachButton(View view, ButtonTag tag, FrameLayout.LayoutParams params) {
        if (floatingService == null || floatingService.getOverlay() == null) {
            return;
        }
        ViewGroup overlay = floatingService.getOverlay();
        if (overlay == null) {
            return;
        }
        view.setTag(tag);
        overlay.addView(view, params);
    }

    // 加载热键类型
    private void loadHotKeyType(HotKeyType hotKeyType) {
        if (!hotKeyStorage.containsKey(hotKeyType.name())) {
            return;
        }

        // 读取配置保存时的分辨率
        String[] resolution = hotKeyStorage.get("RESOLUTION").toString().split(",");
        int width = Integer.parseInt(resolution[0]);
        int height = Integer.parseInt(resolution[1]);

        // 读取该类型的热键配置
        Object val = hotKeyStorage.get(hotKeyType.name());
        // Opacity is converted once per type and shared by every marker it creates.
        float finalAlpha = roundScale(alpha);
        if (val == null) {
            return;
        }
        // Entries are separated by ';'; a value made only of separators splits to a zero-length
        // array and draws nothing.
        String[] configs = val.toString().split(";");
        if (configs.length <= 0) {
            return;
        }
        View view = null;
        FrameLayout.LayoutParams buttonLayoutParams = null;
        ButtonTag buttonTag = null;

        // For these six types each entry is key, type, x, y, two more integers, view width, view
        // height. Entries with eight or fewer fields are skipped silently.
        if (HotKeyType.DEFAULT.equals(hotKeyType) || HotKeyType.MACRO.equals(hotKeyType) || HotKeyType.CONTINUOUS_CLICK.equals(hotKeyType)
                || HotKeyType.SMART_CASTING.equals(hotKeyType) || HotKeyType.CANCEL_SMART_CASTING.equals(hotKeyType) || HotKeyType.CUSTOM_SLIDE.equals(hotKeyType)) {
            for (String config : configs) {
                String[] args = config.split(",");
                if (args.length > 7) {
                    String keyStrValue = args[0];
                    if (keyStrValue == null || keyStrValue.isEmpty()) {
                        continue;
                    }
                    int x = Integer.parseInt(args[2]);
                    int y = Integer.parseInt(args[3]);

                    // These two fields are only checked to be integers; a non-numeric value throws
                    // NumberFormatException and stops loading of the remaining entries.
                    Integer.parseInt(args[4]);
                    Integer.parseInt(args[5]);
                    int viewRectW = Integer.parseInt(args[6]);
                    int viewRectH = Integer.parseInt(args[7]);

                    // Example: saved at width 1920 and drawn on a 2400-wide overlay, x = 960 gives
                    // ratio 1.25 and a new x of 1200.
                    x = scaleCoordinate(width, this.screenWidth, x);
                    y = scaleCoordinate(height, this.screenHeight, y);
                    // 55x55尺寸的键位不需要转换键码
                    boolean isNewVersionKey = viewRectW == 55 && viewRectH == 55;
                    // A combined key such as "17+65" becomes one KeyButton labelled "<name of 17>
                    // + <name of 65>". It is always a KeyButton, even when a part is a mouse code,
                    // and the 55x55 check does not apply here.
                    if (keyStrValue.contains("+")) {
                        // 组合热键
                        String ccKey = keyStrValue.replace(" ", "");
                        String[] keyValue = ccKey.split("\\+");
                        // Inputs like "5+" split to one part and are skipped; "+5" splits to an
                        // empty first part, which the next check skips.
                        if (keyValue.length != 2) {
                            continue;
                        }

                        String firstKey = keyValue[0];
                        String secondKey = keyValue[1];
                        if (firstKey == null || firstKey.isEmpty() || secondKey == null || secondKey.isEmpty()) {
                            continue;
                        }
                        firstKey = keyValue[0].trim();
                        secondKey = keyValue[1].trim();

                        // Each part must be a decimal key code; anything else throws
                        // NumberFormatException.
                        int firstKeyValue = Integer.parseInt(firstKey);
                        int secondKeyValue = Integer.parseInt(secondKey);

                        String keyName = InputCodes.getKeyName(firstKeyValue) + " + " + InputCodes.getKeyName(secondKeyValue);
                        view = new KeyButton(context, keyName, 0);
                        buttonLayoutParams = createButton(context, view, x, y, buttonWidth, buttonHeight, keyName, finalAlpha);
                        ((KeyButton) view).setBackground(buttonLayoutParams);
                        buttonTag = ButtonTag.DEFAULT;
                        attachButton(view, buttonTag, buttonLayoutParams);
                    } else {
                        // Layouts not saved at 55x55 have four key codes rewritten before lookup.
                        // The chain is else-if, so each value is rewritten at most once: "47"
                        // becomes "191" and is not rewritten again to "111".
                        if (!isNewVersionKey) {
                            if (keyStrValue.equals("10")) {
                                keyStrValue = "13";
                            } else if (keyStrValue.equals("155")) {
                                keyStrValue = "45";
                            } else if (keyStrValue.equals("47")) {
                                keyStrValue = "191";
                            } else if (keyStrValue.equals("191")) {
                                keyStrValue = "111";
                            }
                        }
                        // The rewritten string must be an integer key code, or parsing throws.
                        int keyCode = Integer.parseInt(keyStrValue);

                        // 创建按钮
                        if (MouseButtonCode.MouseMiddleClick.getCode() == keyCode) {
                            view = new MiddleMouseButton(floatingService.getOverlay().getContext());
                            buttonLayoutParams = createButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha);
                            buttonTag = ButtonTag.MIDDLE_MOUSE;
                        } else if (MouseButtonCode.MouseRightClick.getCode() == keyCode) {
                            view = new RightMouseButton(floatingService.getOverlay().getContext());
                            buttonLayoutParams = createButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha);
                            buttonTag = ButtonTag.RIGHT_MOUSE;
                        } else if (MouseButtonCode.MouseLeftClick.getCode() == keyCode) {
                            view = new LeftMouseButton(floatingService.getOverlay().getContext());
                            buttonLayoutParams = createButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha);
                            buttonTag = ButtonTag.LEFT_MOUSE;
                        } else {
                            String keyName = InputCodes.getKeyName(keyCode);
                            view = new KeyButton(context, keyName, 0);
                            buttonLayoutParams = createButton(context, view, x, y, buttonWidth, buttonHeight, keyName, finalAlpha);
                            ((KeyButton) view).setBackground(buttonLayoutParams);
                            buttonTag = ButtonTag.DEFAULT;
                        }
                        attachButton(view, buttonTag, buttonLayoutParams);
                    }
                }
            }
        } else if (HotKeyType.DIRECTION.equals(hotKeyType) || HotKeyType.SLIDE_PERSPECTIVEL.equals(hotKeyType) || HotKeyType.SLIDE.equals(hotKeyType)) {
            // 定向滑动、视角切换、 滑动
            for (String config : configs) {
                // Same field layout as the first group, but args[1] is passed on as the placement
                // mode, so the marker is offset from its saved point instead of centred on it.
                String[] args = config.split(",");
                if (args.length > 7) {
                    String keyStrValue = args[0];
                    int x = Integer.parseInt(args[2]);
                    int y = Integer.parseInt(args[3]);

                    x = scaleCoordinate(width, this.screenWidth, x);
                    y = scaleCoordinate(height, this.screenHeight, y);

                    // alignView shifts for "LEFT", "RIGHT", "UP" and "DOWN" and leaves any other
                    // value centred.
                    String type = args[1];
                    // 创建按钮
                    if (!keyStrValue.isEmpty()) {
                        int keyCode = Integer.parseInt(keyStrValue);
                        if (MouseButtonCode.MouseMiddleClick.getCode() == keyCode) {
                            view = new MiddleMouseButton(floatingService.getOverlay().getContext());
                            buttonLayoutParams = createSlideButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha, type);
                            buttonTag = ButtonTag.MIDDLE_MOUSE;
                        } else if (MouseButtonCode.MouseRightClick.getCode() == keyCode) {
                            view = new RightMouseButton(floatingService.getOverlay().getContext());
                            buttonLayoutParams = createSlideButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha, type);
                            buttonTag = ButtonTag.RIGHT_MOUSE;
                        } else if (MouseButtonCode.MouseLeftClick.getCode() == keyCode) {
                            view = new LeftMouseButton(floatingService.getOverlay().getContext());
                            buttonLayoutParams = createSlideButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha, type);
                            buttonTag = ButtonTag.LEFT_MOUSE;
                        } else {
                            String keyName = InputCodes.getKeyName(keyCode);
                            view = new KeyButton(context, keyName, 0);
                            buttonLayoutParams = createSlideButton(context, view, x, y, buttonWidth, buttonHeight, keyName, finalAlpha, type);
                            ((KeyButton) view).setBackground(buttonLayoutParams);
                            buttonTag = ButtonTag.DEFAULT;
                        }
                        attachButton(view, buttonTag, buttonLayoutParams);
                    }
                }
            }
        } else if (HotKeyType.AIM.equals(hotKeyType)) {
            // Aim entries use the same field layout and are centred on their saved point without
            // any offset.
            for (String config : configs) {
                String[] args = config.split(",");
                if (args.length > 7) {
                    String keyStrValue = args[0];
                    int x = Integer.parseInt(args[2]);
                    int y = Integer.parseInt(args[3]);
                    x = scaleCoordinate(width, this.screenWidth, x);
                    y = scaleCoordinate(height, this.screenHeight, y);
                    // 创建按钮
                    if (!keyStrValue.isEmpty()) {
                        int keyCode = Integer.parseInt(keyStrValue);
                        if (MouseButtonCode.MouseMiddleClick.getCode() == keyCode) {
                            view = new MiddleMouseButton(floatingService.getOverlay().getContext());
                            // Aim buttons always use the default 35x35 dp size.
                            buttonLayoutParams = createPlainButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha);
                            buttonTag = ButtonTag.MIDDLE_MOUSE;
                        } else if (MouseButtonCode.MouseRightClick.getCode() == keyCode) {
                            view = new RightMouseButton(floatingService.getOverlay().getContext());
                            buttonLayoutParams = createPlainButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha);
                            buttonTag = ButtonTag.RIGHT_MOUSE;
                        } else if (MouseButtonCode.MouseLeftClick.getCode() == keyCode) {
                            view = new LeftMouseButton(floatingService.getOverlay().getContext());
                            buttonLayoutParams = createPlainButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha);
                            buttonTag = ButtonTag.LEFT_MOUSE;
                        } else {
                            String keyName = InputCodes.getKeyName(keyCode);
                            view = new KeyButton(context, keyName, 0);
                            buttonLayoutParams = createPlainButton(context, view, x, y, buttonWidth, buttonHeight, keyName, finalAlpha);
                            ((KeyButton) view).setBackground(buttonLayoutParams);
                            buttonTag = ButtonTag.DEFAULT;
                        }
                        attachButton(view, buttonTag, buttonLayoutParams);
                    }
                }
            }
        } else if (HotKeyType.FIRE.equals(hotKeyType)) {
            // Fire entries differ from the others: x and y are the first two fields, six or more
            // fields are required, and the marker is always labelled "Fire" with no key code.
            for (String config : configs) {
                String[] args = config.split(",");
                if (args.length > 5) {
                    int x = Integer.parseInt(args[0]);
                    int y = Integer.parseInt(args[1]);
                    x = scaleCoordinate(width, this.screenWidth, x);
                    y = scaleCoordinate(height, this.screenHeight, y);

                    // 创建按钮
                    view = new KeyButton(context, "Fire", 0);
                    buttonLayoutParams = createButton(context, view, x, y, buttonWidth, buttonHeight, "Fire", finalAlpha);
                    buttonTag = ButtonTag.DEFAULT;
                    ((KeyButton) view).setBackground(buttonLayoutParams);
                    attachButton(view, buttonTag, buttonLayoutParams);
                }
            }
        } else if (HotKeyType.VIEWING_ANGLE.equals(hotKeyType) || HotKeyType.MOUSE_INCREMENTAL.equals(hotKeyType)) {
            // 视角速度、鼠标增量
            for (String config : configs) {
                // Same field layout and key-to-widget choice as the first group, without the
                // combined-key handling or key code rewriting.
                String[] args = config.split(",");
                if (args.length > 7) {
                    String keyStrValue = args[0];
                    if (keyStrValue == null || keyStrValue.isEmpty()) {
                        continue;
                    }
                    int x = Integer.parseInt(args[2]);
                    int y = Integer.parseInt(args[3]);

                    x = scaleCoordinate(width, this.screenWidth, x);
                    y = scaleCoordinate(height, this.screenHeight, y);

                    int keyCode = Integer.parseInt(keyStrValue);
                    // 创建按钮
                    if (MouseButtonCode.MouseMiddleClick.getCode() == keyCode) {
                        view = new MiddleMouseButton(floatingService.getOverlay().getContext());
                        buttonLayoutParams = createButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha);
                        buttonTag = ButtonTag.MIDDLE_MOUSE;
                    } else if (MouseButtonCode.MouseRightClick.getCode() == keyCode) {
                        view = new RightMouseButton(floatingService.getOverlay().getContext());
                        buttonLayoutParams = createButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha);
                        buttonTag = ButtonTag.RIGHT_MOUSE;
                    } else if (MouseButtonCode.MouseLeftClick.getCode() == keyCode) {
                        view = new LeftMouseButton(floatingService.getOverlay().getContext());
                        buttonLayoutParams = createButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha);
                        buttonTag = ButtonTag.LEFT_MOUSE;
                    } else {
                        String keyName = InputCodes.getKeyName(keyCode);
                        view = new KeyButton(context, keyName, 0);
                        buttonLayoutParams = createButton(context, view, x, y, buttonWidth, buttonHeight, keyName, finalAlpha);
                        ((KeyButton) view).setBackground(buttonLayoutParams);
                        buttonTag = ButtonTag.DEFAULT;
                    }
                    attachButton(view, buttonTag, buttonLayoutParams);
                }
            }
        } else if (HotKeyType.RIGHT_MOUSE_CLICK_MOVE.equals(hotKeyType)) {

            // Each entry draws three markers around one saved point: the first key shifted left, a
            // right-mouse marker centred, and a second key shifted right.
            for (String config : configs) {
                String[] args = config.split(",");
                if (args.length > 7) {
                    String keyStrValue = args[0];
                    int x = Integer.parseInt(args[2]);
                    int y = Integer.parseInt(args[3]);

                    x = scaleCoordinate(width, this.screenWidth, x);
                    y = scaleCoordinate(height, this.screenHeight, y);

                    // Unlike the first group there is no `continue`; an empty key field skips all
                    // three markers for that entry.
                    if (keyStrValue != null && !keyStrValue.isEmpty()) {
                        int keyCode = Integer.parseInt(keyStrValue);
                        // 创建按钮
                        if (MouseButtonCode.MouseMiddleClick.getCode() == keyCode) {
                            view = new MiddleMouseButton(floatingService.getOverlay().getContext());
                            buttonLayoutParams = createSlideButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha, "LEFT");
                            buttonTag = ButtonTag.MIDDLE_MOUSE;
                        } else if (MouseButtonCode.MouseLeftClick.getCode() == keyCode) {
                            view = new LeftMouseButton(floatingService.getOverlay().getContext());
                            buttonLayoutParams = createSlideButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha, "LEFT");
                            buttonTag = ButtonTag.LEFT_MOUSE;
                        } else {
                            String keyName = InputCodes.getKeyName(keyCode);
                            view = new KeyButton(context, keyName, 0);
                            buttonLayoutParams = createSlideButton(context, view, x, y, buttonWidth, buttonHeight, keyName, finalAlpha, "LEFT");
                            ((KeyButton) view).setBackground(buttonLayoutParams);
                            buttonTag = ButtonTag.DEFAULT;
                        }
                        attachButton(view, buttonTag, buttonLayoutParams);

                        // 加载右键
                        view = new RightMouseButton(floatingService.getOverlay().getContext());
                        buttonLayoutParams = createPlainButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha);
                        buttonTag = ButtonTag.RIGHT_MOUSE;
                        attachButton(view, buttonTag, buttonLayoutParams);

                        // 加载配置的第二按键
                        int secondKey = InputCodes.getKeyCode("Z");
                        if (args.length >= 11) {
                            String secondKeyStr = args[10];
                            if (secondKeyStr != null && !secondKeyStr.isEmpty()) {
                                secondKeyStr = args[10];
                                if (!"-1".equals(secondKeyStr)) {
                                    secondKey = Integer.parseInt(secondKeyStr);
                                }
                            }
                        }

                        // 鼠标按键按第一按键判断，其余使用第二按键的名称
                        if (MouseButtonCode.MouseMiddleClick.getCode() == keyCode) {
                            view = new MiddleMouseButton(floatingService.getOverlay().getContext());
                            buttonLayoutParams = createSlideButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha, "RIGHT");
                            buttonTag = ButtonTag.MIDDLE_MOUSE;
                        } else if (MouseButtonCode.MouseLeftClick.getCode() == keyCode) {
                            view = new LeftMouseButton(floatingService.getOverlay().getContext());
                            buttonLayoutParams = createSlideButton(context, view, x, y, buttonWidth, buttonHeight, null, finalAlpha, "RIGHT");
                            buttonTag = ButtonTag.LEFT_MOUSE;
                        } else {
                            String keyName = InputCodes.getKeyName(secondKey);
                            view = new KeyButton(context, keyName, 0);
                            buttonLayoutParams = createSlideButton(context, view, x, y, buttonWidth, buttonHeight, keyName, finalAlpha, "RIGHT");
                            ((KeyButton) view).setBackground(buttonLayoutParams);
                            buttonTag = ButtonTag.DEFAULT;
                        }
                        attachButton(view, buttonTag, buttonLayoutParams);
                    }
                }
            }
        } else if (HotKeyType.VIRAIM.equals(hotKeyType)) {
            // 加载虚拟瞄准
            for (String config : configs) {
                // Virtual aim entries need six or more fields: the first two are scaled as a point
                // and fields five and six are scaled as the frame size.
                String[] args = config.split(",");
                if (args.length > 5) {
                    // 绘制框
                    int rectX = Integer.parseInt(args[0]);
                    int rectY = Integer.parseInt(args[1]);

                    rectX = scaleCoordinate(width, this.screenWidth, rectX);
                    rectY = scaleCoordinate(height, this.screenHeight, rectY);

                    // The scaled width and height go to createAimButton as w and h, where dpToPx
                    // converts them; rectX and rectY are the point its centerView centres the
                    // frame on.
                    int rectRight = Integer.parseInt(args[4]);
                    int rectBottom = Integer.parseInt(args[5]);
                    rectRight = scaleCoordinate(width, this.screenWidth, rectRight);
                    rectBottom = scaleCoordinate(height, this.screenHeight, rectBottom);

                    GameHotKeyShowForVirAim virAim = new GameHotKeyShowForVirAim(floatingService.getOverlay().getContext());
                    // These defaults apply when fewer than nine fields are present; they skip the
                    // switch, so the default style keeps size 0 and the frame is not shrunk.
                    String aimColor = "#FFFFFF";
                    String aimStyle = "_aimStyle1";
                    float aimSize = 0;
                    if (args.length >= 9) {
                        aimStyle = args[6];
                        aimSize = Float.parseFloat(args[7]);
                        aimColor = args[8];

                        // Styles 1 to 7 quarter the saved size and style 8 doubles it. Style 1
                        // also shrinks the frame by 15 in each dimension. An unrecognised style
                        // keeps the raw size.
                        switch (aimStyle) {
                            case "_aimStyle1": {
                                // 准心1
                                aimSize = aimSize / 4;
                                rectRight -= 15;
                                rectBottom -= 15;
                            }
                            break;
                            case "_aimStyle2": {
                                // 准心2
                                aimSize = aimSize / 4;
                            }
                            break;
                            case "_aimStyle3": {
                                // 准心3
                                aimSize = aimSize / 4;
                            }
                            break;
                            case "_aimStyle4": {
                                // 准心4
                                aimSize = aimSize / 4;
                            }
                            break;
                            case "_aimStyle5": {
                                // 准心5
                                aimSize = aimSize / 4;
                            }
                            break;
                            case "_aimStyle6": {
                                // 准心6
                                aimSize = aimSize / 4;
                            }
                            break;
                            case "_aimStyle7": {
                                // 准心7
                                aimSize = aimSize / 4;
                            }
                            break;
                            case "_aimStyle8": {
                                // 准心8
                                aimSize = aimSize * 2;
                            }
                            break;
                        }
                    }
                    // The aim frame is tagged VIR_AIM, so clearViews removes it while
                    // refreshOpacity leaves its opacity alone.
                    virAim.setAim(aimStyle, aimColor, aimSize);
                    buttonLayoutParams = this.createAimButton(context, virAim, rectX, rectY, rectRight, rectBottom, null, finalAlpha);
                    buttonTag = ButtonTag.VIR_AIM;
                    attachButton(virAim, buttonTag, buttonLayoutParams);
                }
            }
        } else if (HotKeyType.SLIDE_ATTACK.equals(hotKeyType)) {
            // The value for this type is a JSON array parsed with Gson; malformed JSON throws
            // before any of its markers are added.
            Object jsonConfig = hotKeyStorage.get(hotKeyType.name());
            // 解析json
            Gson gsonObj = new Gson();
            List<SlideAttackDataModel> list = gsonObj.fromJson(jsonConfig.toString(), new TypeToken<List<SlideAttackDataModel>>() {
            }.getType());

            for (SlideAttackDataModel model : list) {
                // ViewRect holds "left,top,width,height" as fractions that are multiplied by the
                // saved resolution directly, with no scaleCoordinate step.
                String[] _ViewRects = model.ViewRect.split(",");

                // Example: with a saved resolution of 1920x1080 and ViewRect "0.5,0.5,0.25,0.2",
                // left is 960, top 540, size 480x216, and the centre is (1200, 648).
                int left = (int) (width * Double.parseDouble(_ViewRects[0]));
                int top = (int) (height * Double.parseDouble(_ViewRects[1]));
                int _width = (int) (width * Double.parseDouble(_ViewRects[2]));
                int _height = (int) (height * Double.parseDouble(_ViewRects[3]));

                int center_x = left + _width / 2;
                int center_y = top + _height / 2;

                int centerKey = model.CenterKey;
                // Five markers are placed for each model: one at the centre and one just inside
                // each edge of the rectangle.
                addKeyButton(finalAlpha, centerKey, center_x, center_y, buttonWidth, buttonHeight);

                {
                    int tmp_center_x = center_x;
                    // The top marker's centre is half a button height below the top edge, so the
                    // whole marker sits inside the rectangle; the other three edges use the same
                    // inset.
                    int tmp_center_y = top + DeviceInfoUtil.dpToPx(context, buttonHeight) / 2;
                    int key = model.TopKey;
                    addKeyButton(finalAlpha, key, tmp_center_x, tmp_center_y, buttonWidth, buttonHeight);
                }

                {
                    int tmp_center_x = center_x;
                    int tmp_center_y = top + _height - DeviceInfoUtil.dpToPx(context, buttonHeight) / 2;
                    int key = model.BottomKey;
                    addKeyButton(finalAlpha, key, tmp_center_x, tmp_center_y, buttonWidth, buttonHeight);
                }

                {
                    int tmp_center_x = left + DeviceInfoUtil.dpToPx(context, buttonWidth) / 2;
                    int tmp_center_y = center_y;
                    int key = model.LeftKey;
                    addKeyButton(finalAlpha, key, tmp_center_x, tmp_center_y, buttonWidth, buttonHeight);
                }

                {
                    int tmp_center_x = left + _width - DeviceInfoUtil.dpToPx(context, buttonWidth) / 2;
                    int tmp_center_y = center_y;
                    int key = model.RightKey;
                    addKeyButton(finalAlpha, key, tmp_center_x, tmp_center_y, buttonWidth, buttonHeight);
                }
            }
        } else if (HotKeyType.PINCH_ZOOM.equals(hotKeyType)) {
            Object jsonConfig = hotKeyStorage.get(hotKeyType.name());
            // 解析json
            Gson gsonObj = new Gson();
            // Same JSON and ViewRect handling as slide attack, again against the saved resolution.
            List<PinchZoomDataModel> list = gsonObj.fromJson(jsonConfig.toString(), new TypeToken<List<PinchZoomDataModel>>() {
            }.getType());

            for (PinchZoomDataModel model : list) {
                String[] _ViewRects = model.ViewRect.split(",");

                int left = (int) (width * Double.parseDouble(_ViewRects[0]));
                int top = (int) (height * Double.parseDouble(_ViewRects[1]));
                int _width = (int) (width * Double.parseDouble(_ViewRects[2]));
                int _height = (int) (height * Double.parseDouble(_ViewRects[3]));

                int center_x = left + _width / 2;
                int center_y = top + _height / 2;

                // The zoom-min and zoom-max markers sit half a button width left and right of the
                // centre; with a 100-pixel button and centre x 1200, they land at 1150 and 1250.
                int left_x = center_x - DeviceInfoUtil.dpToPx(context, buttonWidth) / 2;
                int right_x = center_x + DeviceInfoUtil.dpToPx(context, buttonWidth) / 2;

                // 加载捏合缩放最小缩放键位
                addKeyButton(finalAlpha, model.ZoomMinKey, left_x, center_y, buttonWidth, buttonHeight);

                // 加载捏合缩放最大缩放键位
                addKeyButton(finalAlpha, model.ZoomMaxKey, right_x, center_y, buttonWidth, buttonHeight);
            }
        } else if (HotKeyType.ROULETTE_SELECTION.equals(hotKeyType)) {
            // 轮盘选择
            Object jsonConfig = hotKeyStorage.get(hotKeyType.name());
            // 解析json
            Gson gsonObj = new Gson();
            // Each roulette model yields one marker at the centre of its ViewRect, computed the
            // same way as for the other JSON types.
            List<RouletteSelectionDataModel> list = gsonObj.fromJson(jsonConfig.toString(), new TypeToken<List<RouletteSelectionDataModel>>() {
            }.getType());

            for (RouletteSelectionDataModel model : list) {

                String[] _ViewRects = model.ViewRect.split(",");

                int left = (int) (width * Double.parseDouble(_ViewRects[0]));
                int top = (int) (height * Double.parseDouble(_ViewRects[1]));
                int _width = (int) (width * Double.parseDouble(_ViewRects[2]));
                int _height = (int) (height * Double.parseDouble(_ViewRects[3]));

                int center_x = left + _width / 2;
                int center_y = top + _height / 2;

                // 加载轮盘选择热键按钮
                addKeyButton(finalAlpha, model.HotKey, center_x, center_y, buttonWidth, buttonHeight);
            }
        }
    }

    /**
     * Turns dp sizes into pixel layout params, labels the view when it is an AppCompatTextView and
     * text is given, applies opacity, and then has centerView set the margins so the view's centre
     * lands on (x, y).
     */
    private FrameLayout.LayoutParams createButton(Context context, View view, int x, int y, int w, int h, String text, float alpha) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DeviceInfoUtil.dpToPx(context, w), DeviceInfoUtil.dpToPx(context, h));
        // 设置文本
        if (text != null && view instanceof AppCompatTextView) {
            AppCompatTextView textView = (AppCompatTextView) view;
            textView.setText(text);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
        }
        // 设置透明度
        if (alpha != -1) {
            view.setAlpha(alpha);
        }
        centerView(view, x, y, params);
        return params;
    }

    /**
     * Performs the same steps as createButton and is used for aim markers and the centred
     * right-mouse marker.
     */
    private FrameLayout.LayoutParams createPlainButton(Context context, View view, int x, int y, int w, int h, String text, float alpha) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DeviceInfoUtil.dpToPx(context, w), DeviceInfoUtil.dpToPx(context, h));
        // 设置文本
        if (text != null && view instanceof AppCompatTextView) {
            AppCompatTextView textView = (AppCompatTextView) view;
            textView.setText(text);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
        }
        // 设置透明度
        if (alpha != -1) {
            view.setAlpha(alpha);
        }
        centerView(view, x, y, params);
        return params;
    }

    // 创建滑动按钮
    private FrameLayout.LayoutParams createSlideButton(Context context, View view, int x, int y, int w, int h, String text, float alpha, String mode) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DeviceInfoUtil.dpToPx(context, w), DeviceInfoUtil.dpToPx(context, h));

        // 设置文本
        if (text != null && view instanceof AppCompatTextView) {
            AppCompatTextView textView = (AppCompatTextView) view;
            textView.setText(text);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
        }
        // 设置透明度
        if (alpha != -1) {
            view.setAlpha(alpha);
        }

        // 对齐按钮
        alignView(view, x, y, params, mode);
        return params;
    }

    /**
     * Used for the virtual aim frame, where w and h are the scaled frame size rather than the
     * fixed button size.
     */
    private FrameLayout.LayoutParams createAimButton(Context context, View view, int x, int y, int w, int h, String text, float alpha) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DeviceInfoUtil.dpToPx(context, w), DeviceInfoUtil.dpToPx(context, h));
        // 设置文本
        if (text != null && view instanceof AppCompatTextView) {
            AppCompatTextView textView = (AppCompatTextView) view;
            textView.setText(text);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
        }
        // 设置透明度
        if (alpha != -1) {
            view.setAlpha(alpha);
        }
        centerView(view, x, y, params);
        return params;
    }

    /**
     * Example: 47 gives 0.47, times 10 is 4.7, which rounds to 5 and returns 0.5; 44 gives 4.4,
     * which rounds to 4 and returns 0.4.
     */
    private float roundScale(int p) {
        float value = p / 100f;
        return (float) (Math.round(value * 10) / 10f);
    }

    /**
     * Scales a coordinate by current/base, with the ratio kept to six decimals using HALF_UP, and
     * truncates the product with intValue. Example: base 1080, current 1440, y = 540 gives ratio
     * 1.333333, product 719.99982 and result 719. A base of 0 makes divide throw
     * ArithmeticException.
     */
    private int scaleCoordinate(int baseScale, int currentScale, int coordinate) {
        BigDecimal baseScaleBig = BigDecimal.valueOf(baseScale);
        BigDecimal currentScaleBig = BigDecimal.valueOf(currentScale);
        BigDecimal coordinateBig = BigDecimal.valueOf(coordinate);
        BigDecimal scaleRatioBig = currentScaleBig.divide(baseScaleBig, 6, RoundingMode.HALF_UP);
        int result = scaleRatioBig.multiply(coordinateBig).intValue();
        scaleRatio = scaleRatioBig.doubleValue();
        return result;
    }

    /**
     * Uses the larger of the param width and a KeyButton's measured width, so long labels stay
     * centred. For example, width 100, measured 140 and x 500 give leftMargin 430. Margins are
     * clamped at 0, which pushes markers near the top or left edge inside, while the right and
     * bottom edges are not clamped.
     */
    public void centerView(View v, int x, int y, FrameLayout.LayoutParams params) {
        int wt = params.width;
        // 读取长度
        int w = 0;
        if (v instanceof KeyButton) {
            w = ((KeyButton) v).measureWidth(this.context, params);
        }
        if (w > wt) {
            wt = w;
        }
        int absoluteX = x - wt / 2;
        int absoluteY = y - params.height / 2;
        params.leftMargin = Math.max(absoluteX, 0);
        params.topMargin = Math.max(absoluteY, 0);
    }

    /**
     * Centres the view like centerView, then offsets it by mode before clamping margins at 0.
     */
    public void alignView(View target, int x, int y, FrameLayout.LayoutParams params, String mode) {
        int wt = params.width;

        // 读取长度
        int w = 0;
        if (target instanceof KeyButton) {
            w = ((KeyButton) target).measureWidth(this.context, params);
        }
        if (w > wt) {
            wt = w;
        }

        int absoluteX = x - wt / 2;
        int absoluteY = y - params.height / 2;

        // 左右按钮占用一格按钮，上下按钮各占一格、同x轴锁定
        switch (mode) {
            case "LEFT":
                // 向左偏移一个宽度
                absoluteX -= wt > params.height ? wt / 2 + params.height / 4 : params.height;
                break;
            case "RIGHT":
                // 向右偏移一个宽度
                absoluteX += wt > params.height ? wt / 2 + params.height / 4 : params.height;
                break;
            case "UP":
                // 向上偏移一个高度
                absoluteY -= params.height;
                break;
            case "DOWN":
                // 向下偏移一个高度
                absoluteY += params.height;
                break;
        }

        params.leftMargin = Math.max(absoluteX, 0);
        params.topMargin = Math.max(absoluteY, 0);
    }
}
