/*
 * Lets the user pick the app language from thirteen rows, auto plus twelve languages, each with a
 * check image. bindViews wires every row and the back row to onClick and marks the stored
 * selection without saving it again. A tap saves the row's index through LanguageUtil.setLanguage
 * and updates the checks. Then onLanguageChanged restarts this screen in a fresh task, where
 * bindViews reads the selection again. Back, by the back row or the back key, returns to
 * ActivitySetting.
 */
package com.lornevan.tcg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lornevan.tcg.R;
import com.lornevan.tcg.root.MaApplication;

import app.util.LanguageSettings;
import app.util.LanguageUtil;

/**
 * This activity is the single click listener for every row, so a new row needs both a
 * setOnClickListener call in bindViews and a case in onClick.
 */
public class ActivityLanguageSetting extends BaseActivity implements View.OnClickListener {
    /**
     * One check image per language row; setCheckVisibility sets all thirteen together, so after
     * any index in 0–12 exactly one shows.
     */
    ImageView autoCheck;
    ImageView chineseCheck;
    ImageView englishCheck;
    ImageView jaCheck;
    ImageView koCheck;
    ImageView arCheck;
    ImageView deCheck;
    ImageView ptCheck;
    ImageView esCheck;
    ImageView ruCheck;
    ImageView chineseTwCheck;
    ImageView frCheck;
    ImageView trCheck;

    LinearLayout backButton;

    /**
     * Row containers whose ids onClick maps to indexes 0–12.
     */
    LinearLayout autoButton;
    LinearLayout chineseButton;
    LinearLayout englishButton;
    LinearLayout jaButton;
    LinearLayout koButton;
    LinearLayout arButton;
    LinearLayout deButton;
    LinearLayout ptButton;
    LinearLayout esButton;
    LinearLayout ruButton;
    LinearLayout chineseTwButton;
    LinearLayout frButton;
    LinearLayout trButton;

    private void bindViews() {
        backButton = findViewById(R.id.back);

        autoButton = findViewById(R.id.language_auto);
        chineseButton = findViewById(R.id.language_chinese);
        englishButton = findViewById(R.id.language_english);
        jaButton = findViewById(R.id.language_ja);
        koButton = findViewById(R.id.language_ko);
        arButton = findViewById(R.id.language_ar);
        deButton = findViewById(R.id.language_de);
        ptButton = findViewById(R.id.language_pt);
        esButton = findViewById(R.id.language_es);
        ruButton = findViewById(R.id.language_ru);
        chineseTwButton = findViewById(R.id.language_chinese_tw);
        frButton = findViewById(R.id.language_fr);
        trButton = findViewById(R.id.language_tr);

        autoCheck = findViewById(R.id.img_auto);
        chineseCheck = findViewById(R.id.img_chinese);
        englishCheck = findViewById(R.id.img_english);
        jaCheck = findViewById(R.id.img_ja);
        koCheck = findViewById(R.id.img_ko);
        arCheck = findViewById(R.id.img_ar);
        deCheck = findViewById(R.id.img_de);
        ptCheck = findViewById(R.id.img_pt);
        esCheck = findViewById(R.id.img_es);
        ruCheck = findViewById(R.id.img_ru);
        chineseTwCheck = findViewById(R.id.img_chinese_tw);
        frCheck = findViewById(R.id.img_fr);
        trCheck = findViewById(R.id.img_tr);

        // All fourteen rows share one listener, and onClick tells them apart by view id.
        backButton.setOnClickListener(this);
        autoButton.setOnClickListener(this);
        chineseButton.setOnClickListener(this);
        englishButton.setOnClickListener(this);
        jaButton.setOnClickListener(this);
        koButton.setOnClickListener(this);
        arButton.setOnClickListener(this);
        deButton.setOnClickListener(this);
        ptButton.setOnClickListener(this);
        esButton.setOnClickListener(this);
        ruButton.setOnClickListener(this);
        chineseTwButton.setOnClickListener(this);
        frButton.setOnClickListener(this);
        trButton.setOnClickListener(this);

        // Unless MaApplication.isInternational() is true, only the auto, Chinese and English rows remain. Hidden
        // rows keep their listeners and check images, so a stored index for a hidden language
        // still sets its check.
        if(!MaApplication.isInternational()) {
            jaButton.setVisibility(View.GONE);
            koButton.setVisibility(View.GONE);
            arButton.setVisibility(View.GONE);
            deButton.setVisibility(View.GONE);
            ptButton.setVisibility(View.GONE);
            esButton.setVisibility(View.GONE);
            ruButton.setVisibility(View.GONE);
            chineseTwButton.setVisibility(View.GONE);
            frButton.setVisibility(View.GONE);
            trButton.setVisibility(View.GONE);
        }

        // The stored index is only displayed here (saveSelection false), so opening the screen
        // never writes the setting back.
        int languageSelect = LanguageSettings.getInstance(getBaseContext()).getLanguageSelect();
        applyLanguageSelection(languageSelect, false);
    }

