package app.control;

import android.util.Log;

import app.command.ByteConverter;
import com.lornevan.tcg.root.MaApplication;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

import protocol.message.ProtocolMessage;

public class ForwardControlClient extends Thread {
	private MaApplication app;
	private ControlSocketServer controller;
	private SocketChannel channel = null;
	private boolean exiting = false;
	final byte[] closeLock = new byte[] { 0 };// socket关闭锁
	private final byte[] writeLock = new byte[] { 0 };// socket写锁

	public ForwardControlClient(MaApplication app) {
		this.app = app;
		controller = ControlSocketServer.getInstance(app);
	}

	private int writeFully(SocketChannel targetChannel, ByteBuffer buffer,
			long timeout) throws IOException {
		synchronized (writeLock) {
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

	private void closeSocket() {
		synchronized (closeLock) {
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				channel = null;
			}
		}
	}

	public void shutdown() {
		Log.i("ForwardControlClient", "exit()");
		exiting = true;
		closeSocket();
		interrupt();
	}

	/**
	 * write message which's payload has encoded.
	 */
	public void sendEncoded(int command, int subCmd, String textData) {
		try {
			byte[] utf8Text = URLEncoder.encode(textData, "UTF-8").getBytes();
			ByteArrayOutputStream ds = new ByteArrayOutputStream();
			ds.write(ByteConverter.intToBytes(utf8Text.length));
			ds.write(utf8Text);
			ProtocolMessage msg = new ProtocolMessage(command, subCmd, ds.toByteArray());
			SocketChannel target = channel;
			if (target != null){
				ByteBuffer buffer = null;
				try{
					buffer = msg.toBuffer();
					writeFully(target, buffer, 1000);
				}catch (Exception e){
					throw e;
				} finally {
					//回收
					msg.recycleBuffer(buffer);
				}
			} else {
				Log.e("ForwardControlClient",
						"send msg(" + msg.getCommand() + ") failed, socket is null!");
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void run() {
		Log.i("ForwardControlClient", "run.");

		for (int i = 0; i < 40 && !exiting; i++) {
			try {
				Log.i("ForwardControlClient",
						"connect mobile server port 12024.");
				channel = SocketChannel.open(new InetSocketAddress("127.0.0.1",
						12024));
				break;
			} catch (Exception ignored) {
			}
			try {
				sleep(50);
			} catch (InterruptedException ignored) {
				break;
			}
		}

		if (channel == null) {
			Log.e("ForwardControlClient", "failed connect server port(12024)");
		} else {
			controller.setSocketChannel(channel);

			// write product ID to server
			try {
				JSONObject json = new JSONObject();
				json.put("product_id", 17);
				sendEncoded(0, 0, json.toString());
			} catch (Exception e) {
				Log.e("ForwardControlClient", "writeJsonMsg:", e);
			}
		}

		while (!exiting && channel != null && channel.isConnected()) {
			try {
				ProtocolMessage msg = PacketReader.readPacket("ForwardControlClient",
						channel);
				try {
					controller.handleCommand(channel, msg);
				} catch (Exception e) {
					Log.i("ForwardControlClient", "handle msg(" + msg + "):",
							e);
				}
			} catch (Exception e) {
				Log.i("ForwardControlClient", "read msg:", e);
				break;
			}
		}
		closeSocket();

		Log.i("ForwardControlClient", "Thread of forward exit.");
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
