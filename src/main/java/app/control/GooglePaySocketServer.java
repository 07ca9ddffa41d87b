package app.control;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.BaseActivity;
import com.lornevan.tcg.googlebill.ui.ActivityBill;
import com.lornevan.tcg.root.MaApplication;

import app.billing.StepSendThread;
import app.order.PurchaseOrder;
import app.command.ByteConverter;
import app.util.KernelInfo;
import protocol.message.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaySocketServer extends Thread {
	private ServerSocketChannel serverChannel;
	private boolean stopped = false;
	SocketChannel socket;
	private PurchaseReadThread readThread;
	private MaApplication app;
	private Handler handler;
	final byte[] writeLock = new byte[] { 0 };// socket关闭锁
	SocketChannel clientChannel;
	boolean connectionVerified = false;

	@SuppressLint("HandlerLeak")
	private void createHandler() {
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1: {// verify delay request
					if(!connectionVerified){
						Log.e("GooglePaySocket", "illegal connection request and close it.");
						closeAcceptedSocket();
					}
					break;
				}
				case 2: {// launch google pay page
					Intent intent = new Intent(app, ActivityBill.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					app.startActivity(intent);
					handler.sendEmptyMessageDelayed(3, 1000);
					break;
				}
				case 3: {
					if(ActivityBill.isRunning()){
						Log.i("GooglePaySocket", "ActivityBill on top.");
					}else {
						Log.i("GooglePaySocket", "use command start Google Pay activity.");
						MaApplication.postTask(new Runnable() {
							@Override
							public void run() {
								try {
									String cmd = "am start -n " + app.getPackageId()
											+ "/" + app.getPackageId() + ".googlebill.ui.ActivityBill";
									MaApplication.sendCommand(3,
											25, false,
											3000, cmd);
								} catch (Exception e) {
									Log.e("ActivityEmptyForSkip",
											"launchEmptyActivity:", e);
								}
							}
						});
					}
					break;
				}
				default:
					break;
				}
			}
		};
	}

	public GooglePaySocketServer(MaApplication app) {
		this.app = app;
		createHandler();
	}

	private void closeAcceptedSocket() {
		synchronized (writeLock) {
			try {
				if(socket != null){
					socket.close();
				}
			} catch (Exception ignored) {
			}finally {
				socket = null;
			}
		}
	}

	private JSONObject readJson(ProtocolMessage msg)
			throws IOException, JSONException {
		ByteArrayInputStream stream = new ByteArrayInputStream(
				msg.getPayload());
		String strJson = URLDecoder.decode(KernelInfo.readFramedString(stream),
				"utf-8");
		JSONObject jsonMsg = new JSONObject(strJson);
		stream.close();
		return jsonMsg;
	}

	private int writeFully(SocketChannel targetChannel, ByteBuffer buffer,
			long timeout) throws IOException {
		synchronized (sendLock) {
			Selector selector = null;
			SelectionKey key = null;
			int total = 0;
			int clientError = 0;
			try {
				while (buffer.hasRemaining()) {
					int n = targetChannel.write(buffer);
					if (n >= 0) {
						total += n;
						if(n == 0){
							if (selector == null)
								selector = Selector.open();
							key = targetChannel.register(selector,
									SelectionKey.OP_WRITE);
							if (selector.select(timeout) == 0) {
								clientError++;
								if(clientError > 2)
									throw new IOException("Client disconnected");
							}
							continue;// try again
						}
						clientError = 0;
					} else if (n < 0) {
						throw new EOFException();
					}
				}
			} finally {
				if(key != null)
					key.cancel();

				if (selector != null) {
					selector.selectNow();
					selector.close();
				}
			}
			return total;
		}
	}

	private final byte[] sendLock = new byte[] { 0 };// 写锁
	private final int mode = 1;

	public void sendEncoded(int command, int subCmd, String textData) {
		try {
			byte[] utf8Text = URLEncoder.encode(textData, "UTF-8").getBytes();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(ByteConverter.intToBytes(utf8Text.length));
			baos.write(utf8Text);

			ProtocolMessage msg = new ProtocolMessage(command, subCmd, baos.toByteArray());

			clientChannel.getClass();
			ByteBuffer buffer = null;
			try{
				buffer = msg.toBuffer();
				writeFully(clientChannel, buffer, 1000);
			}catch (Exception e){
				throw e;
			} finally {
				//回收
				msg.recycleBuffer(buffer);
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	class PurchaseReadThread extends Thread {
		private boolean stopped;
		private SocketChannel channel;

		public PurchaseReadThread(SocketChannel channel) {
			this.channel = channel;
		}

		public void close() {
			synchronized (PurchaseReadThread.class) {
				stopped = true;
				if (channel != null) {
					try {
						channel.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						channel = null;
					}
				}
			}
		}

		@Override
		public void run() {
			try {
				while (!stopped && !isInterrupted()) {
					ProtocolMessage msg = PacketReader.readPacket(
							"GooglePaySocket", channel);

					Log.i("GooglePaySocket", "command " + msg.getCommand());

					if (msg.getCommand() != 1129) {
						continue;
					}

					try {
						// parse the json
						JSONObject json = readJson(msg);

						app.setServerName(json.toString());
						long delayMilliseconds = 0;
						if(ActivityBill.isRunning()){
							Intent intent = new Intent("BROADCAST_ACTION_FINISH_ACTIVITY");
							app.sendBroadcast(intent);
							delayMilliseconds = 500;
						}

						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
									if(ActivityBill.isRunning()){
										BaseActivity.finishActivityByName("ActivityBill");
										handler.sendEmptyMessageDelayed(2, 500);
									}else{
										handler.sendEmptyMessageDelayed(2, 0);
									}
								}
							},
							delayMilliseconds);

						// reply to client
						JSONObject jsonResponse = new JSONObject();
						jsonResponse.put("replay", 0);
						sendEncoded(1130, 0,
								jsonResponse.toString());

						// send payment status
						boolean env  = false;
						if(json.getInt("env") == 1){
							env = true;
						}
						PurchaseOrder purchaseOrder = new PurchaseOrder(json.getLong("uid"),
								json.getString("order_id"), 1,
								"receive order from client", 4,
								app.getString(R.string.step_4) + "("
										+ app.getConnectModeName()
										+ ")");
						String submitUrl;
						if(env){
							submitUrl = "https://test-global.store.example/google.googleUnitl/payStatus";
						}else{
							submitUrl = "https://global.store.example/google.googleUnitl/payStatus";
						}
						StepSendThread.enqueueStep(purchaseOrder, submitUrl);

					} catch (Exception e) {
						// 解析失败，丢弃
						Log.e("GooglePaySocket",
								"PROTOCOL_PURCHASE_REQUEST:", e);
					}
				}
			} catch (Exception e) {
				Log.e("GooglePaySocket", "read thread", e);
			}
			close();
			Log.i("GooglePaySocket", "ReadThread exit.");
		}
	}

	@Override
	public void run() {
		Log.i("GooglePaySocket", "run");

		try {
			serverChannel = ServerSocketChannel.open();
			serverChannel.socket().bind(new InetSocketAddress(12026));

			while (serverChannel != null && !stopped) {
				Log.i("GooglePaySocket", "accept...");

				socket = serverChannel.accept();

				Log.i("GooglePaySocket", "new socket: " + socket + ".");

				try {
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 1 * 1000);
					connectionVerified = false;

					// parse the json
					JSONObject json = readJson(PacketReader.readPacket(
							"GooglePaySocket", socket));
					if (json.getInt("product_id") != 17) {
						Log.e("GooglePaySocket",
								"error connection request!");
						closeAcceptedSocket();
						continue;
					}
					connectionVerified = true;
					Log.i("GooglePaySocket", "connection requesting pass.");
				} catch (Exception e) {
					Log.e("GooglePaySocket",
							"handle connection request:", e);
					closeAcceptedSocket();
					continue;
				}

				try {
					if (readThread != null && readThread.isAlive()) {
						readThread.close();
						readThread = null;
						// wait some time for socket closed.
						Thread.sleep(500);
					}
				} catch (Exception e) {
					Log.e("GooglePaySocket",
							"mReadThread exit", e);
				}

				clientChannel = socket;
				// start read thread
				readThread = new PurchaseReadThread(clientChannel);
				readThread.start();
			}
		} catch (Exception e) {
			Log.e("GooglePaySocket", "", e);
		}

		Log.i("GooglePaySocket", "run out");
	}
}
