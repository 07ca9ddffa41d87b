/*
 * Draws the scanning overlay above the camera preview, using the framing and preview rectangles
 * from the CameraManager passed to setCameraManager; until both rectangles exist, nothing is
 * drawn. Each draw shades the area outside the frame. It then either shows a result bitmap inside
 * the frame, or draws corner brackets, a moving scan line, notice text and the candidate points
 * gathered through addPossibleResultPoint. Candidate points collect in one list that onDraw swaps
 * out, so each set is drawn large once and then smaller for one more draw. While connecting, a
 * rotating loading image and a caption appear and the scan line and notices are hidden; without a
 * result bitmap, each draw schedules a redraw of the frame area 80 ms later.
 */
package com.lornevan.tcg.thirdpart.TDC;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.lornevan.tcg.R;

import app.camera.CameraManager;

import app.util.LocaleUtil;

import java.util.ArrayList;
import java.util.List;

import com.google.zxing.ResultPoint;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation and result points.
 */
public final class ViewfinderView extends View {

  /**
   * These are eight alpha steps rising to opaque and falling back; onDraw advances one step per
   * draw and wraps to the start after eight.
   */
  private static final int[] scannerAlphas = {0, 64, 128, 192, 255, 192, 128, 64};

  private final Paint paint;
  private Bitmap resultBitmap;
  private final int maskColor;
  private final int resultColor;
  private final int laserColor;
  private final int possiblePointColor;
  private CameraManager cameraManager;
  private final int textColor;

  private Bitmap loadingBitmap;
  private float loadingWidth;
  private float loadingHeight;
  /**
   * Set through setConnecting, this switches onDraw between the scanning look and the loading
   * animation.
   */
  private boolean connecting = false;
  /**
   * The loading image angle in degrees, lowered by 20 per draw while connecting.
   */
  private int rotation;

  private int scanAlphaIndex;

  private int cornerLength;
  /**
   * Because this field is static, every instance shares the density set by the most recent
   * constructor.
   */
  private static float density;

  private int scanLineY;
  /**
   * possibleResults gathers points between draws, and lastPossibleResults holds the set drawn last
   * time so it can be drawn again smaller.
   */
  private List<ResultPoint> possibleResults;
  private List<ResultPoint> lastPossibleResults;
  private int frameBottom;
  private boolean frameInitialized = false;
  
  /**
   * The field is read once into a local because onDraw may replace it with a new list, and the
   * lock matches the one onDraw takes while iterating. Once the list passes 20 entries the oldest
   * are cut: at 21 entries the first 11 go and the 10 newest remain.
   */
  public void addPossibleResultPoint(ResultPoint point) {
    List<ResultPoint> points = possibleResults;
    synchronized (points) {
      points.add(point);
      int size = points.size();
      if (size > 20) {
        // trim it
        points.subList(0, size - 10).clear();
      }
    }
  }
  
  public void clearResultBitmap() {
    // The field is cleared before recycling, so a later draw finds null instead of a recycled
    // bitmap.
    Bitmap temp = resultBitmap;
    resultBitmap = null;
    if (temp != null) {
      temp.recycle();
    }
    invalidate();
  }
  
  public void setCameraManager(CameraManager cameraManager) {
    this.cameraManager = cameraManager;
  }
  
  @SuppressLint("NewApi")
  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    //获取屏幕密度
    density = context.getResources().getDisplayMetrics().density;
    //转换屏幕像素密度
    cornerLength = (int)(20.0f * density);

