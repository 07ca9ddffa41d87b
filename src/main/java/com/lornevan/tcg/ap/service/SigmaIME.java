package com.lornevan.tcg.ap.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.service.NetworkConfig;

import com.lornevan.tcg.R;
import com.lornevan.tcg.root.MaApplication;

import app.command.CommandSender;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Input method that takes text and key commands from local broadcasts and reports its shown/hidden
 * state through a background sender thread.
 */
public class SigmaIME extends InputMethodService {
	/**
	 * Daemon thread that drains messageQueue and sends each JSON state message with command 113,
	 * then passes it to the app as message 1094.
	 */
	protected class MessageSenderThread extends Thread {
		private boolean stopped = false;
		CommandSender sender = null;

		private MessageSenderThread(String name) {
			setName(name);
			setDaemon(true);
			sender = CommandSender.getInstance(getApplicationContext(), app);
		}

		public void shutdown() {
			Log.w(TAG, "thread of sending msg is exitting.");
			// stopped is set before the interrupt, so when take() is interrupted the loop sees the
			// flag and ends instead of waiting again.
			stopped = true;
			interrupt();
		}

		@Override
		public void run() {
			Log.i(TAG, "Begin to send msg to client.");
			JSONObject message = null;

			while (!stopped) {
				// Reset on each pass so an interrupted or failed take() does not resend the
				// previous message to the app.
				message = null;
				try {
					message = messageQueue.take();
					// Both toString().getBytes() calls use the same default charset, so the length
					// matches the array sent.
					sender.sendDataDirect(113,
							message.toString().getBytes().length,
							message.toString().getBytes());
					if (NetworkConfig.running) {
						Log.i(TAG, "sigma-input show:"+ message.getBoolean("is_show"));
					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
				if (message != null) {
					app.sendMessage(1094, message.toString());
				}
			}

			// After the thread exits the queue is cleared and set to null, so nothing more can be
			// queued for sending.
			messageQueue.clear();
			messageQueue = null;
			sender = null;

			Log.i(TAG, "Thread of sending msg exits.");
		}
	}

	private final String TAG = "SigmaIME";
	private final byte enterDisabled = 0x01;
	private final byte enterEnabled = 0x02;

	private BroadcastReceiver stateReceiver;
	private MaApplication app;

	private Bitmap logoBitmap;
	private Bitmap setBitmap;
	private Bitmap backBitmap;
	private Bitmap closeBitmap;

	private Bitmap grayLogoBitmap;
	private Bitmap grayBackBitmap;
	private Bitmap grayCloseBitmap;

	private Bitmap stopBackBitmap;
	private Bitmap grayStopBackBitmap;

	private ImageView logoView;
	private ImageView setView;
	private ImageView enterView;
	private ImageView backView;

	private LinearLayout rootView;
	private RelativeLayout showPart;
	private LinearLayout hidePart;

	private byte keyboardState = 0x0;
	private final int stopSenderMessage = 0x1;
	private final int recheckStateMessage = 0x2;

	private Handler handler;
	private BlockingQueue<JSONObject> messageQueue;
	private MessageSenderThread senderThread;

	private boolean inputShown = false;
	private boolean passwordMode = false;

	private int imeAction;

	public SigmaIME() {

	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");

		app = (MaApplication) this.getApplication();
		// Bounded to 1024 entries; put() in reportShowState blocks the caller once it is full.
		messageQueue = new ArrayBlockingQueue<JSONObject>(1024);
		senderThread = new MessageSenderThread("monitor sigma-input state");

		registerReceivers();
		loadBitmaps();
		// Runs on the main looper: stopSenderMessage stops the sender thread, and recheckStateMessage re-reads the
		// real view state and reports it again.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case stopSenderMessage:
					senderThread.shutdown();
					break;
				case recheckStateMessage:
					inputShown = isInputViewShown();
					reportShowState(inputShown);
					app.setKeyboardShown(inputShown);
					break;
				default:
					break;
				}
			}
		};

