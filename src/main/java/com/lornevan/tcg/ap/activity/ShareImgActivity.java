package com.lornevan.tcg.ap.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;
import com.lornevan.tcg.root.MaApplication;
import app.command.CommandSender;
import app.control.ControlSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives ACTION_SEND shares. A single image is shown and its path reported with command 141.
 * Text is shown and a content_type 2 message is sent. ACTION_SEND_MULTIPLE is refused.
 */
public class ShareImgActivity extends BaseActivity {

    final String tag = "ShareImgActivity";
    TextView writeTextView;
    TextView shareTitleView;
    ImageView imageView;

    @Override
    protected void onLanguageChanged() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNoTitleContentView(R.layout.share_img_layout);

        imageView= findViewById(R.id.img);
        shareTitleView= findViewById(R.id.text_share);
        writeTextView= findViewById(R.id.text_write);
        TextView shareText= findViewById(R.id.text);
        SpannableStringBuilder stringBuilder=new SpannableStringBuilder();
        Drawable drawable = getResources().getDrawable(R.drawable.copy_to_c);
        // Makes an 18 dp square icon, e.g. density 2.0 gives 36 px.
        drawable.setBounds(0, 0, dipToPx(18),dipToPx(18));
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        // The trailing space is the character the icon span replaces, since the span covers only
        // the last character.
        SpannableString spannableString = new SpannableString(getString(R.string.text_share_text2)+" ");
        spannableString.setSpan(imageSpan, spannableString.length() - 1, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder.append(spannableString);
        stringBuilder.append(getString(R.string.text_share_text3));
        shareText.setText(stringBuilder);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Frees the shown bitmap on every pause. onResume decodes it again from the intent, so
        // each pause/resume cycle reloads the image.
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        if(null != drawable){
            Bitmap bitmap = drawable.getBitmap();
            if(null != bitmap){
                bitmap.recycle();
            }
            imageView.setImageBitmap(null);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        ((MaApplication)getApplication()).setTimestamp(Calendar.getInstance().getTimeInMillis());
        handleShareIntent();
        super.onResume();
    }

    private int dipToPx(int dip) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5f rounds to the nearest pixel, e.g. density 1.5 × 18 = 27.0 gives 27.
        int px = (int) (density * dip + 0.5f);
        Log.i("ShareImgActivity","dipValue:"+px);
        return px;
    }

    private void handleShareIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if(Intent.ACTION_SEND.equals(action)&&type!=null){
            if(type.startsWith("image/")){
                writeTextView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                shareTitleView.setText(getString(R.string.text_share,getString(R.string.text_share_picture)));
                shareImage(intent);
            }else if(type.startsWith("text/")){
                writeTextView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                shareTitleView.setText(getString(R.string.text_share,getString(R.string.text_share_text)));
                shareText(intent);
            }else{
                Log.i(tag,"share type["+type+"]");
            }
        }else if(Intent.ACTION_SEND_MULTIPLE.equals(action)&&type!=null){
            shareTitleView.setText(getString(R.string.text_share,getString(R.string.text_share_picture)));
            writeTextView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Toast toast = Toast.makeText(getBaseContext(), R.string.text_share_only, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Only single items are handled. Multiple shares get a toast and the screen closes.
            finish();
        }
    }

    private void shareImage(Intent intent) {
        Uri uri = intent
                .getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            return;
        }
        // Prefers the MediaStore DATA column and falls back to the URI path with the storage
        // prefix rewritten. For example, "/storage/emulated/0/DCIM/a.jpg" becomes
        // "/sdcard/DCIM/a.jpg".
        String path=getRealPathFromUri(uri);
        if(path==null){
            path=uri.getPath();
            if(path.contains("emulated/0")){
                path=path.replace("/storage/emulated/0/","/sdcard/");
            }else if(path.contains("emulated/1")){
                path=path.replace("/storage/emulated/1/","/sdcard/");
            }
        }
        Log.i(tag,"path:"+path);
        File file=new File(path);
        // A missing file is only logged. decodeFile then returns null, so the view is cleared and
        // the path is still reported.
        if(!file.exists())
            Log.e(tag,"################### File["+path+"] not exists !");
        if (uri != null) {
            Bitmap bitmap=loadSampledBitmap(path);
            imageView.setImageBitmap(bitmap);
            reportImagePath(bitmap,path);
        }
    }

    private void shareText(Intent intent) {
        MaApplication app=(MaApplication)getApplication();
        CommandSender commandSender = CommandSender.getInstance(getApplicationContext(), app);
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Falls back to reading the EXTRA_STREAM content as UTF-8. On failure, text stays null and
        // nothing is shown or sent.
        if(text==null){
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                try {
                    text =readStream(getContentResolver().openInputStream(uri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if(text!=null){
            writeTextView.setText("\""+text+"\"");
            try {
                JSONObject jObj = new JSONObject();
                // The payload carries only content_type 2. The length argument is the byte count
                // of the same JSON string.
                jObj.put("content_type", 2);
                List<byte[]> objList = new ArrayList<byte[]>();
                objList.add(jObj.toString().getBytes());
                commandSender.sendListAsync(141, jObj.toString().getBytes().length, objList);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    private String readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i = -1;
        byte[] buffer=new byte[1024];
        // Decodes only after all chunks are collected, so a multi-byte UTF-8 character split
        // across two 1024-byte reads stays intact.
        while ((i = inputStream.read(buffer)) != -1) {
            bo.write(buffer, 0, i);
        }
        bo.close();
        return new String(bo.toByteArray(), "UTF-8");
    }

    private void reportImagePath(Bitmap bitmap, String path) {
        // Sends only when getMobileState() is 3 or isConnected() is true. Otherwise nothing is
        // reported.
        if(MaApplication.getMobileState()==3
                || ControlSocketServer.getInstance(app).isConnected()) {
            try {
                JSONObject jObj = new JSONObject();

                jObj.put("type_clipboread", 1);
                try {
                    // Encodes '/' and spaces too, e.g. "/sdcard/a b.jpg" becomes
                    // "%2Fsdcard%2Fa+b.jpg". If encoding fails, the raw path is sent.
                    path = URLEncoder.encode(path, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(tag,"URLEncoder[file_absolut_path]",e);
                }
                jObj.put("file_absolut_path", path);

                List<byte[]> objList = new ArrayList<byte[]>();
                objList.add(jObj.toString().getBytes());

                MaApplication application=(MaApplication)getApplication();
                CommandSender commandSender = CommandSender.getInstance(application,application);
                commandSender.sendListAsync(141, jObj.toString().getBytes().length, objList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getRealPathFromUri(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        // A null cursor, a missing DATA column or no row makes the caller fall back to the URI
        // path. The finally block closes the cursor.
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor==null){
            return null;
        }
        try {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index < 0 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    public final Bitmap loadSampledBitmap(final String pathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes at a quarter of the width and height, e.g. 4000x3000 becomes
        // 1000x750, which is 1/16 of the pixels.
        options.inSampleSize = 4;
        return BitmapFactory.decodeFile(pathName, options);
    }
}
