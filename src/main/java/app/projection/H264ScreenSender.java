/*
 * Streams the device screen to a receiver: a MediaProjection virtual display draws into the input
 * surface of a MediaCodec encoder, and a background send thread drains the encoded output, puts a
 * 52-byte header in front of each buffer and writes it to a socket stream or, with no stream, to
 * the shared memory buffer. One instance is shared through getInstance, and its main-looper
 * handler turns numbered messages into start, pause, resume, rotation restart, release, sync-frame
 * requests and account checks. Before startScreenCapture, a projection or a stored permission
 * result and a session must be set; startScreenCapture posts the start message, and initAndRun
 * then stops any old encoder, builds a new one with its display and starts the send thread.
 * changeAttribute sets size, bitrate and frame rate for the next encoder, and releaseAll tears
 * down socket, projection, encoder and permission result together.
 */
package app.projection;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.lornevan.tcg.activity.ActivityMain;
import com.lornevan.tcg.root.MaApplication;

import app.control.SharedMemoryBuffer;

import app.command.SharedState;

import app.service.NetworkConfig;

import app.util.DeviceInfoUtil;
import app.util.NetworkUtils;

import protocol.message.ProtocolMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Every packet starts with a 52-byte header, followed by the encoded video data.
 *
 * Byte        Content
 * 0..1        header version
 * 4           suspend flag
 * 5           encode type (6 = H.264, 8 = HEVC)
 * 7           frame type
 * 8           quality
 * 10          codec (1 = H.264, 2 = HEVC)
 * 11          rotation
 * 12..19      presentation timestamp
 * 20..23      screen width
 * 24..27      screen height
 * 28..31      video width
 * 32..35      video height
 * 40..43      extra header size (32)
 * 44..47      size of the encoded data
 */
public class H264ScreenSender {

	/**
	 * Encoder for the current run; created in initEncoder and set to null by stopCodingAndSend, so
	 * a null value means no encoder is running and the next initEncoder creates a fresh one.
	 */
	private MediaCodec mediaCodec;
	/**
	 * Surface made by the encoder; the virtual display draws frames into it, so it is only valid
	 * between initEncoder and the next stopCodingAndSend.
	 */
	private  Surface  inputSurface;
	private MediaProjection mediaProjection;
	/**
	 * Permission result stored by onActivityResult; together with resultIntent it lets
	 * startScreenCapture obtain a projection later. releaseAll resets it to 0, so a new result is
	 * needed after a full release.
	 */
	private int resultCode;
	private Intent resultIntent;

	/**
	 * The send loop checks it on every pass, so setting it ends the loop after the current drain;
	 * initAndRun and startScreenCapture clear it.
	 */
	private boolean capturePaused = false; // to pause capture and stop sending

	private boolean showActivityOnStart = false; // true if the Android device should show the main activity screen
	private   MediaProjectionManager projectionManager;
	/**
	 * Single shared instance, built on the first getInstance call.
	 */
	private static   H264ScreenSender instance = null;
	private Socket  socketClient = null ;
	private MaApplication context;
	/**
	 * Real screen size in pixels, read at construction and again in initData; it feeds the size
	 * alignment and header bytes 20..27.
	 */
	private int screenWidth  , screenHeight;
	/**
	 * Size of the virtual display, set by applyCaptureSize to the encoder's width and height after
	 * rotation.
	 */
	int captureWidth  , captureHeight;
	/**
	 * Density given to the virtual display; only initData sets it, so it stays 0 until initData
	 * runs.
	 */
	private int screenDensity;
	/**
	 * Encoder size before rotation; initEncodeSize and changeAttribute replace it with the Size
	 * returned by ProjectionServerConnection.alignedSize, and initEncoder swaps width and height
	 * for 90 and 270 degree rotations.
	 */
	private   int encodeWidth=720 ;//config
	private   int encodeHeight=1280;
	/**
	 * Requested width from changeAttribute, limited there to 480, 640, 720 or 1080; above 640 it
	 * counts toward the account check thresholds.
	 */
	private  int requestWidth=640;
	private  int requestedFps=60;
	/**
	 * Passed as KEY_BITRATE_MODE; in MediaCodecInfo.EncoderCapabilities 0 is constant quality, 1
	 * variable and 2 constant bitrate.
	 */
	private  int bitrateMode=1;
	private  int  bitrate= 10*1000*1000;
	/**
	 * Written as one byte into header byte 8, so 254 becomes -2 as a Java byte and reads as 254
	 * again when taken unsigned.
	 */
	private int quality =  254;
	/**
	 * Frame rate for the encoder format; changeAttribute derives it from the bitrate through
	 * frameRateForBitrate, not from the requested fps.
	 */
	private   int frameRate = 60;//config
	/**
	 * Key frame interval in seconds for KEY_I_FRAME_INTERVAL.
	 */
	private   int iFrameInterval = 1;//config
	/**
	 * Monitor object for startScreenCapture, so two calls cannot both create a projection at once.
	 */
	private byte[] captureLock = { 0 };
	/**
	 * Session that owns the virtual display and projection and converts numbers to header bytes;
	 * sendResumeAndSuspendData, encodeAndSendFrames and startVirtualDisplay all call it, so it
	 * must be set before encoding starts. releaseAll sets it to null.
	 */
	private ProjectionServerConnection projectionSession;
	/**
	 * Stream of the socket given to setSocketClient; when present, sendData writes to it instead
	 * of the shared memory buffer.
	 */
	private OutputStream outputStream = null;
	/**
	 * True while the send thread runs its loop; the thread sets it, and stopCodingAndSend and
	 * releaseAll clear it. When it is false, an exception reaching the send thread's outer catch
	 * ends the thread without calling releaseAll.
	 */
	private boolean sendLoopRunning = false;
	private Thread sendThread;

