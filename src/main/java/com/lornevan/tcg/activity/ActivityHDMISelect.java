/*
 * Shows a static HDMI help screen: onCreate fills the shared help-guide layout with a title, makes
 * the back button close the activity, hides the scan button, and picks a picture by the current
 * language.
 */
package com.lornevan.tcg.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevan.tcg.R;
import app.util.LocaleUtil;

/**
 * Function : Show the hdmi help picture
 * 
 * */
public class ActivityHDMISelect extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(com.lornevan.tcg.R.layout.activity_hdmi_select);
		
		TextView tv = findViewById(R.id.helpGuidTitleText);
		tv.setText(R.string.hdmi_select_title);
		ImageView backBtn = findViewById(R.id.helpGuidBackBtn);
		backBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
		
		// Hide the scan button
		LinearLayout layout = findViewById(R.id.helpGuidScanBtn);
		layout.setVisibility(View.GONE);
		
		String language = LocaleUtil.getLanguage();
		// Only "zh-CN" (case ignored) gets the Chinese picture; any other language value gets the
		// English one.
		if(language.equalsIgnoreCase("zh-CN")){
			// Chinese picture
			ImageView img = findViewById(R.id.img_picture);
			img.setImageResource(R.drawable.help_hdmi);
		}else{
			ImageView img = findViewById(R.id.img_picture);
			img.setImageResource(R.drawable.help_hdmi_en);
		}
		
	}

	/**
	 * Empty, so this hook does not re-pick the picture.
	 */
	@Override
	protected void onLanguageChanged() {
		// nothing
	}


}
