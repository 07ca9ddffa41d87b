/*
 * Drives a capture loop between the camera preview, a background decoding thread and
 * CaptureActivity. Each decode_failed message asks the camera for one more preview frame to
 * decode. A decode_succeeded message stops the loop and hands the result to the activity, and the
 * loop stays stopped until restartPreviewAndDecode starts it again.
 */
package com.lornevan.tcg.thirdpart.TDC;

import android.os.Handler;
import android.os.Message;

import com.lornevan.tcg.R;

import app.camera.CameraManager;
import app.camera.DecodeThread;
import app.camera.ResultPointCallback;

import com.google.zxing.Result;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
final class ScanHandler extends Handler {

  private final CaptureActivity activity;
  private final DecodeThread decodeThread;
  private final CameraManager cameraManager;
  private ScanState state;

  private enum ScanState {
    PREVIEW,
    SUCCESS,
    DONE
  }

  ScanHandler(CaptureActivity activity, CameraManager cameraManager) {
    this.activity = activity;
    decodeThread = new DecodeThread(activity, new ResultPointCallback(activity.getViewfinderView()));
    decodeThread.start();
    // Starting in SUCCESS lets the restartPreviewAndDecode call below pass its check and request
    // the first frame.
    state = ScanState.SUCCESS;

    // Start ourselves capturing previews and decoding.
    this.cameraManager = cameraManager;
    cameraManager.startPreview();
    restartPreviewAndDecode();
  }

  @Override
  public void handleMessage(Message message) {
    if (message.what == R.id.decode_succeeded) {
      state = ScanState.SUCCESS;
      activity.handleDecodeResult((Result) message.obj);
    }else if (message.what == R.id.decode_failed) {
      state = ScanState.PREVIEW;
      // Only one frame is requested per failure, so frames are decoded one at a time.
      cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
    }
  }

  void quitSynchronously() {
    state = ScanState.DONE;
    cameraManager.stopPreview();
    // The quit message goes to the decode thread's own handler, and the join then gives that
    // thread up to half a second to end before this one carries on regardless.
    Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
    quit.sendToTarget();
    try {
      // Wait at most half a second
      decodeThread.join(500L);
    } catch (InterruptedException e) {
      // continue
    }

    // Be absolutely sure we don't send any queued up messages
    removeMessages(R.id.decode_succeeded);
    removeMessages(R.id.decode_failed);
  }

  void restartPreviewAndDecode() {
    // This does nothing unless the last outcome was a success, so calling it while a frame is
    // already pending does not request a second one.
    if (state == ScanState.SUCCESS) {
      state = ScanState.PREVIEW;
      cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
      activity.resetViewfinder();
    }
  }

}
