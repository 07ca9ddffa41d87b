/*
 * Runs a camera QR scanner and routes each decoded text by its content. Billing-order JSON opens
 * the billing screen and reports a purchase step, and web links open a viewer. Other content is
 * probed over TCP at the addresses it lists, then a JSON connect request goes out over UDP. A UDP
 * listener thread and a main-looper Handler turn replies and failures into polling, error dialogs
 * or a jump to ActivityMain. Camera setup follows the lifecycle: onResume builds a new
 * CameraManager, and initCamera runs once a surface exists, creating the ScanHandler that feeds
 * handleDecodeResult. Every background poster checks the shared activeFlag under its lock, so
 * nothing new is queued once cancelPendingMessages has run.
 */
package com.lornevan.tcg.thirdpart.TDC;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.ActivityMain;
import com.lornevan.tcg.activity.BaseActivity;
import com.lornevan.tcg.activity.dialog.DialogActivityErrorMsgForQRCode;
import com.lornevan.tcg.googlebill.ui.ActivityBill;
import com.lornevan.tcg.root.MaApplication;

import app.billing.StepSendThread;
import app.camera.AmbientLightManager;
import app.camera.CameraManager;
import app.camera.FeedbackManager;
import app.command.MrcpSender;
import app.control.ControlSocketServer;
import app.order.PurchaseOrder;
import app.projection.ProjectionServerConnection;
import app.service.NetworkConfig;
import app.util.DeviceInfoUtil;
import app.util.WifiHelper;

import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

/**
 * This activity opens the camera to scan a QR code, draws a viewfinder
 * and handles the scanned content.
 */
 