    /**
     * The index order differs from setCheckVisibility's argument order. For 0 and for 3 to 12 the
     * visible argument sits at position index + 1, for example 3 shows the fourth (jaCheck).
     * Indexes 1 and 2 are swapped: 1 shows the third argument (enCheck) and 2 shows the second
     * (cnCheck).
     */
    private void applyLanguageSelection(int index, boolean saveSelection) {
        if (saveSelection) {
            // Only click handling passes true, so the setting is written once per tap, before the
            // checks change and before onLanguageChanged restarts the screen.
            LanguageUtil.setLanguage(this, index);
        }

        // An index outside 0–12 matches no case and leaves every check as the layout or an earlier
        // call left it.
        switch (index) {
            case 0: // auto
                setCheckVisibility(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE);
                break;
            case 1: // English
                setCheckVisibility(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE);
                break;
            case 2: // Chinese
                setCheckVisibility(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE);
                break;
            case 3: // Japanese
                setCheckVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE);
                break;
            case 4: // Korean
                setCheckVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE);
                break;
            case 5: // Arabic
                setCheckVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE);
                break;
            case 6: // German
                setCheckVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE);
                break;
            case 7: // Portuguese
                setCheckVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE);
                break;
            case 8: // Spanish
                setCheckVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE);
                break;
            case 9: // Russian
                setCheckVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE);
                break;
            case 10: // Chinese Traditional
                setCheckVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.INVISIBLE);
                break;
            case 11: // French
                setCheckVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.VISIBLE, View.INVISIBLE);
                break;
            case 12: // Turkish
                setCheckVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onLanguageChanged() {
        // NEW_TASK together with CLEAR_TASK removes every activity already in the task, this
        // instance included, so the recreated screen builds its views and checks from the stored
        // setting.
        Log.i(logTag, "refreshLanguage()");
        final Intent intent = new Intent(this, ActivityLanguageSetting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Arguments run auto, Chinese, English, then Japanese through Turkish in field order, and each
     * goes straight to its image. Callers pass INVISIBLE rather than GONE, which keeps each hidden
     * check's space so the rows do not shift.
     */
    void setCheckVisibility(int autoCheckVis, int cnCheckVis, int enCheckVis, int jaCheckVis, int koCheckVis, int arCheckVis,
                            int deCheckVis, int ptCheckVis, int esCheckVis, int ruCheckVis, int cntwCheckVis, int frCheckVis, int trCheckVis) {
        autoCheck.setVisibility(autoCheckVis);
        chineseCheck.setVisibility(cnCheckVis);
        englishCheck.setVisibility(enCheckVis);
        jaCheck.setVisibility(jaCheckVis);
        koCheck.setVisibility(koCheckVis);
        arCheck.setVisibility(arCheckVis);
        deCheck.setVisibility(deCheckVis);
        ptCheck.setVisibility(ptCheckVis);
        esCheck.setVisibility(esCheckVis);
        ruCheck.setVisibility(ruCheckVis);
        chineseTwCheck.setVisibility(cntwCheckVis);
        frCheck.setVisibility(frCheckVis);
        trCheck.setVisibility(trCheckVis);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // The ids map to indexes in the same order as applyLanguageSelection's cases. A tap on the
        // row that is already selected still saves and restarts.
        switch (v.getId()) {
            case R.id.language_auto:
                applyLanguageSelection(0, true);
                onLanguageChanged();
                break;
            case R.id.language_english:
                applyLanguageSelection(1, true);
                onLanguageChanged();
                break;
            case R.id.language_chinese:
                applyLanguageSelection(2, true);
                onLanguageChanged();
                break;
            case R.id.language_ja:
                applyLanguageSelection(3, true);
                onLanguageChanged();
                break;
            case R.id.language_ko:
                applyLanguageSelection(4, true);
                onLanguageChanged();
                break;
            case R.id.language_ar:
                applyLanguageSelection(5, true);
                onLanguageChanged();
                break;
            case R.id.language_de:
                applyLanguageSelection(6, true);
                onLanguageChanged();
                break;
            case R.id.language_pt:
                applyLanguageSelection(7, true);
                onLanguageChanged();
                break;
            case R.id.language_es:
                applyLanguageSelection(8, true);
                onLanguageChanged();
                break;
            case R.id.language_ru:
                applyLanguageSelection(9, true);
                onLanguageChanged();
                break;
            case R.id.language_chinese_tw:
                applyLanguageSelection(10, true);
                onLanguageChanged();
                break;
            case R.id.language_fr:
                applyLanguageSelection(11, true);
                onLanguageChanged();
                break;
            case R.id.language_tr:
                applyLanguageSelection(12, true);
                onLanguageChanged();
                break;
            // If ActivitySetting is already in the task, CLEAR_TOP finishes the activities above
            // it. This screen finishes itself too: after a language change the task holds only it.
            case R.id.back:
                intent = new Intent(this, ActivitySetting.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the tag is already set while the base setup runs.
        logTag = "ActivityLanguageSetting";
        super.onCreate(savedInstanceState);
        setNoTitleContentView(R.layout.activity_language_setting);
        // bindViews must follow the content view, because findViewById returns null for views that
        // are not yet in the layout.
        bindViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unlike the back row's CLEAR_TOP, REORDER_TO_FRONT moves an existing ActivitySetting to
        // the front without finishing the activities above it, or creates one if none is in the
        // task.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final Intent intent = new Intent(this, ActivitySetting.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
