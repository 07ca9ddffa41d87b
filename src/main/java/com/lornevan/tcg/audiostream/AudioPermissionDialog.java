/*
 * Shows a one-button dialog that sends the user to a screen where this app's permissions can be
 * granted. When the button is tapped, the device manufacturer string picks an intent for a vendor
 * permission manager screen, and devices that match no branch get the standard application details
 * screen. If launching that intent throws, the general settings screen opens instead, and the
 * activity then finishes in every case.
 */
package com.lornevan.tcg.audiostream;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lornevan.tcg.R;

import java.util.Locale;

public class AudioPermissionDialog extends Activity {
    /**
     * Log tag for the manufacturer value and for launch failures.
     */
    final String tag = "AudioPermissionDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_permission_dialog);

        Button btn = findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String manufacturer = Build.MANUFACTURER;
                Log.i(tag,"Build.MANUFACTURER:" + manufacturer);
                // Upper-casing with Locale.ROOT keeps the match independent of the device
                // language; the checks below use contains, so the first branch whose text appears
                // anywhere in the string wins, which makes their order matter.
                manufacturer = manufacturer.toUpperCase(Locale.ROOT);
                Intent intent = new Intent();
                if(manufacturer.contains("HUAWEI")){
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Vendor screens read the target package from an extra; this branch and most
                    // others use the key packageName, while one branch below uses extra_pkgname.
                    intent.putExtra("packageName",getPackageName());
                    ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");//华为权限管理
                    intent.setComponent(comp);
                }else if(manufacturer.contains("MEIZU")){
                    // This branch names only an action and a category, so the system resolves
                    // which activity handles it.
                    intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("packageName", getPackageName());
                }else if(manufacturer.contains("XIAOMI")){
                    intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    intent.setComponent(new ComponentName("com.miui.securitycenter",
                            "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
                    intent.putExtra("extra_pkgname", getPackageName());
                }else if(manufacturer.contains("SONY")){
                    intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("packageName",getPackageName());
                    ComponentName comp = new ComponentName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity");//索尼权限管理
                    intent.setComponent(comp);
                }else if(manufacturer.contains("OPPO")){
                    intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("packageName",getPackageName());
                    ComponentName comp = new ComponentName("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity");//OPPO权限管理
                    intent.setComponent(comp);
                }else if(manufacturer.contains("LG")){
                    intent = new Intent("android.intent.action.MAIN");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("packageName", getPackageName());
                    ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.Settings$AccessLockSummaryActivity");//Lg权限管理
                    intent.setComponent(comp);
                }else if(manufacturer.contains("LETV")) {
                    intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("packageName", getPackageName());
                    ComponentName comp = new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.PermissionAndApps");//乐视
                    intent.setComponent(comp);
                }else{
                    // Fallback for unmatched manufacturers: the details settings action with a
                    // package URI opens this app's own page in the platform settings app.
                    intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                }
                // startActivity throws when the named component is absent or cannot be started,
                // which happens on devices whose vendor app differs; the general settings screen
                // is then opened as a last resort.
                try {
                    startActivity(intent);
                } catch(Exception e) {
                    Log.w(tag, "Not found activity", e);
                    intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                }
                // Finishing after the launch removes the dialog so the user does not come back to
                // it from settings.
                finish();
            }
        });

    }
}