		senderThread.start();
	}

	@Override
	public boolean onEvaluateFullscreenMode() {
		super.onEvaluateFullscreenMode();
		// Always false, so this input method never switches to fullscreen mode.
		return false;
	}

	@Override
	public View onCreateInputView() {
		inflateViews();
		bindClickListeners();
		return rootView;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "on destroy.");
		inputShown = false;
		// The final hidden state is queued before shutdown is scheduled.
		reportShowState(inputShown);
		app.setKeyboardShown(false);
		if (stateReceiver != null) {
			unregisterReceiver(stateReceiver);
		}

		if (!logoBitmap.isRecycled()) {
			logoBitmap.recycle();
			logoBitmap = null;
		}

		if (!setBitmap.isRecycled()) {
			setBitmap.recycle();
			setBitmap = null;
		}

		if (!backBitmap.isRecycled()) {
			backBitmap.recycle();
			backBitmap = null;
		}

		if (!closeBitmap.isRecycled()) {
			closeBitmap.recycle();
			closeBitmap = null;
		}

		if (!grayLogoBitmap.isRecycled()) {
			grayLogoBitmap.recycle();
			grayLogoBitmap = null;
		}

		if (!grayBackBitmap.isRecycled()) {
			grayBackBitmap.recycle();
			grayBackBitmap = null;
		}

		if (!grayCloseBitmap.isRecycled()) {
			grayCloseBitmap.recycle();
			grayCloseBitmap = null;
		}

		if (!stopBackBitmap.isRecycled()) {
			stopBackBitmap.recycle();
			stopBackBitmap = null;
		}

		if (!grayStopBackBitmap.isRecycled()) {
			grayStopBackBitmap.recycle();
			grayStopBackBitmap = null;
		}

		// Shutdown is delayed 200 ms, giving the sender thread time to send the hidden state
		// queued above.
		handler.sendEmptyMessageDelayed(stopSenderMessage, 200);

		super.onDestroy();
	}

	@Override
	public void onFinishInput() {
		inputShown = false;
		reportShowState(inputShown);
		app.setKeyboardShown(false);
	}

	@Override
	public void onFinishInputView(boolean finishingInput) {
		super.onFinishInputView(finishingInput);
		inputShown = false;

		reportShowState(inputShown);
		app.setKeyboardShown(false);
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		JSONObject data = new JSONObject();
		List<byte[]> values = new ArrayList<byte[]>();
		try {
			// Exact match only: TYPE_CLASS_TEXT (0x01) | TYPE_TEXT_VARIATION_PASSWORD (0x80) =
			// 0x81. A password field with extra flags counts as non-password.
			if (attribute.inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
				data.put("is_password", true);
				passwordMode = true;
			} else {
				data.put("is_password", false);
				passwordMode = false;
			}

			byte[] text = data.toString().getBytes();
			values.add(text);
			CommandSender sender = CommandSender.getInstance(getApplicationContext(), app);
			// The password flag goes out as command 111 in a one-element list.
			sender.sendListAsync(111, text.length, values);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		updateImeOptions(attribute.imeOptions);
		// The state is checked again after 1.5 s, because the input view may not be shown yet when
		// input starts.
		handler.sendEmptyMessageDelayed(recheckStateMessage, 1500);
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		inputShown = true;
		Bitmap logo, setting, back;
		// Full-colour icons when sendTestCommand() succeeds, gray ones otherwise.
		if (app.sendTestCommand()) {
			logo = logoBitmap;
			setting = backBitmap;
			back = closeBitmap;
		} else {
			logo = grayLogoBitmap;
			setting = grayBackBitmap;
			back = grayCloseBitmap;
		}
		updateImages(logo, setting, back);
		reportShowState(inputShown);
		app.setKeyboardShown(true);
	}

	@Override
	public void onUnbindInput() {
		inputShown = false;
		reportShowState(inputShown);
		app.setKeyboardShown(false);

		super.onUnbindInput();
	}

	/**
	 * Commits text from a broadcast or the enter button. It may also run the field's editor action
	 * for a newline.
	 */
	private void commitInput(String text) {

		String msg = null;
		if (!TextUtils.isEmpty(text)) {
			InputConnection ic = getCurrentInputConnection();
			// Whether the text came with a leading newline, before it is stripped below.
			boolean enter = text.startsWith("\n") || text.startsWith("\r\n");
			// Outside enterEnabled, one leading and one trailing "\n" are stripped. Example: "\nabc\n"
			// becomes "abc", and "\n" alone becomes "".
			if (text.startsWith("\n")) {
				if (keyboardState != enterEnabled) {
					if (text.length() > 1) {
						text = text.substring(1, text.length());
					} else {
						text = "";
					}
				}
			}

			if (text.endsWith("\n")) {
				if (keyboardState != enterEnabled) {
					if (text.length() > 1) {
						text = text.substring(0, text.length() - 1);
					} else {
						text = "";
					}
				}
			}

			if (ic != null) {
				// Only in enterEnabled can text still be exactly "\n". It then runs IME_ACTION_NONE
				// instead of inserting a newline.
				if (text.equals("\n")) {
					performAction(EditorInfo.IME_ACTION_NONE);
				} else {
					ic.commitText(text, 1);
				}

				// In password mode an empty or newline-only result submits the field with
				// IME_ACTION_DONE.
				if (passwordMode) {
					if (text.equals("") || text.equals("\r\n") || text.equals("\n")) {
						performAction(EditorInfo.IME_ACTION_DONE);
					}
				} else {
					// Up to 10 characters on each side of the cursor are read. The action runs
					// only if trimmed text exists on at least one side.
					if (app == null || app.isConnectable()) {
						String afterCursorText = null;
						CharSequence after = ic.getTextAfterCursor(10, InputConnection.GET_TEXT_WITH_STYLES);
						if (after != null) {
							afterCursorText = after.toString();
							afterCursorText = afterCursorText.trim();
						}

						String beforeCursorText = null;
						CharSequence before = ic.getTextBeforeCursor(10, InputConnection.GET_TEXT_WITH_STYLES);
						if (before != null) {
							beforeCursorText = before.toString();
							beforeCursorText = beforeCursorText.trim();
						}

						if ((afterCursorText != null && !afterCursorText.equals("\n") && !afterCursorText.equals("")) || 
							(beforeCursorText != null && !beforeCursorText.equals("") && !beforeCursorText.equals("\n")))	
						{
							if (enter) {
								switch (imeAction) {
								case EditorInfo.IME_ACTION_DONE:
									msg = "ime execute 'done'";
									break;
								case EditorInfo.IME_ACTION_GO:
									msg = "ime execute 'go'";
									break;
								case EditorInfo.IME_ACTION_SEARCH:
									msg = "ime execute 'search'";
									break;
								// Actions other than done, go and search do nothing beyond the
								// commit above.
								default:
									return;
								}
								Log.i(TAG, msg);
								performAction(imeAction);
							}
						}
					}
				}
			} else {
				msg = "InputConnection is null!";
				Log.i(TAG, msg);
			}
		} else {
			msg = "text is null!";
			Log.i(TAG, msg);
		}
	}

	private void inflateViews() {
		rootView = (LinearLayout) getLayoutInflater().inflate(R.layout.sigma_keyboard_layout, null);
		showPart = rootView.findViewById(R.id.show_part);
		logoView = showPart.findViewById(R.id.input_logo);
		setView = showPart.findViewById(R.id.input_set);
		enterView = showPart.findViewById(R.id.input_enter);
		backView = showPart.findViewById(R.id.input_back);

		hidePart = rootView.findViewById(R.id.hide_part);

		// The keyboard starts with only hidePart visible.
		showPart.setVisibility(View.GONE);
	}

	private boolean performAction(int action) {
		InputConnection ic = getCurrentInputConnection();
		return ic.performEditorAction(action);
	}

	private void loadBitmaps() {
		logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.input_logo, null);
		setBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.input_set, null);
		backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.input_back, null);
		closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.input_close, null);

		grayLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.input_logo_gray, null);
		grayBackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.input_back_gary, null);
		grayCloseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.input_close_gray, null);

		stopBackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stop_input_back, null);
		grayStopBackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stop_input_back_gray, null);
	}

	private void registerReceivers() {
		stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Bitmap logo = null;
				Bitmap set = null;
				Bitmap back = null;
				if (action.equals("sigma.ime.text")) {
					// -10 marks a missing "type" extra. Type 1 commits "ime.key", 2 sends Enter, 3
					// sends Delete.
					int type = intent.getIntExtra("type", -10);
					if (type != -10) {

						switch (type) {
						case 1:
							String text = intent.getStringExtra("ime.key");
							commitInput(text);
							break;

						case 2:
							sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
							break;

						case 3:
							sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
							break;

						default:
							break;
						}
					} else {
						// Without a type, "ime.key" holds either a keyword for Delete or Enter, or
						// literal text to commit.
						String text = intent.getStringExtra("ime.key");
						if (text == null) {
							return;
						}

						if (text.equals("scoket_treaty_backspace") || 
							text.equals("backspace") || 
							text.equals("backspack")) 
						{
							sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
						} else if (text.equals("scoket_treaty_enter") || text.equals("enter")) {
							sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
						} else {
							commitInput(text);
						}
					}
				} else if (action.equals("sigma.ime.image.gray")) {
					logo = grayLogoBitmap;
					set = grayBackBitmap;
					back = grayCloseBitmap;
					updateImages(logo, set, back);
				} else if (action.equals("sigma.ime.image.light")) {
					logo = logoBitmap;
					set = backBitmap;
					back = closeBitmap;
					updateImages(logo, set, back);
				} else if (action.equals("sigma.ime.check.keyboard.valid")) {
					if (inputShown) {
						reportShowState(true);
						app.setKeyboardShown(true);
					} else {
						reportShowState(false);
						app.setKeyboardShown(false);
					}
				}
			}
		};

		IntentFilter stateFilter = new IntentFilter();
		stateFilter.addAction("sigma.ime.text");
		stateFilter.addAction("sigma.ime.image.gray");
		stateFilter.addAction("sigma.ime.image.light");
		stateFilter.addAction("sigma.ime.check.keyboard.valid");
		// The not-exported flag takes effect from API 33; before that only senders holding the
		// app's signature permission get through.
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			registerReceiver(stateReceiver, stateFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(stateReceiver, stateFilter, MaApplication.APP_BROADCAST_PERMISSION, null);
		}
	}

	private void reportShowState(boolean show) {
		try {
			JSONObject state = new JSONObject();
			state.put("is_show", show);
			messageQueue.put(state);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	private void updateImages(Bitmap logo, Bitmap set, Bitmap back) {
		// Views are looked up again if the layout is inflated but the fields are not yet set.
		if (logoView == null && rootView != null) {
			logoView = showPart.findViewById(R.id.input_logo);
			setView = showPart.findViewById(R.id.input_set);
			enterView = showPart.findViewById(R.id.input_enter);
			backView = showPart.findViewById(R.id.input_back);
		}

		if (logoView != null) {
			logoView.setImageBitmap(logo);
			backView.setImageBitmap(back);
			// In enterDisabled enterView shows the stop-back image. Otherwise it shows the second
			// bitmap passed in. setView's image is never changed here.
			if (keyboardState == enterDisabled) {
				if (app.sendTestCommand()) {
					enterView.setImageBitmap(stopBackBitmap);
				} else {
					enterView.setImageBitmap(grayStopBackBitmap);
				}
			} else {
				enterView.setImageBitmap(set);
			}
		}
	}

	private void bindClickListeners() {
		setView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showImePicker();
			}
		});

		enterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commitInput("\n");
			}
		});

		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
			}
		});
	}

	private void showImePicker() {
		InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imeManager.showInputMethodPicker();
	}

	/**
	 * Sets imeAction and keyboardState from the field's imeOptions. imeAction is cleared first so
	 * the last field's action is not carried over.
	 */
	void updateImeOptions(int attrImeOptions) {
		imeAction = 0;
		// IME_FLAG_NO_ENTER_ACTION is kept in the mask, so a field with that flag never matches an
		// action case. Example: DONE (6) | 0x40000000 falls to default, giving enterEnabled.
		switch (attrImeOptions & (0xff | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
		case EditorInfo.IME_ACTION_GO:
			imeAction = EditorInfo.IME_ACTION_GO;
			break;
		case EditorInfo.IME_ACTION_NEXT:
			keyboardState = enterDisabled;
			if (enterView != null) {
				enterView.setEnabled(false);
			}
			break;
		case EditorInfo.IME_ACTION_SEARCH:
			imeAction = EditorInfo.IME_ACTION_SEARCH;
			break;
		case EditorInfo.IME_ACTION_SEND:
			// SEND leaves keyboardState as the previous field set it.
			break;
		case EditorInfo.IME_ACTION_DONE:
			imeAction = EditorInfo.IME_ACTION_DONE;
			keyboardState = enterDisabled;
			if (enterView != null) {
				enterView.setEnabled(false);
			}
			break;
		default:
			keyboardState = enterEnabled;
			if (enterView != null) {
				enterView.setEnabled(true);
			}
			break;
		}
	}
}