public final class CaptureActivity extends BaseActivity implements
        SurfaceHolder.Callback {

	/**
	 * Recreated on every onResume and closed in onPause; initCamera returns early if it is already
	 * open.
	 */
	private CameraManager cameraManager;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to choose between
     * opening the camera at once and waiting for the surface callback.
     */
    private boolean hasSurface;
    /**
     * Built lazily in initCamera after the driver opens, and quit and nulled in onPause; it stays
     * null if opening the camera failed, so no decoding runs then.
     */
    private ScanHandler decodeHandler;
    private ViewfinderView viewfinderView;
    private AmbientLightManager ambientLightManager;
    private FeedbackManager feedbackManager;
    private OrientationWatcher orientationWatcher;
	private BackPressReceiver backPressReceiver;

    // flashlight mode: 0 off, 1 on, 2 auto
    byte flashlightMode;
    // simple orientation mode: Portrait, Landscape, Follow sensor 
    byte orientationMode;
    boolean needBeep;
    boolean needVibration;
    boolean needExposure;
	
	/**
	 * A single-element array that serves as both the lock object and the flag. It is 1 while
	 * messages may be posted; only cancelPendingMessages writes it, setting 0, and nothing sets it
	 * back.
	 */
	private final byte[] activeFlag = new byte[] { 1 };
	
	/**
	 * Written from the background scan task and the connect thread, and read again by
	 * onActivityResult request 3 to resend the request with the same values.
	 */
	UdpListenerThread udpListener;
	String pendingContent;
	String clientIp;
	boolean isProjection;
	/**
	 * Action the BackPressReceiver filters on; a broadcast of it closes the scanner just as the
	 * Back button would.
	 */
	public static String BACK_PRESS_ACTION = "BROADCAST_ACTION_BACKPRESS_CAPTURE";

	@Override
	protected void onLanguageChanged() {
		
	}
	
	private class BackPressReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(logTag, "MyBroadcastReceiver receive action: " + action);

			// The filter admits only this action, so any other action is ignored.
			if (action.equals(BACK_PRESS_ACTION)) {
				onBackPressed();
			}
		}
	}
	

    /**
     * Bound to the main looper so that background threads can post codes here and the cases can
     * safely touch views and start activities.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()){
    
		@Override
   	 	public void handleMessage(Message msg) {
   	 	            
			Log.i(logTag, "receive msg.what: " + msg.what);
			switch (msg.what) {
			
			// Posted after the connect request is sent. It starts the polling chain of message 2
			// three seconds later, unless messages were already cancelled, and switches the
			// viewfinder to its connecting state.
			case 1: {
				synchronized (activeFlag) {
					if (activeFlag[0] == 1) {
						// Delay 3s to check whether the connection is established.
						messageHandler.sendEmptyMessageDelayed(2, 3000);
					}
				}
				viewfinderView.setConnecting(true);
				break;
			}
				
			// Polling step, repeated every 2 s until its condition holds. The return inside the
			// lock leaves handleMessage, so finish is skipped until the connection is seen. Once
			// activeFlag is 0, no further step is queued.
			case 2: {
				if(isProjection) {
					if(!ProjectionServerConnection.getInstance(app).isRemoteConnected()) {
						
						synchronized (activeFlag) {
							if (activeFlag[0] == 1) {
								messageHandler.sendEmptyMessageDelayed(2, 2000);
							}
							return;
						}
					}
				}
				else {
					// In non-projection mode, polling continues only while the mobile state is not
					// 3 and the control socket is not connected; either one ends it.
					if(MaApplication.getMobileState() != 3 && 
							 			  !ControlSocketServer.getInstance(app).isConnected()) {
						synchronized (activeFlag) {
							if (activeFlag[0] == 1) {
								messageHandler.sendEmptyMessageDelayed(2, 2000);
							}
							return;
						}
					}
					// start main activity, then finish current activity.
					Intent intent = new Intent(getBaseContext(), ActivityMain.class);
                    // REORDER_TO_FRONT brings an existing ActivityMain instance forward instead of
                    // stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    Log.i(logTag, "start activity main.");
				}
                finish();
                break;
			}
			
			// Posted when a UDP reply reports connected_otherway. Both sends run through
			// MaApplication.postTask rather than on this handler, and a failure is only logged.
			case 4: {
				MaApplication.postTask(new Runnable() {

					@Override
					public void run() {

						try {
							MrcpSender.sendCommand(158, 0, 0);
							MrcpSender.sendPacket(241, 0, null, 0, NetworkConfig.broadcastAddress, 12009);
						} catch (Exception e) {
							Log.e(logTag.toString(), "", e);
						}
					}
					
				});
				break;
			}

			// Each error code opens the error dialog, passing the code both as the extra and as
			// the request code. onActivityResult then receives the same code and closes the
			// scanner.
			case 10:
			case 11:
			case 12:
			case 13:
			case 15:
			case 16:
			case 17: {
				// show the error dialog for the given error code
				Intent intent = new Intent(getBaseContext(), DialogActivityErrorMsgForQRCode.class);
				intent.putExtra("error_code", msg.what);
				startActivityForResult(intent, msg.what);
				break;
			}

			// Code 14 also forwards the text that the posting thread put under "msg" in the
			// message Bundle.
			case 14: {
				Intent intent = new Intent(getBaseContext(), DialogActivityErrorMsgForQRCode.class);
				intent.putExtra("error_code", 14);
				intent.putExtra("msg", msg.getData().getString("msg"));
				startActivityForResult(intent, 14);
				break;
			}
				
			default:
				break;
			}
    	}

	};
    
    
	/**
	 * Dialog codes 10 to 17 close the scanner whatever the result code. For request 3, an OK
	 * result resends the saved request with the status check off and broadcasts close_connect to
	 * this package only, with toast false; any other result closes the scanner.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.i(logTag, "onActivityResult: " + requestCode + ", resultCode " + resultCode);
		switch(requestCode){
		
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			onBackPressed();
			break;
			
		case 3: 
			if(resultCode == RESULT_OK) {
				sendConnectRequest(pendingContent, clientIp, isProjection, false);
	        	Intent intent = new Intent("broadcast.action.close_connect");
		          intent.setPackage(getPackageName());
		          intent.putExtra("toast", false);
		          sendBroadcast(intent);
			}
			else {
				onBackPressed();
			}
			break;
			
		default:
			break;
			
		}
	}

	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {

    	// Set before super.onCreate so the tag is already in place while the base class creates
    	// the activity.
    	logTag = "CaptureActivity";
        super.onCreate(icicle);
        
        // keep screen on
        keepScreenOn();
        
        // As the content view
        setNoTitleContentView(R.layout.capture);

        // read scan settings from the intent
        readSettings(getIntent().getBundleExtra("SETTING_BUNDLE"));
        
        // orientation watcher on the target device
        orientationWatcher = new OrientationWatcher(this);
        // Seeds lastOrientation from the current display rotation so the watcher can detect a
        // later flip to the opposite landscape.
        orientationWatcher.setDisplayRotation(getWindowManager().getDefaultDisplay().getRotation());
        
        setupViews();
        
        
    }
	
    /**
     * A null bundle is replaced by an empty one, so every default applies: flash off, portrait,
     * beep and vibration on, exposure off.
     */
    private void readSettings(Bundle extra) {

    	if(extra == null){
    		extra = new Bundle();
    	}

    	flashlightMode = extra.getByte("FLASHLIGHT_MODE", (byte) 0);
        orientationMode = extra.getByte("ORIENTATION_MODE", (byte) 0);
        needBeep = extra.getBoolean("NEED_BEEP", true);
        needVibration = extra.getBoolean("NEED_VIBRATION", true);
        needExposure = extra.getBoolean("NEED_EXPOSURE", false);

        // Any orientationMode other than 0 or 1 follows the sensor, but the orientation watcher is
        // enabled in onResume only for mode 2.
        if (orientationMode == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } 
        else if (orientationMode == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } 
        else {
            // follow sensor
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // auto flashlight mode: initialize the ambient light manager
        if (flashlightMode == 2) {
            // Created only for auto flash mode; otherwise it stays null and onPause and onResume
            // skip it.
            ambientLightManager = new AmbientLightManager(this);
        }

        // initialize feedback manager
        feedbackManager = new FeedbackManager(this, needBeep, needVibration);
        
	}
    
    /**
     * Sends the request with the status check when the mode is projection or when a mobile or
     * casting connection is found. Otherwise it posts error 13. Port 5555 is tested only when no
     * mobile connection exists; a port that is not available counts as casting. Example: state 0,
     * monitor not connected, port free, not projection gives 13.
     */
    private void connectIfReady(final String pendingContent, final String clientIp, final boolean isProjectionModel) {
    	boolean hasMobileConnection = MaApplication.getMobileState() != 0 || 
    				ControlSocketServer.getInstance(app).isMonitorConnected();
		boolean hasCastingConnection = false;
		if(!hasMobileConnection) {
			hasCastingConnection = !ControlSocketServer.isPortAvailable(5555);
		}
		
		if(isProjectionModel || hasMobileConnection || hasCastingConnection) {
			// request the connection and ask the Client to check the existing connection
	        sendConnectRequest(pendingContent, clientIp, isProjectionModel, true);
		}
		else {
			synchronized(activeFlag) {
				if(activeFlag[0] == 1) {
					messageHandler.sendEmptyMessage(13);
				}
			}
			return;
		}
    }
    
    /**
     * Throws on a null holder. Because onResume nulls decodeHandler, a new ScanHandler is bound to
     * each new CameraManager. A failure to open the driver only shows a toast.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {

		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		
		if(cameraManager.isOpen()){
			return;
		}
		
		try {
			cameraManager.openDriver(surfaceHolder);

			if (decodeHandler == null) {
				decodeHandler = new ScanHandler(this, cameraManager);
			}
		} 
		catch (Exception e) {
		      Toast.makeText(getApplicationContext(), R.string.msg_camera_framework_bug, Toast.LENGTH_LONG).show();
		}
		
	}
    
    /**
     * Wires the on-screen back control and registers the back-press receiver, once from onCreate;
     * onDestroy unregisters it.
     */
    private void setupViews() {

        LinearLayout backLl = findViewById(R.id.back);
		backLl.setOnClickListener(new View.OnClickListener() 
			{
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		}
		);
		
		backPressReceiver = new BackPressReceiver();
		
        // register a broadcast receiver for the BACK-button click event
        IntentFilter filter = new IntentFilter(BACK_PRESS_ACTION);
        // Only USBService sends it: not exported from API 33, the app's signature permission before.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU){
        	this.registerReceiver(backPressReceiver, filter, RECEIVER_NOT_EXPORTED);
        }else{
        	this.registerReceiver(backPressReceiver, filter, MaApplication.APP_BROADCAST_PERMISSION, null);
        }
    }

    /**
     * Starts a thread only when there is none or the previous one has ended. A running listener is
     * kept even if targetAddress differs.
     */
    private void startUdpListener(String targetAddress) {
    	if(udpListener == null || !udpListener.isAlive()){
    		udpListener = new UdpListenerThread(targetAddress);
			udpListener.start();
    	}
    }
    
    /**
     * Under the lock, it sets the flag to 0 and removes every code the handler uses, plus 3.
     * Posters check the flag under the same lock, so no message can slip in after the removal.
     * Since the flag is never set back to 1, this instance posts nothing afterwards.
     */
    private void cancelPendingMessages(){
    	synchronized (activeFlag) {
			activeFlag[0] = 0;
			
			messageHandler.removeMessages(1);
			messageHandler.removeMessages(2);
			messageHandler.removeMessages(3);
			messageHandler.removeMessages(4);

			messageHandler.removeMessages(10);
			messageHandler.removeMessages(11);
			messageHandler.removeMessages(12);
			messageHandler.removeMessages(13);
			messageHandler.removeMessages(14);
			messageHandler.removeMessages(15);
			messageHandler.removeMessages(16);
			messageHandler.removeMessages(17);
		}
    }

	final int STATE_SCANNING = 1;
	final int STATE_WAITING = 2; 
    
    /**
     * Called on a flip between the two landscape orientations. It runs the pause and resume steps
     * so the camera is closed and reopened with a fresh CameraManager, 500 ms apart.
     */
    private void restartCapture() {
    	onPause();
    	
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		onResume();
	}
    
	/**
	 * Stops the listener, which unblocks its receive by closing the socket, then cancels queued
	 * messages and unregisters the receiver registered in setupViews.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(logTag, "onDestroy()");
		
		stopUdpListener();
		cancelPendingMessages();
		
		if(backPressReceiver != null){
	        unregisterReceiver(backPressReceiver);
		}
	}
	
	@Override
    protected void onPause() {
        
        // disable the orientation watcher
        orientationWatcher.disable();

        // release the decode handler
        if (decodeHandler != null) {
            // Quit before the camera driver is closed further down.
            decodeHandler.quitSynchronously();
            decodeHandler = null;
        }

        // release the ambient light manager
        if (ambientLightManager != null) {
            ambientLightManager.stop();
        }

        // close feedback manager
        feedbackManager.close();

        // close the camera
        cameraManager.closeDriver();

        // remove the surface callback
        if (!hasSurface) {
            // Without a surface, the callback added in onResume has not fired yet. Removing it
            // keeps a later surfaceCreated from initialising a closed manager; resume adds it
            // again.
            SurfaceView surfaceView = findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        
        super.onPause();
    }
    
    /**
     * Rebuilds the camera state from scratch each time: a new CameraManager, handed to the
     * viewfinder and to the ambient light manager.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	
        // start to watch orientation changing of the target device
    	if (orientationMode == 2){
            orientationWatcher.enable(); }

        // create & initialize the camera manager
        cameraManager = new CameraManager(getApplicationContext(), needExposure);

        // get the viewfinder view
        viewfinderView = findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);

        // reset the decode handler
        decodeHandler = null;

        feedbackManager.reload();
        
        // initialize ambient light manager
        if (ambientLightManager != null){
            ambientLightManager.start(cameraManager); }

        SurfaceView surfaceView = findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // If the surface already exists, no surfaceCreated will follow, so the camera must be
        // opened here.
        if (hasSurface) {
            // the surface has been created. init the camera
            initCamera(surfaceHolder);
        } else {
            // prepare to init the camera when surface created
            surfaceHolder.addCallback(this);
        }
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    
    /**
     * capture callback for QR-code result
     *
     * @param result decoded result
     */
    public void handleDecodeResult(Result result) {
        feedbackManager.playFeedback();

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        handleScanResult(-1, result.getText());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
		// The hasSurface guard keeps a repeated callback from opening the camera twice.
		if (!hasSurface) {
		    hasSurface = true;
		    initCamera(holder);
		}
		
		// The torch is forced on only for mode 1, on each surface creation; auto mode is left to
		// the ambient light manager.
		if(flashlightMode == 1
			&& cameraManager != null){
		    cameraManager.setTorch(true); 
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
    
	/**
	 * Watches only for a change between the two landscape orientations, which restarts capture.
	 */
	private class OrientationWatcher extends OrientationEventListener {

        private int lastOrientation = -1;

        void setDisplayRotation(int displayRotation) {

            int orientation;
            // ROTATION_90 maps to 270 sensor degrees and ROTATION_270 to 90; every other rotation
            // gives -1.
            switch (displayRotation) {
            case Surface.ROTATION_90:
                orientation = 270;
                break;
            case Surface.ROTATION_270:
                orientation = 90;
                break;
            default:
                orientation = -1;
            }

            this.lastOrientation = orientation;
        }
		
		OrientationWatcher(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
        
            int currentOrientation;
            // Buckets the reading: 46 to 134 gives 90 and 226 to 314 gives 270. Anything else,
            // including the boundaries 45 and 135 and the unknown value -1, gives -1.
            if (orientation > 45 && orientation < 135) {
                currentOrientation = 90;
            }else if(orientation > 225 && orientation < 315) {
                currentOrientation = 270;
            }else{
                currentOrientation = -1;
            }
            
            // Acts only on a direct flip between 90 and 270, and only then updates
            // lastOrientation, so -1 readings in between are ignored. Example: last is 270 and a
            // reading of 100 restarts capture, making last 90. If the seed was -1 (portrait
            // start), no flip is ever detected.
            if ((currentOrientation == 90 && lastOrientation == 270)
                    || (currentOrientation == 270 && lastOrientation == 90)) {
                restartCapture();
                this.lastOrientation = currentOrientation;
            }
        }
	}

	/**
	 * Binds a UDP socket to port 12016 on the given local address and reacts to JSON replies.
	 * stopListening closes the socket, so a blocked receive throws and the loop ends.
	 */
	private class UdpListenerThread extends Thread{
		
		private boolean stopped = false;
		private String targetAddress;
		private DatagramSocket socket;
		
		public UdpListenerThread(String targetAddress){
			this.targetAddress = targetAddress;
		}
		
		public void stopListening(){
			stopped = true;
			if(socket != null){
				socket.close();
				socket = null;
			}
		}
		
		@Override
		public void run() {
			try {
				InetAddress address = InetAddress.getByName(targetAddress);
				
				Log.i(logTag, "listener udp address " + targetAddress + ":12016");
				socket = new DatagramSocket(12016, address);
				// One 1024-byte buffer and packet are reused for every datagram; a longer datagram
				// is truncated by DatagramPacket.
				byte[] receivedData = new byte[1024];
				DatagramPacket packet = null;
				
				packet = new DatagramPacket(receivedData, receivedData.length);
				while(!stopped) {

					socket.receive(packet);
					String revData = new String(packet.getData(), 0, packet.getLength());
					Log.i(logTag, "receive udp msg: " + revData);
					try {
						synchronized (activeFlag) {
							if(activeFlag[0] == 1) {
								JSONObject json = new JSONObject(revData);
								// Only the first matching key is acted on, in this order:
								// vip_state false gives 15, connecting true gives 16,
								// connected_otherway true gives 4. Example:
								// {"vip_state":true,"connecting":true} gives 16.
								if(json.has("vip_state") && !json.getBoolean("vip_state")) {
									messageHandler.sendEmptyMessage(15);
								}
								else if(json.has("connecting") && json.getBoolean("connecting")) {
									messageHandler.sendEmptyMessage(16);
								}
								else if(json.has("connected_otherway") && json.getBoolean("connected_otherway") ) {
									messageHandler.sendEmptyMessage(4);
								}
							}
						}
					}
					catch(Exception e){
						Log.e(logTag, "json", e);
					}
				}
			}
			catch (Exception e) {
				Log.e(logTag, "Receiver exit of listener udp address " + targetAddress + ":12016", e);
			}
			if(socket != null){
				socket.close();
				socket = null;
			}
			Log.i(logTag, "Receiver exit of listener udp address " + targetAddress + ":12016");
		}
		
	}

	/**
	 * On a new thread, it finds the local address from Wi-Fi, or from the hotspot when Wi-Fi is
	 * off, and starts the reply listener on it. It sends the JSON request over UDP to port 12011,
	 * then posts 1 to begin polling. Each failure posts 14 with its reason.
	 */
	private void sendConnectRequest(final String qrcontent, final String clientIP, final boolean isProjectionModel, final boolean checkConnectionStatus){
	
		new Thread(new Runnable() 
		{
			@Override
			public void run() {

				String ipAddress = "0.0.0.0";
				String hostMacAddress = null;
				WifiHelper wifiHelper = WifiHelper.getInstance(getApplicationContext());
				if(wifiHelper.isWifiEnabled()) {
					
					wifiHelper.refresh();
					if(wifiHelper.getConnectionInfo() == null) {
						Log.e(logTag, "get wifi connection information failure when attempt to connect Client.");
						Message message = new Message();
		                 message.what = 14;
		                 Bundle bd = new Bundle();
		                 bd.putString("msg", "get wifi connection information failure when attempt to connect Client.");
		                 message.setData(bd);
						synchronized (activeFlag) {
							if(activeFlag[0] == 1) {
								messageHandler.sendMessage(message);
							}
						}
		                return;
					}

					hostMacAddress = wifiHelper.getBssid();
					int ipInt = wifiHelper.getIpAddressInt();
					ipAddress = wifiHelper.intToIp(ipInt);
					if(ipAddress.equals("0.0.0.0")){
						wifiHelper.renewIpAddress();
						ipAddress = wifiHelper.intToIp(wifiHelper.getIpAddressInt());
					}
			
				}
				else {
					
					int apState = wifiHelper.getApState();
			    	String apIP = wifiHelper.getApIpAddress();
					// Hotspot mode is used only when the AP state is 13 and an AP address exists;
					// otherwise it reports that the network is unavailable.
					if(apState == 13 && apIP != null){
						// for hotspot established
						hostMacAddress = wifiHelper.getHotspotMacAddress();
						ipAddress = apIP;
					} else {
						Log.e(logTag, "Network unavailable when attempt to connect Client!");
						Message message = new Message();
		                 message.what = 14;
		                 Bundle bd = new Bundle();
		                 bd.putString("msg", "Network unavailable when attempt to connect Client!");
		                 message.setData(bd);
						synchronized (activeFlag) {
							if(activeFlag[0] == 1) {
								messageHandler.sendMessage(message);
							}
						}
		                return;
					}
				}
				
				startUdpListener(ipAddress);
				
				DatagramSocket datagramSocket = null;
				try {
					JSONObject json = new JSONObject();
					json.put("product_name", "TC Games");
					json.put("apk_version", app.getVersionName());
					json.put("ma_status", MaApplication.getMobileState()); // ma status
					json.put("projection_connection_status", ProjectionServerConnection.getInstance(app).isRemoteConnected());
					json.put("imei", DeviceInfoUtil.getSerialNumber(getApplicationContext())); // IMEI
					json.put("serial_number",  DeviceInfoUtil.getAdbSerialNumber(app));
					json.put("ap_mac", hostMacAddress);
					json.put("ip_address", ipAddress);
					json.put("pc_serial_number", qrcontent);  // Client serial number
					json.put("device_name", DeviceInfoUtil.getDeviceModel(getApplicationContext())); // device name
					
					Intent intent = getIntent();
					json.put("fast_screen", intent.getBooleanExtra("fast_screen", false)); // Fast-Screen Mode
					json.put("projection_model", isProjectionModel); // Casting Model
					
					json.put("checkConnectionStatus", checkConnectionStatus);
					
					String targetAddress = clientIP;
					if(targetAddress == null){
						// With no known client address, the request goes to the limited broadcast
						// address.
						targetAddress = "255.255.255.255";
					}
					InetAddress address = InetAddress.getByName(targetAddress); 
					ByteArrayOutputStream out = new ByteArrayOutputStream(); 
					// String.getBytes uses the platform default charset, which is UTF-8 on
					// Android.
					out.write(json.toString().getBytes()); 
					DatagramPacket packet = new DatagramPacket(out.toByteArray(), out.size(), address, 12011);
					
					datagramSocket = new DatagramSocket();
					datagramSocket.send(packet);
					Log.i(logTag, "send UDP data:" + json.toString());
					
					synchronized (activeFlag) {
						if(activeFlag[0] == 1) {
							messageHandler.sendEmptyMessage(1);
						}
					}
				}
				catch (Exception e) {
					Log.i(logTag, "ERROR[" + logTag + "]:when send broadcast with UDP:" + e);
					
					Message message = new Message();
	                 message.what = 14;
	                 Bundle bd = new Bundle();
	                 // An exception without a message is reported as "UNKNOWN ERROR!".
	                 bd.putString("msg", e.getMessage() == null ? "UNKNOWN ERROR!" : e.getMessage());
	                 message.setData(bd);
					synchronized (activeFlag) {
						if(activeFlag[0] == 1) {
							messageHandler.sendMessage(message);
						}
					}
				}
				finally {
					if (datagramSocket != null) {
						datagramSocket.close();
					}
				}
			}
		}).start();
	}
	
	/**
     * handle the content of a scanned QR code
     * @param code    scan result code
     * @param content scanned content
     */  
	private void handleQrContent(int code, String content){
		
		// Content is classified by substring tests in order: billing fields first, then "http",
		// then "{", "projection" or "-"; anything else is unrecognised.
		if (content.contains("uid") && content.contains("order_id") && content.contains("\"env\"")) {
			Intent intent = new Intent(getBaseContext(), ActivityBill.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        intent.putExtra(ActivityBill.orderKey, content);
	        
	        app.setServerName(content);
	        startActivity(intent);
	        // The billing screen is started and this activity finished before the step is
	        // reported, so a JSON parse failure below is only logged.
	        finish();
	        
	        try {
	        	JSONObject json = new JSONObject(content);
	        
	        	String url = "";
	        	// env equal to 1 selects one status endpoint; any other value selects the other.
	        	if(json.getInt("env") == 1) {
			        url = "https://test-global.billing.example/google.googleUnitl/payStatus";
	        	} else{
					url = "https://global.billing.example/google.googleUnitl/payStatus";
	        	}
	        	
	        	PurchaseOrder step5PurOrder = new PurchaseOrder(json.getLong("uid"), json.getString("order_id"), 1, "receive order from QRCode", 5,
	        			getString(R.string.step_5) + "(" + app.getConnectModeName() + ")");
				StepSendThread.enqueueStep(step5PurOrder, url);
	        }
	        catch (Exception e) {
	        	Log.e(logTag, "parsing QRCode:", e);
			}
		}
    	else if (content.contains("http")) {
				
    		try {
				Intent intent = new Intent();
			    intent.setAction(Intent.ACTION_VIEW);
			    intent.addCategory(Intent.CATEGORY_BROWSABLE);
			    intent.setData(Uri.parse(content));
			    startActivity(intent);
			    finish();
    		}
    		catch (Exception e){
    			Log.e(logTag, "" + content, e);
    			Toast.makeText(getApplicationContext(), "Error [" + content + "]", Toast.LENGTH_LONG).show();
    		}
		}
    	else if(content.contains("{") || content.indexOf("projection") > -1 
    		|| content.contains("-")){
    		// Runs the network checks and TCP probes through MaApplication.postTask.
    		MaApplication.postTask(new Runnable() {

				@Override
				public void run() {
					
					WifiHelper wifiHelper = WifiHelper.getInstance(getApplicationContext());
					boolean isWifiEnable = wifiHelper.isWifiEnabled();
					int apState = wifiHelper.getApState();
			    	String apIP = wifiHelper.getApIpAddress();
					// With Wi-Fi off, the hotspot counts only when its state is 13 and it has an
					// address; otherwise error 11 is posted.
					if(!isWifiEnable 
							&& (apState != 13 || apIP == null)) {
						
						synchronized(activeFlag) {
							if(activeFlag[0] == 1) {
								messageHandler.sendEmptyMessage(11);
							}
						}
						return;
					}  
					
					String ipAddress = null;
					if(isWifiEnable) {
						int ipInt = wifiHelper.getIpAddressInt();
						ipAddress = wifiHelper.intToIp(ipInt);
						if(ipAddress.equals("0.0.0.0")){
							wifiHelper.renewIpAddress();
							ipAddress = wifiHelper.intToIp(wifiHelper.getIpAddressInt());
						}
					}
					else {
						ipAddress = apIP;
					}
					
					
			    	String[] datas = content.split(",");
			    	if(ipAddress.equals("0.0.0.0") || datas.length <= 1) 
			    	{
			    		synchronized(activeFlag) {
							if(activeFlag[0] == 1) {
								if(ipAddress.equals("0.0.0.0")) {
									messageHandler.sendEmptyMessage(17);
								}
								else {
									messageHandler.sendEmptyMessage(12);
								}
							}
						}
			    		return;
			    	}
			    	
					boolean sameNetName = false, connected = false;
			    	String[] address = null;
			    	// Exactly three fields take the address list from the third; any other count
			    	// of two or more takes it from the second. Addresses are separated by "|".
			    	// Example: "p,q,r" uses r, while "p,q,r,s" uses q.
			    	if(datas.length == 3){
			    		address = datas[2].split("\\|");
			    	}
			    	else{
			    		address = datas[1].split("\\|");
			    	}
			    	// The local prefix is the first three dot-separated parts of the local IP,
			    	// used for the same-network test below.
			    	String[] netseg = ipAddress.split("\\.");
			    	String netName = netseg[0] + "." + netseg[1] + "." + netseg[2];
		    		
		    		// Tries each address in order with a 3 s TCP connect to port 12013. The first
		    		// success is stored in clientIp and stops the loop, and the socket is closed
		    		// right after the probe. sameNetName reflects only the addresses tried up to
		    		// that point.
		    		for (String remoteIP : address) {
		    			if(remoteIP.startsWith(netName)){
		    				sameNetName = true;
		    			}
		    			
		    			// check port
    	    			Socket socket = new Socket();
						try {
			    			socket.connect(new InetSocketAddress(remoteIP, 12013), 3000);
			    			connected = true;
			    			
			    			clientIp = remoteIP;
			    			Log.i(logTag, "Connect Client ip: " + clientIp);
			    			break;
						}
						catch (IOException e) {
			    			Log.e(logTag, "connect remote ip[" + remoteIP + "]", e);
						}
						finally {
							// close socket
			    			try{
				    			socket.close();
			    			} catch(Exception e){}
						}
					}
		    		
		    		if(connected){
		    			// Braces are swapped before saving, so "{a}" becomes "\a/". isProjection
		    			// is set whenever "projection" appears anywhere in the content.
		    			pendingContent = content.replace("{", "\\").replace("}", "/");
		            		isProjection = content.contains("projection");
		            		
		            		connectIfReady(pendingContent, clientIp, isProjection);
		    		}
		    		else {
			    		// No listed address accepted a connection, so error 10 is posted.
			    		synchronized(activeFlag) {
							if(activeFlag[0] == 1) {
								if(!sameNetName){
									messageHandler.sendEmptyMessage(10);
								}
								else{
									messageHandler.sendEmptyMessage(10);
								}
							}
						}
		    		}
					
				}});
			}
    	else {
			// For unrecognised content, a toast is shown and, if a decoder exists, the next frame
			// is requested so scanning goes on.
			Log.i(logTag, "Un-Recognize scanning result [" + content + "]");
	    	Toast.makeText(getApplicationContext(), "Un-Recognize scanning result: " + content, Toast.LENGTH_LONG).show();
	    	// keep scanning: ask for the next frame
	    	if (decodeHandler != null) {
	    		decodeHandler.restartPreviewAndDecode();
	    	}
		}
	}
	
	/**
     * handle the result of scanning QR code
     */
    private void handleScanResult(int code, String scanContent) {
      
       Log.i(logTag, "scan QR-code result: " + scanContent);
       handleQrContent(code, scanContent);
    }
    
    private void keepScreenOn(){
    	
        final Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * stopListening closes the socket so the blocked thread exits; the field is cleared so the
     * next startUdpListener creates a fresh thread.
     */
    private void stopUdpListener(){
    	if(udpListener != null) {
    		udpListener.stopListening();
    		udpListener = null;
    	}
    }
    
    /** Capture call back when scanning QR code **/
    public CameraManager getCameraManager() {
      return cameraManager;
    }
    /**
     * Null before initCamera succeeds and after onPause.
     */
    public Handler getDecodeHandler() {
      return decodeHandler;
    }

    ViewfinderView getViewfinderView() {
      return viewfinderView;
    }

    public void resetViewfinder() {
      viewfinderView.clearResultBitmap();
    }

	/**
	 * Cancels messages first so no polling step or error dialog fires from this scanner after the
	 * main launch.
	 */
	@Override
	public void launchMainIfNotActive() {
		cancelPendingMessages();
		super.launchMainIfNotActive();
	}
}