	private EncodeParams encodeParams;

	//handler
	public final int MSG_START_SEND = 100;
	/**
	 * Only logged by the handler; message 108 is the one that asks the encoder for a sync frame.
	 */
	public final int MSG_KEYFRAME = 104;

	/**
	 * Reused for every packet: bytes 0..51 hold the header copied in by sendResumeAndSuspendData
	 * and bytes 52 onward the encoded data, which leaves room for 3,264,000 bytes of payload per
	 * buffer.
	 */
	byte frameBuffer[] = new byte[3264052];
	/**
	 * Header on its own, sent as a 52-byte packet with data size 0 to signal suspend or resume.
	 */
	byte headerBuffer[] = new byte[52];
	/**
	 * initAndRun consumes it and answers with message 6 after 200 ms.
	 */
	private boolean pendingRestart = false; // if projection is to be restarted after an attribute change
	/**
	 * 1 selects AVC and 2 HEVC in initEncoder; any other value also gives AVC.
	 */
	private int codecType = 1;
	/**
	 * Settings read by applyRequestParams under the keys resolution, quality, iFrameInter,
	 * qualityRate, bitrateMode, fps and bitrate.
	 */
	private JSONObject requestParams = null;
    /**
     * Monitor objects: release, releaseAll and sendData each hold their own, so one release or one
     * write runs at a time and header and frame writes never interleave on the stream.
     */
    private final byte[] releaseLock = new byte[]{0};
	private final byte[] vipLock = new byte[]{0};
	private final byte[] sendLock = new byte[]{0};

	/**
	 * sendData adds 3 to errorTimes for each failed shared memory write and sleeps 3 ms; once past
	 * 300, after 101 failures or about 300 ms, the packet is dropped.
	 */
	int maxSendErrors = 300;
	int sentFrameCount = 0;
	/**
	 * sendData logs once per this many packets written to shared memory, then resets
	 * sentFrameCount.
	 */
	int logFrameInterval = 120;
	int errorTimes = 0;

	/**
	 * Thread for a one-time account check, started by message 7 and stopped by releaseAll.
	 */
	private VipCheckThread vipThread;

	private byte[] runLock = {0};

	/**
	 * Bound to the main looper, so every message below, including initAndRun, executes on the main
	 * thread in the order posted.
	 */
	public Handler handler;