    // Initialize these once for performance rather than calling them every time in onDraw().
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Resources resources = getResources();
    // The theme-aware getColor overload exists from API 23; older releases use the one-argument
    // form.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
      maskColor = resources.getColor(com.lornevan.tcg.R.color.viewfinder_mask, context.getTheme());
      resultColor = resources.getColor(com.lornevan.tcg.R.color.result_view, context.getTheme());
      laserColor = resources.getColor(com.lornevan.tcg.R.color.viewfinder_laser, context.getTheme());
      possiblePointColor = resources.getColor(com.lornevan.tcg.R.color.possible_result_points, context.getTheme());
      textColor = resources.getColor(com.lornevan.tcg.R.color.text_color_3, context.getTheme());
    }else {
      maskColor = resources.getColor(com.lornevan.tcg.R.color.viewfinder_mask);
      resultColor = resources.getColor(com.lornevan.tcg.R.color.result_view);
      laserColor = resources.getColor(com.lornevan.tcg.R.color.viewfinder_laser);
      possiblePointColor = resources.getColor(com.lornevan.tcg.R.color.possible_result_points);
      textColor = resources.getColor(com.lornevan.tcg.R.color.text_color_3);
    }


    scanAlphaIndex = 0;
    possibleResults = new ArrayList<ResultPoint>(5);
    lastPossibleResults = null;
    // The loading bitmap and its size are read once here, so the connecting animation only has to
    // transform it.
    BitmapDrawable bd = (BitmapDrawable)getContext().getResources().getDrawable(com.lornevan.tcg.R.drawable.loading_scan);
    loadingBitmap = bd.getBitmap();
    loadingWidth = loadingBitmap.getWidth();
    loadingHeight = loadingBitmap.getHeight();

  }

  @Override
  public void onDraw(Canvas canvas) {
    if (cameraManager == null) {
      return; // not ready yet, early draw before done configuring
    }
    Rect frame = cameraManager.getFramingRect();
    Rect previewFrame = cameraManager.getPreviewRect();
    // Both rectangles can be null until the camera is configured, so drawing waits for them.
    if (frame == null || previewFrame == null) {
      return;
    }
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    //初始化参数

    if(!frameInitialized){
      // The scan line starts at the frame top on the first usable draw only, and later changes to
      // the frame do not reset it.
      frameInitialized = true;
      scanLineY = frame.top;
      frameBottom = frame.bottom;
    }

    //识别结果
    if (connecting) {
      // After 18 draws the angle reaches -360 and is reset to 0, keeping it within one turn.
      rotation -= 20;
      if (rotation == -360) {
        rotation = 0;
      }
      //画logo动画
      float left = frame.width() / 2;
      // The image's top-left corner is placed so that its centre sits at the frame centre, and it
      // is then lifted 10 dp. For example, a 600 px wide frame at left 100 with a 90 px wide image
      // gives left = 300 + 100 - 45 = 355.
      float top = frame.height() / 2;
      left += frame.left - loadingWidth / 2;
      top += frame.top - loadingHeight / 2;
      Matrix matrix = new Matrix();
      // The image is rotated about its own centre before it is translated, so it spins in place.
      matrix.setRotate(rotation, loadingWidth / 2, loadingHeight / 2);
      matrix.postTranslate(left, top - 10 * density);
      canvas.drawBitmap(loadingBitmap, matrix, paint);
      //logo下字体描述
      paint.setColor(Color.WHITE);
      String logoDes = getResources().getString(com.lornevan.tcg.R.string.connect_scan_connecting);
      // The caption's x position assumes text about 75 dp wide in order to centre it, and the
      // caption sits 60 dp below the image top.
      canvas.drawText(logoDes, (width - 75 * density) / 2, top + 60 * density, paint);
    }
    // 画扫描框外的遮罩
    paint.setColor(resultBitmap != null ? resultColor : maskColor);
    // Four rectangles cover the areas above, left of, right of and below the frame; the +1 on the
    // right and bottom treats those edges as inside the frame.
    canvas.drawRect(0, 0, width, frame.top, paint);
    canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
    canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
    canvas.drawRect(0, frame.bottom + 1, width, height, paint);

    if (resultBitmap != null) {
      //若存在识别结果 绘制识别缩略图
      //仅需绘制识别框和识别码图片
      paint.setAlpha(160);
      // The result bitmap is scaled to fill the frame rectangle at alpha 160.
      canvas.drawBitmap(resultBitmap, null, frame, paint);
    } else {
      paint.setColor(textColor);
      //左上角
      canvas.drawRect(frame.left - 20, frame.top - 20, frame.left + cornerLength, frame.top - 10, paint);
      // Each corner is two bars 10 px thick, lying 10 to 20 px outside the frame and reaching
      // cornerLength (20 dp) along the edge; at density 3 that is 60 px.
      canvas.drawRect(frame.left - 20, frame.top - 10, frame.left - 10, frame.top + cornerLength, paint);
      //右上角
      canvas.drawRect(frame.right - cornerLength, frame.top - 20, frame.right + 20, frame.top - 10, paint);
      canvas.drawRect(frame.right + 10, frame.top - 10, frame.right + 20, frame.top + cornerLength, paint);
      //底左角
      canvas.drawRect(frame.left - 20, frame.bottom + 10, frame.left + cornerLength, frame.bottom + 20, paint);
      canvas.drawRect(frame.left - 20, frame.bottom - cornerLength, frame.left - 10, frame.bottom + 10, paint);
      //底右角
      canvas.drawRect(frame.right - cornerLength, frame.bottom + 10, frame.right + 20, frame.bottom + 20, paint);
      canvas.drawRect(frame.right + 10, frame.bottom - cornerLength, frame.right + 20, frame.bottom + 10, paint);
      //上下移动 扫描线
      scanLineY += 20;
      // The line moves 20 px per draw and wraps to the top once it reaches the bottom, so a 600 px
      // tall frame takes 30 draws per sweep.
      if (scanLineY >= frame.bottom) {
        scanLineY = frame.top;
      }

      if (!connecting)
        canvas.drawRect(frame.left, scanLineY, frame.right, scanLineY + 3, paint);

      // 画扫描框下面的字
      paint.setColor(Color.WHITE);
      paint.setTextSize(16 * density);

      // Chinese locales use different assumed text widths (200 and 150 dp) from other locales (275
      // and 270 dp) to roughly centre the two notice lines.
      if(LocaleUtil.getLanguage().contains("zh-")){
        if (!connecting) {
          canvas.drawText(getResources().getString(com.lornevan.tcg.R.string.scan_qr_content_notice_one), (width - 200 * density) / 2, frame.bottom + 40 * density, paint);
          canvas.drawText(getResources().getString(com.lornevan.tcg.R.string.scan_qr_content_notice_two), (width - 150 * density) / 2, (float) (frame.bottom + 62.0 * density), paint);
        }
      }else {
        if (!connecting) {
          canvas.drawText(getResources().getString(com.lornevan.tcg.R.string.scan_qr_content_notice_one), (width - 275 * density) / 2, frame.bottom + 40 * density, paint);
          canvas.drawText(getResources().getString(com.lornevan.tcg.R.string.scan_qr_content_notice_two), (width - 270 * density) / 2, (float) (frame.bottom + 62.0 * density), paint);
        }
      }

      paint.setColor(laserColor);
      paint.setAlpha(scannerAlphas[scanAlphaIndex]);
      scanAlphaIndex = (scanAlphaIndex + 1) % scannerAlphas.length;
      // Candidate points are in preview coordinates, so they are scaled to the frame; with a 600
      // px frame over a 300 px preview, a point at x 50 is drawn at frame.left + 100.
      float scaleX = frame.width() / (float) previewFrame.width();
      float scaleY = frame.height() / (float) previewFrame.height();
      List<ResultPoint> currentPossible = possibleResults;
      List<ResultPoint> currentLast = lastPossibleResults;
      // An empty list means no new points arrived, so no set is kept for the next draw.
      if (currentPossible.isEmpty()) {
        lastPossibleResults = null;
      } else {
        // A new list takes further points while this one is drawn and then kept as the previous
        // set, so adding and drawing no longer share a list.
        possibleResults = new ArrayList<ResultPoint>(5);
        lastPossibleResults = currentPossible;
        paint.setAlpha(160);
        paint.setColor(possiblePointColor);
        synchronized (currentPossible) {
          for (ResultPoint point : currentPossible) {
            canvas.drawCircle(frame.left + (int) (point.getX() * scaleX),
                frame.top + (int) (point.getY() * scaleY), 6.0f, paint);
          }
        }
      }
      // The previous draw's points are drawn again at radius 3 with alpha 80, so each set stays
      // visible for two draws.
      if (currentLast != null) {
        paint.setAlpha(80);
        paint.setColor(possiblePointColor);
        synchronized (currentLast) {
          for (ResultPoint point : currentLast) {
            canvas.drawCircle(frame.left + (int) (point.getX() * scaleX),
                frame.top + (int) (point.getY() * scaleY), 3.0f, paint);
          }
        }
      }

      // Request another update at the animation interval, but only repaint the laser line,
      // not the entire viewfinder mask.
      postInvalidateDelayed(80L, frame.left - 6, frame.top - 6, frame.right + 6, frame.bottom + 6);
    }
  }

  public void setConnecting(boolean connecting) {
    // The change appears on the next draw.
    this.connecting = connecting;

  }
}