	/**
	 * Reads the screen size now and builds the handler; density is left for initData.
	 */
	private H264ScreenSender(MaApplication application) {
		context = application;
		
		screenWidth = DeviceInfoUtil.getScreenWidth(context);
		screenHeight = DeviceInfoUtil.getScreenHeight(context);
		encodeParams = new EncodeParams();
		handler  =  new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage (Message msg) {
				Log.i("ProjectionH264", "handleMessage " + msg.what);
				switch (msg.what) {
                    case 1: // screen rotation changed
                        // Rebuilds the encoder only when the rotation byte differs and a
                        // projection, a running send loop and an unpaused capture are all present;
                        // otherwise the new rotation is picked up by the next initAndRun.
                        int orirotation = encodeParams.rotation;
                        int rotation = msg.arg1;
                        Log.i("ProjectionH264", "HANDLE_FLAG_SCREEN_ROTATE: currently using screen rotation " + orirotation + " and new rotation " + rotation + ".");
                        if (encodeParams.rotation == (byte) rotation) { // not changed
                            break;
                        }
                        if (mediaProjection == null){
                            Log.w("ProjectionH264", "handleMessage HANDLE_FLAG_SCREEN_ROTATE projection is null.");
                            break;
                        }
                        if (!sendLoopRunning){
                            Log.i("ProjectionH264", "handleMessage HANDLE_FLAG_SCREEN_ROTATE issendlooprun  value: " + sendLoopRunning + ".");
                            break;
                        }
                        if (capturePaused){
                            Log.i("ProjectionH264", "handleMessage HANDLE_FLAG_SCREEN_ROTATE capturePause value: " + capturePaused);
                            break;
                        }
                        initAndRun();
                        break;
                    // Resume rebuilds encoder and display from the kept projection; pause, message
                    // 5, stopped them but left the projection in place.
                    case 4: // resume
						initAndRun();
						Log.i("ProjectionH264", "HANDLE_FLAG_SCREEN_RESUME completed.");
						break;
					case 5: // pause
						pauseCapture();
						break;
					case 3: // release
						releaseAll();
						break;
					case MSG_KEYFRAME: // keyframe
						Log.i("ProjectionH264", "handleMessage CONNECT_CMD_KEYFRAME");
						break;
					// Asks the running encoder for a sync frame right away, so a receiver can
					// start decoding without waiting for the next scheduled key frame.
					case 108: // record
						Log.i("ProjectionH264", "handleMessage HANDLE_FLAG_CMD_RECORD");
						if(mediaCodec != null){
							Bundle param = new Bundle();
							param.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
							mediaCodec.setParameters(param);
						}
						break;
                    case 7: // check VIP status
                        Log.i("ProjectionH264", "handle message 'CHECK_VIP_STATUS'");

                        // A new check thread starts only when no earlier one is still running, so
                        // repeated messages do not stack checks.
                        if (vipThread == null || !vipThread.isAlive() || vipThread.isInterrupted()) {
                            vipThread = new VipCheckThread();
                            vipThread.start();
                        }
                        break;
                    case 6: // change attribute complete
                        Log.i("ProjectionH264", "handle message 'CHANGE_ATTRIBUTE_COMPLETE'");
                        if (context != null) {
                            try {
                                JSONObject responseData = new JSONObject();
                                // Answers the attribute change with command 1028; arg1 of 1 means
                                // success, as sent by initAndRun after a restart.
                                responseData.put("result", msg.arg1 == 1);
                                context.sendMessage(1028, responseData.toString());
                            } catch (JSONException e) {
                                // ignored
                            }
                        }
                        break;
                    case 8: { // illegal account: log off mirroring
                        // Sends command 1116 before releasing, while the session still exists.
                        context.sendSocketCommand(new ProtocolMessage(1116, 0, null));
                        releaseAll();
                        break;
                    }
                    case MSG_START_SEND: // start sending
                        // Without a projection the start waits; startScreenCapture posts this
                        // message again once permission is in place.
                        if (mediaProjection == null) {
                            Log.i("ProjectionH264", "wait projection Authority.....");
                            break;
                        }
                        initAndRun();
                        break;
					default:
						Log.e("ProjectionH264", "handleMessage err no use command");
						break;
				}
			}
		};
	}
	
	/**
	 * Writes one packet by the first way available: the socket stream, else the shared memory
	 * buffer when the session reports a remote connection, else it throws NullPointerException,
	 * which its callers log without releasing. With shared memory the slice is copied into its own
	 * array, and a full buffer is retried every 3 ms until the error budget runs out, after which
	 * the packet is dropped with a log line.
	 */
	private void sendData(byte[] data, int offset, int len) throws IOException, InterruptedException {
		synchronized (sendLock) {
			if (outputStream != null) {
				outputStream.write(data, offset, len);
				outputStream.flush();
			} else if(projectionSession.isRemoteConnected()){
				// The budget restarts for each packet, so earlier drops do not shorten this
				// packet's retries.
				errorTimes = 0;
				byte[] byteFrame = Arrays.copyOfRange(data, offset, offset + len);
				while(!SharedMemoryBuffer.getInstance().writeData2(byteFrame,  false)) {
					errorTimes += 3;
					if(errorTimes > maxSendErrors) {
						Log.w("ProjectionH264", "*miss data bytes len: " + len + ", errorTimes " + errorTimes);
						return;
					}
					Thread.sleep(3);
				}
				sentFrameCount++;
				if (NetworkConfig.running && sentFrameCount > logFrameInterval) {
					Log.i("ProjectionH264", "*send screen data " + "number " + sentFrameCount + " into Data 2 in time " +  logFrameInterval);
					sentFrameCount = 0;
				}
			} else{
				throw new NullPointerException("outputStream is null");
			}
		}
	}

	/**
	 * Lazily creates the shared sender; the application passed on later calls is ignored.
	 */
	public static  synchronized H264ScreenSender  getInstance(MaApplication context) {
		if(null ==  instance) {
			instance =  new H264ScreenSender(context);
		}
		return instance;
	}
    /**
     * Takes the width and height of the Size that alignedSize returns for the screen and the
     * current encodeWidth; it reads encodeWidth, not requestWidth, so the result depends on the
     * last size set.
     */
    private void initEncodeSize(){
    	Size size =  ProjectionServerConnection.alignedSize(screenWidth, screenHeight, encodeWidth);
    	encodeWidth = size.getWidth();
    	encodeHeight = size.getHeight();
		Log.i("ProjectionH264", "initAvcValue(): screenDensity " + screenDensity + ", " + screenWidth + "x" + screenHeight + ", " + encodeWidth + "x" + encodeHeight  + ", bitrate:" + bitrate);

    }
	
	/**
	 * True only when no encoder exists and the socket is absent, closed or shut down in either
	 * direction; a live socket with no encoder still counts as not released.
	 */
	public boolean isReleased() {
		Log.i("ProjectionH264", "isReleased: mediaCodec " + mediaCodec + ", socketClient " + socketClient);
		return (mediaCodec == null && (socketClient == null || socketClient.isClosed() || socketClient.isOutputShutdown() || socketClient.isInputShutdown()));
	}
	
	/**
	 * Drains every output buffer the encoder has ready and sends each as one packet, then returns;
	 * the send thread calls it again in a loop. Any negative index, including format or buffer
	 * change notices, ends this pass.
	 */
	public void encodeAndSendFrames() throws InterruptedException {
		ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		MediaCodec codec = mediaCodec;
		// Dequeue timeouts are in microseconds, so the first call waits up to 1.6 ms and later
		// ones return at once.
		long toffset = 1600; // only the first dequeue waits
		while (true) {
			int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, toffset);
			if (outputBufferIndex < 0) {
				return;
			}

			// Type 1 is set only when the flags are exactly KEY_FRAME, so a key frame with any
			// other flag set is sent as type 0.
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) { // sps and pps
				encodeParams.frameType = 2;
			} else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
				encodeParams.frameType = 1;
			} else {
				encodeParams.frameType = 0;
			}

			lastPresentationTimeUs = bufferInfo.presentationTimeUs;

			ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
			// Copies the payload after the header; a buffer larger than 3,264,000 bytes does not
			// fit and ByteBuffer.get throws.
			outputBuffer.get(frameBuffer, 52, bufferInfo.size);
			frameBuffer[7] = encodeParams.frameType; //set frame type

				int bufsize = bufferInfo.size;
				// A buffer of size zero is logged and not sent, but still released below.
				if(bufsize <= 0){
					Log.e("ProjectionH264", "*Error bufferInfo.size\uff1a" + bufferInfo.size);
				} else {
					// set h.264 binary data size
					byte[] intBytes = projectionSession.intToBytes(bufsize);
					System.arraycopy(intBytes, 0, frameBuffer, 44, 4);
					// set timestamp
					intBytes = projectionSession.longToBytes(lastPresentationTimeUs);
					System.arraycopy(intBytes, 0, frameBuffer, 12, 8);

					try {
						this.sendData(frameBuffer, 0, 52 + bufferInfo.size);
					} catch (IOException e) {
						Log.e("ProjectionH264", "send image data:", e);
						releaseAll();
					} catch (NullPointerException e) {
						Log.e("ProjectionH264", "send image data:", e);
					}
				}
			// Releases through the field, not the local copy. Once stopCodingAndSend has set
			// mediaCodec to null, this call or the next dequeue throws, and the send thread leaves
			// through the catch in startEncoding. releaseAll then runs only if sendLoopRunning is
			// still true.
			mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
			// From here on the field is read again each pass and dequeue no longer waits.
			codec = mediaCodec;
			toffset = 0;
		}
	}
	
	/**
	 * Keeps the permission result for startScreenCapture; the request code is only logged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ProjectionH264", "onActivityResult(): requestCode " + requestCode + ", resultCode " + resultCode + ", Intent " + data);
		this.resultCode = resultCode;
		this.resultIntent = data;
	}

	/**
	 * Sets the flag first so the send loop stops, sends a suspend header from a helper thread,
	 * then stops and releases the encoder; the projection is kept for a later resume.
	 */
	public void pauseCapture() {
		Log.i("ProjectionH264", "pause projection-avc capture.");
		capturePaused = true; // this will also stop sending data
		sendResumeAndSuspendData("resumeEvent pause", 1, true); // send suspend
		stopCodingAndSend(false);
	}

	/**
	 * Stops the encoder and send thread and clears the socket reference without closing it; a
	 * pending account check message is removed. waitForSend adds a 100 ms pause when an encoder
	 * was running.
	 */
	public void release(boolean waitForSend) {
        synchronized (releaseLock) {
			Log.i("ProjectionH264", "release()");
			handler.removeMessages(7);
			stopCodingAndSend(waitForSend);
			socketClient = null;
			Log.i("ProjectionH264", "release resource completed.");
        }
	}
	
	/**
	 * Stops the account check thread, then, only if a projection, stream or encoder exists, tears
	 * everything down; once all three are null a further call does nothing beyond the thread step.
	 */
	public  void releaseAll() {
        synchronized (vipLock) {
			try {
				if (vipThread != null) {
					vipThread.requestStop();
					vipThread = null;
				}
			} catch (Exception e) {
				Log.e("ProjectionH264", "threadVip exit:", e);
			}
			if (mediaProjection != null || outputStream != null || mediaCodec != null) {
				Log.i("ProjectionH264", "releaseAll()");
				setShowActivityOnStart(false); // don't show activity

				// Cleared first, so the send loop stops on its next check and an exception that
				// reaches the send thread's outer catch no longer calls releaseAll from there.
				sendLoopRunning = false;
				if (socketClient != null) {
					try {
						Log.i("ProjectionH264", "release resource: socketClient[" + socketClient + "].");
						socketClient.close();
					} catch (IOException e) {
						Log.i("ProjectionH264", "socketClient close:", e);
					}
				}
				if (outputStream != null) {
					try {
						Log.i("ProjectionH264", "release outputStream: outputStream[" + outputStream + "].");
						outputStream.close();
					} catch (IOException e) {
						Log.i("ProjectionH264", "outputStream close:", e);
					}
				}
				// With a session, listeners, display and projection are released through it; only
				// without one is the projection stopped here directly.
				if (projectionSession != null) {
					projectionSession.setClientSocket(null);
					projectionSession.stopListeners();
					projectionSession.releaseVirtualDisplay(mediaProjection);
					projectionSession.stopMediaProjection();
					projectionSession.setProjectionEnabled(false, 0);
				} else if (mediaProjection != null) {
					try {
						Log.i("ProjectionH264", "release projection: " + mediaProjection + ".");
						mediaProjection.stop();
					} catch (Throwable t) {
						Log.w("ProjectionH264", "stop projection:", t);
					}
				}

				// Clearing the permission result means capture cannot start again until a new
				// result or projection is supplied.
				mediaProjection = null;
				projectionManager = null;
            	resultIntent = null;
                resultCode = 0;
				// Stops the encoder without the 100 ms wait; the socket was already closed above.
				release(false);
				socketClient = null;
				outputStream = null;

				pendingRestart = false;
				projectionSession = null;
				Log.i("ProjectionH264", "release all completed.");
			}
		}
	}

	/**
	 * Handler.sendMessage returns false when its looper is exiting, and the message is then lost;
	 * here that is only logged.
	 */
	public void sendHandlerMessage(Message msg) {
		if (!handler.sendMessage(msg))
			Log.e("ProjectionH264", "sendHandlerMessage \"" + msg + "\" failed!");
	}
	
	/**
	 * Builds the 52-byte header from encodeParams, copies it to the front of frameBuffer so later
	 * frames reuse it, and sends it alone with data size 0; suspend is 1 to suspend and 0 to
	 * resume. With inThread the write runs on a daemon thread and the caller waits at most 2 s; a
	 * slower write keeps going after this method returns.
	 */
	public void sendResumeAndSuspendData(final String type, final int suspend, boolean inThread) {
		Log.i("ProjectionH264", "sendResuAndSuspData: type " + type + ", suspend " + suspend + ", useThread " + inThread + ".");
		// Version is written low byte first: 0x07 gives byte 0 = 7 and byte 1 = 0.
		headerBuffer[0] = new Integer(encodeParams.headerVersion&0xFF).byteValue();
		headerBuffer[1] = new Integer((encodeParams.headerVersion>>8)&0xFF).byteValue();
		headerBuffer[5] = encodeParams.encodeType;
		headerBuffer[8] = encodeParams.quality;
		System.arraycopy(projectionSession.intToBytes(encodeParams.screenWidth), 0, headerBuffer, 20, 4);
		System.arraycopy(projectionSession.intToBytes(encodeParams.screenHeight), 0, headerBuffer, 24, 4);
		System.arraycopy(projectionSession.intToBytes(encodeParams.videoWidth), 0, headerBuffer, 28, 4);
		System.arraycopy(projectionSession.intToBytes(encodeParams.videoHeight), 0, headerBuffer, 32, 4);
		System.arraycopy(projectionSession.intToBytes(32), 0, headerBuffer, 40, 4);//header-size:32

		// Byte 10 follows the encoder initEncoder made: HEVC falls back to AVC when unsupported.
		headerBuffer[10] = (byte) (encodeParams.encodeType == 0x08 ? 2 : 1);
		headerBuffer[11] = encodeParams.rotation;

		// Byte 4 is 1 to suspend and 0 to resume; the value is also stored in encodeParams. It is
		// set before the copy, so frameBuffer carries the current state; bytes 44..47 are set below.
		headerBuffer[4] = encodeParams.suspendFlag = (byte)suspend;
		System.arraycopy(headerBuffer, 0, frameBuffer, 0, 52);
		System.arraycopy(projectionSession.intToBytes(0), 0, headerBuffer, 44, 4);	// set h.264 binary data size		
		
		// The thread keeps the socket write off the caller, which may be the main looper thread
		// when reached from a handler message.
		if (inThread) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendData(headerBuffer, 0, 52);
                    } catch (IOException e) {
                        Log.e("ProjectionH264", "Can not send data[type " + type + ", suspend " + suspend + "] ", e);
                        releaseAll();
                    } catch (NullPointerException e) {
                        Log.e("ProjectionH264", "Can not send data[type " + type + ", suspend " + suspend + "] ", e);
                    } catch (InterruptedException e) {
                        Log.e("ProjectionH264", "Can not send data[type " + type + ", suspend " + suspend + "] ", e);
                        releaseAll();
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
			try {
				Log.i("ProjectionH264", "wait at most 2 second for thread die.");
				thread.join(2000);
			} catch (InterruptedException e) {
				Log.e("ProjectionH264", "Thread join:", e);
			}
		}
		else {
			try {
				sendData(headerBuffer, 0, 52);
			} catch (IOException e) {
				Log.e("ProjectionH264", "Can not send data[type " + type + ", suspend " + suspend + "] ", e);
				releaseAll();
			} catch (NullPointerException e) {
				Log.e("ProjectionH264", "Can not send data[type " + type + ", suspend " + suspend + "] ", e);
			} catch (InterruptedException e) {
				Log.e("ProjectionH264", "Can not send data[type " + type + ", suspend " + suspend + "] ", e);
				releaseAll();
			}
		}

		Log.i("ProjectionH264", "sendResuAndSuspData complete. " + encodeParams.toString());
	}

	public void setPendingRestart(boolean pendingRestart) {
		this.pendingRestart = pendingRestart;
	}
	public void setShowActivityOnStart(boolean showActivityOnStart) {
		this.showActivityOnStart = showActivityOnStart;
	}
	public void setProjectionManager(MediaProjectionManager projectionManager) {
		this.projectionManager = projectionManager;
	}
	public void setMediaProjection(MediaProjection mediaProjection) {
		this.mediaProjection = mediaProjection;
	}
	public void setCodecType(int codecType) {
		this.codecType = codecType;
	}
	public void setRequestParams(JSONObject requestParams) {
		this.requestParams = requestParams;
	}
	public void setProjectionSession(ProjectionServerConnection projectionSession) {
		this.projectionSession = projectionSession;
	}
	/**
	 * Takes the socket's output stream at once, and sendData then prefers it over shared memory;
	 * passing null keeps any earlier stream.
	 */
	public void setSocketClient(Socket socketClient) throws IOException {
		this.socketClient = socketClient;
		if (socketClient != null) {
			this.outputStream = socketClient.getOutputStream();
		}
	}
	/**
	 * Needs a projection; stores the size and creates the virtual display into inputSurface, so
	 * inputSurface must already exist, as initEncoder ensures before calling here.
	 */
	public void applyCaptureSize(int width, int height){
    	if(mediaProjection == null){
    		Log.i("ProjectionH264", "projection is null ,so return and wait data......");
    		return;
    	}
	   	captureWidth = width;
    	captureHeight = height;
    	startVirtualDisplay();
    }
    /**
     * Starts the configured encoder and, when no send thread is alive, sends a resume header and
     * then starts a thread that drains output until the loop flag drops or capture pauses. The
     * header goes out before the thread starts, so the receiver sees suspend 0 before any frame.
     */
    public void startEncoding(){
		if(mediaCodec == null || mediaProjection == null){
			Log.e("ProjectionH264", " startCodingAndSend mediaCodec or projection ==null ");
			return ;
		}
		mediaCodec.start();
		Log.i("ProjectionH264", "mediaCodec.start() ");
		if (sendThread == null || sendThread.isInterrupted()  || !sendThread.isAlive()) {
			Log.i("ProjectionH264", "Create new thread of send screen data.");
			sendResumeAndSuspendData("encAndSendRunnable start", 0, true); // send resume header
			sendThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						sendLoopRunning = true;
						// Each pass drains what the encoder has ready; pausing or clearing the
						// flag ends the thread after the current pass.
						while (sendLoopRunning && !capturePaused){
							encodeAndSendFrames();
						}
					} catch (Exception e) {
						Log.i("ProjectionH264", "offer encoder:", e);
						if (sendLoopRunning)
							releaseAll();
					}
					Log.w("ProjectionH264", "ThreadSendScreenData of send h264 data exit!");
				}
			});
			sendThread.start();
		}
	}
	/**
	 * Obtains the projection from the stored permission result when none is set, refreshes encoder
	 * size and request settings, and posts the start message unless the send loop is running; the
	 * encoder setup itself happens later on the handler thread.
	 */
	public void startScreenCapture(){
		synchronized (captureLock) {
			Log.i("ProjectionH264", "startScreenCapture: projection " + mediaProjection + ", mresultCode " + resultCode + ", mIntent " + resultIntent + ".");
			// Capture needs either a projection already set or a permission result stored by
			// onActivityResult. Without either, only the encoder is stopped.
			if (mediaProjection == null && (resultCode == 0 || resultIntent == null)) {
				Log.e("ProjectionH264", "Can not be start projection screen capture!");
				release(true);
			} else {
				if(mediaProjection == null)
					mediaProjection = projectionManager.getMediaProjection(resultCode, resultIntent);
				capturePaused = false; // resume capture
				initEncodeSize();
				// Runs changeAttribute with both restart flags false, so it only updates sizes and
				// rates; with request settings present, the encoder size comes from their
				// resolution rather than from initEncodeSize.
				applyRequestParams();
				if (!sendLoopRunning) { // if the send loop is not running
					Log.i("ProjectionH264", "Projection Authority and send data: issendlooprun " + sendLoopRunning + ".");
					// offer thread to encode screen
					Message msg = new Message();
					msg.what = MSG_START_SEND;
					handler.sendMessage(msg);
				}
        	}
    	}   
    }
	/**
	 * Stops the send loop without joining its thread: the flag and interrupt make it exit, and
	 * calls on a released codec throw IllegalStateException. The field is cleared in finally, so
	 * it is null even if flush, stop or release throws. The optional wait happens only if a codec
	 * existed.
	 */
	public  void stopCodingAndSend(boolean waitFor) {
		Log.i("ProjectionH264", "stop coding and send!");
		sendLoopRunning = false;
		if (sendThread != null) {
			sendThread.interrupt();
		}
		sendThread = null;
		if (mediaCodec != null) {
			Log.i("ProjectionH264", "release mediaCodec: " + mediaCodec + ".");
			try{
				if (mediaCodec != null) {
					mediaCodec.flush();
					mediaCodec.stop();
					mediaCodec.release();
				}
			}catch (Exception e){
				Log.e("ProjectionH264", "release mediaCodec:",e);
			}finally {
				mediaCodec = null;
			}
			try{
				if(inputSurface != null)
					inputSurface.release();
			}catch (Exception e){
				Log.e("ProjectionH264", "release mSurface:",e );
			}
			if (waitFor) {
				try {
					Log.i("ProjectionH264", "wait 100 millisecond to sending remain datas.");
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}		
	}
	/**
	 * Names the display by codec type and draws it at captureWidth by captureHeight and
	 * screenDensity into the encoder's input surface.
	 */
	public  void startVirtualDisplay(){
		String projectionName = (getCodecType() != 2) ? "h264-screen-mirror" : "h265-screen-mirror";

		projectionSession.createVirtualDisplay(mediaProjection, projectionName,
				captureWidth, captureHeight, screenDensity,
				inputSurface,  null,
				null);

	}
	/**
	 * Creates an encoder when none exists, reads the current rotation, swaps width and height for
	 * 90 and 270 degrees, configures the format and makes the input surface, then opens the
	 * virtual display at that size and fills encodeParams for the header. For example, 720x1280
	 * with rotation 90 gives a 1280x720 format and display. Only the IOException from creating the
	 * encoder is caught; other exceptions reach the caller.
	 */
	public void initEncoder() {
		try {
			String codecMime = "video/avc";
			if (mediaCodec == null) {
				if (getCodecType() == 1){
					codecMime = ("video/avc");
				}  
				else if (getCodecType() == 2
						&& isCodecSupported("video/hevc")){
						codecMime = ("video/hevc");
				}
				mediaCodec = MediaCodec.createEncoderByType(codecMime);
			}

			// From API 33 the rotation is read through MaApplication.appContext instead of the
			// application context.
			int rotation = MaApplication.getRotation((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? MaApplication.appContext : context.getApplicationContext()));
			Log.i("ProjectionH264", "encoder mediaCodec  " + mediaCodec + ", type " + codecMime + ", rotation " + rotation);
			encodeParams.rotation = (byte) rotation;
			int cw = encodeWidth, ch = encodeHeight;
			if (encodeParams.rotation == Surface.ROTATION_90 || encodeParams.rotation == Surface.ROTATION_270) {
				cw = encodeHeight;
				ch = encodeWidth;
			}

			MediaFormat mediaFormat  = MediaFormat.createVideoFormat(codecMime, cw, ch);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);//设置比特率
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);//设置最大帧率
			mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);//设置关键帧（sync-frame）的间隔
			// With surface input the encoder repeats the last frame when no new one arrives within
			// this many microseconds, here about 1 s, so a still screen keeps producing output.
			mediaFormat.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1001000);

			// Surface color format is required for createInputSurface below.
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

			mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);
			// This code sets a maximum frame-rate for encoding.
			if (requestedFps > 0)
				mediaFormat.setFloat("max-fps-to-encoder", requestedFps);
			mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

			// The input surface has to be made after configure and before start, which
			// startEncoding calls.
			inputSurface = mediaCodec.createInputSurface();
			applyCaptureSize(cw, ch);
			//set data server头部值
			encodeParams.encodeType = (byte) ("video/hevc".equals(codecMime) ? 0x08 : 0x6); // x264 or HEVC
			encodeParams.videoWidth = cw;
			encodeParams.videoHeight = ch;
			encodeParams.quality = (byte)quality;
			encodeParams.screenWidth = screenWidth;
			encodeParams.screenHeight = screenHeight;
			if (NetworkConfig.running)
				Log.i("ProjectionH264", "mediaFormat: " + mediaFormat.toString());
		} catch (IOException e) {
			Log.e("ProjectionH264", "AvcEncoder err:" , e);
		}
	}

	/**
	 * Accepts only widths 480, 640, 720 and 1080 and otherwise changes nothing. It stores the
	 * settings, derives frame rate from bitrate and key frame interval from iFrameInter, schedules
	 * an account check for high settings and recomputes the encoder size. Without projection
	 * permission it replies 1028 with false; with isConnect and restartProjection both true it
	 * marks a pending restart and posts the start message, whose initAndRun replies true.
	 * qualityRate is only logged.
	 */
	public  void changeAttribute(int req_w,int quality,int iFrameInter, int qualityRate, int bitrateMode1, int fps, int bitrate1, boolean isConnect, boolean restartProjection) {
		// only these widths are supported
	    if(req_w != 480 && req_w != 640 && req_w != 720 && req_w != 1080){
	    	Log.e("ProjectionH264", "#req_w(" + req_w + ") is not support!");			
			return;
	    }
		requestWidth = req_w;
		this.quality = quality;
		requestedFps = fps;
		this.bitrate = bitrate1;
		this.bitrateMode = bitrateMode1;
		// Example: bitrate 15,000,000 gives 60 fps whatever fps was asked for; the asked fps goes
		// only to max-fps-to-encoder.
		this.frameRate = frameRateForBitrate(bitrate);
		// Example: iFrameInter 60 maps to 5 s; any value other than 30, 45, 60 or 75 maps to 1.
		this.iFrameInterval = iFrameIntervalFor(iFrameInter);
		// High settings in mode 0 or 1 schedule message 7 in 60 s, replacing any pending one, so
		// only the last change is checked.
		if ((bitrate > 16000000 || requestedFps > 60 || requestWidth > 640)
				&& (SharedState.getMode() == 0 || SharedState.getMode() == 1)) { // ask vip then start
			handler.removeMessages(7);
			handler.sendEmptyMessageDelayed(7,60000);
		}
		Size size =  ProjectionServerConnection.alignedSize(screenWidth, screenHeight, req_w);
		encodeWidth =   size.getWidth();
		encodeHeight =  size.getHeight();
		if (NetworkConfig.running)
			Log.i("ProjectionH264", "change attribute: req_w " + req_w + ", quality " + quality + ", iFrameInter "
					+ iFrameInter + ",qualityRate " + qualityRate + ", bitrateMode "+bitrateMode+ ", fps "+fps+ ",bitrate "+ bitrate1 +", virtualScreenWidth*virtualScreenHeight "
	    		+ encodeWidth +"*" + encodeHeight
				+ ", screenWidth*screenHeight " + screenWidth + "*" + screenHeight + ", isConnect " + isConnect + ",restartProjection " + restartProjection + ".");
		if (mediaProjection == null && (resultCode == 0 || resultIntent == null)) {
			Log.i("ProjectionH264", "###Can not change projection attribute. There is not permission of projection!");
			if (projectionSession != null && projectionSession.getApplication() != null) {
				try {
					JSONObject responseData = new JSONObject();
					responseData.put("result", false);
					projectionSession.getApplication().sendMessage(1028, responseData.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (isConnect && restartProjection) {
			// The start message rebuilds only when a projection exists; with just a stored result,
			// pendingRestart stays set until the next initAndRun.
			setPendingRestart(true);
			Message msg = new Message();
			msg.what = MSG_START_SEND;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Timestamp of the last output buffer, written into header bytes 12..19.
	 */
	long lastPresentationTimeUs = 0;

	/**
	 * True if any encoder lists the MIME type, compared without case; decoders are skipped. The
	 * break leaves only the inner loop, which does not change the result.
	 */
	public boolean isCodecSupported(String codecMime) {
		boolean  isSupported = false;
		MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
		MediaCodecInfo[] mcis = mcl.getCodecInfos();
		for (int i = 0; i < mcis.length; i++) {
			MediaCodecInfo mci = mcis[i];
			if (mci.isEncoder()) {
				String[] types = mci.getSupportedTypes();
				for (int j = 0; j < types.length; j++) {
					if (types[j].equalsIgnoreCase(codecMime)) {
						isSupported = true;
						break;
					}
				}
			}
		}
		return isSupported;
	}	

	/**
	 * Steps: up to 10,000,000 gives 45, up to 20,000,000 gives 60, up to 30,000,000 gives 75, up
	 * to 40,000,000 gives 80, above that 90; bounds are inclusive, so exactly 10,000,000 gives 45.
	 */
	public int frameRateForBitrate(int bitrate) {
		int fpsForBitRate;
		if(bitrate <= 10000000){
			fpsForBitRate = 45;
		}else if(bitrate <= 20000000){
			fpsForBitRate = 60;
		}else if(bitrate <= 30000000){
			fpsForBitRate = 75;
		}else if(bitrate <= 40000000){
			fpsForBitRate = 80;
		}else{
			fpsForBitRate = 90;
		}
		return fpsForBitRate;
	}
	
	/**
	 * Maps 30, 45, 60 and 75 to 1, 3, 5 and 10; every other value gives 1.
	 */
	public int iFrameIntervalFor(int fps) {
		int intervalForFps;
		switch (fps ){
		case 30:
			intervalForFps = 1;
			break;
		case 45:
			intervalForFps = 3;
			break;
		case 60:
			intervalForFps = 5;
			break;
		case 75:
			intervalForFps = 10;
			break;
		default:
			intervalForFps = 1;
		}
		return intervalForFps;
	}
	
	public int getCodecType() {
		return codecType;
	}

	/**
	 * Refreshes screen size and the display density, which nothing else sets, plus whether the
	 * main activity is notified on start.
	 */
	public void initData(boolean showActivity) {
		if(context != null){
			screenDensity = DeviceInfoUtil.getDensityDpi(context);
			screenWidth = DeviceInfoUtil.getScreenWidth(context);
			screenHeight = DeviceInfoUtil.getScreenHeight(context);
			setShowActivityOnStart(showActivity);
		}else{
			Log.e("ProjectionH264", "activity is null when invoke initData().");
		}
    }

	/**
	 * A missing key throws JSONException before changeAttribute is reached, so every setting stays
	 * unchanged.
	 */
	protected void applyRequestParams() {
		if (requestParams != null) {
			try {
				changeAttribute(requestParams.getInt("resolution"), requestParams.getInt("quality"),
						requestParams.getInt("iFrameInter"), requestParams.getInt("qualityRate"),
						requestParams.getInt("bitrateMode"), requestParams.getInt("fps"),
						requestParams.getInt("bitrate"), false, false);
			} catch (JSONException e) {
				Log.e("ProjectionH264", "analyze json[" + requestParams + "] error:", e);
			}
		} else {
			Log.e("ProjectionH264", "start projection init params error! json is:" + requestParams);
		}
	}
	
	/**
	 * Serialized by runLock, and the order matters: the old encoder and thread must be gone before
	 * initEncoder, which only creates an encoder when the field is null, and startEncoding needs
	 * the new encoder and surface. A pending restart is answered with message 6, arg1 1, 200 ms
	 * later.
	 */
	public void initAndRun() {
		synchronized (runLock) {
			Log.i("ProjectionH264", "initialAndRun: sendLoopRun " + sendLoopRunning + ".");
			capturePaused = false;
			stopCodingAndSend(true); // stop existing thread and wait for remaining data
			initEncoder(); // create encoder virtual display
			startEncoding(); // create thread for encode screen
			// When set, the main activity is notified after each start.
			if (isShowActivityOnStart()) {
				ActivityMain.notifyInterfaceChanged(context, false);
			}
			if (pendingRestart) {
				pendingRestart = false;
				Message msg = new Message();
				msg.arg1 = 1;
				msg.what = 6;
				handler.sendMessageDelayed(msg, 200); // wake up after 200 millisecond(s)
			}
		}
	}

	public boolean isShowActivityOnStart() {
		return showActivityOnStart;
	}

	/**
	 * One-shot check: run makes a single test and returns, with no loop; requestStop interrupts
	 * it, which has an effect only while it is still running.
	 */
	private class VipCheckThread extends Thread {

        private boolean stopRequested;

        public VipCheckThread() {

        }

        public void requestStop() {
            stopRequested = true;
			interrupt();
        }

		@Override
        public void run() {

			// Without network the check is skipped, not retried.
			if (!NetworkUtils.isNetworkAvailable(context)) {
				Log.w("ProjectionH264", "### Network is not online!");
				return;
			}

            // Same thresholds as in changeAttribute. When they are exceeded and the account is
            // illegal, message 8 ends mirroring. With no network, no check is made.
            if ((bitrate > 16000000 || requestedFps > 60 || requestWidth > 640)
                    && SharedState.isIllegalAccount()) {
                Log.e("ProjectionH264", "### Illegal Account: Mobile VIP status " + SharedState.getMode() + ", PC Client VIP status " + SharedState.getLevel());
                handler.sendEmptyMessage(8);
            }
        }

    }

	/**
	 * Values for the header fields, written by initEncoder, sendResumeAndSuspendData and
	 * encodeAndSendFrames.
	 */
	public class EncodeParams {
		/**
		 * Version 7 goes into header bytes 0..1.
		 */
		public short headerVersion = 0x07, reserved = 0x0;
		public byte suspendFlag;
		public byte quality;
		public byte encodeType = 0x06;
		public byte rotation;
		public int screenWidth;
		public int screenHeight;
		public int videoWidth;
		public int videoHeight;
		public int extraFlags = 0, extraSize = 0x20;
		public byte frameType;
		@Override
		public String toString() {
			return "encodeType " + encodeType + ", rotation " + rotation + ", suspend " + suspendFlag + ", quality " + quality
					+ ", screenWidth " + screenWidth + ", screenHeight " + screenHeight + ", videoWidth " + videoWidth + ", videoHeight " + videoHeight;
		}
	}


}
