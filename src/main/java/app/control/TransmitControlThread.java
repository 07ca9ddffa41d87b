package app.control;

import android.util.Log;

import app.service.NetworkConfig;
import app.util.KernelInfo;
import protocol.message.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;

import org.json.JSONObject;

public class TransmitControlThread extends Thread {
	private final String tag = "TransmitControlMsg";
	private boolean stopped = false;
	private ControlSocketServer controller;

	public void shutdown() {
		Log.i(tag, "exit()");
		stopped = true;
		interrupt();
	}

	public boolean isStopped() {
		return stopped;
	}

	public TransmitControlThread(ControlSocketServer controller) {
		this.controller = controller;
	}

	private JSONObject parseJson(ProtocolMessage msg) {
		JSONObject jsonObject = null;
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(msg.getPayload());
			String strJson = KernelInfo.readFramedString(stream);
			strJson = URLDecoder.decode(strJson, "utf-8");
			jsonObject = new JSONObject(strJson);
			stream.close();
		} catch (Exception e) {
			Log.e(tag, "getJsonObject():", e);
		}
		return jsonObject;
	}

	@Override
	public void run() {
		Log.i(tag, "run.");
		long sleepTime = 10;
		int errorTimes = 0;

		while (!stopped) {
			try {
				byte[] buffer = SharedMemoryBuffer.getInstance()
						.readControl1Message();
				if (buffer == null) {
					errorTimes += 10;
					if (NetworkConfig.running) {
						if (errorTimes > 3000) {
							Log.i(tag, "*read Control 1 null. errorTimes "
									+ errorTimes + ".");
							errorTimes = 0;
						}
					}
				} else {
					try {
						ProtocolMessage msg = PacketReader.parsePacket(tag, buffer);
						if (NetworkConfig.running
								&& msg.getCommand() != 1077) {
							Log.i(tag,
									"ready handle command: " + msg.getCommand());
						}
						switch (msg.getCommand()) {
						case 1077:
							if (sleepTime != 2) { // Quickly read messages
								sleepTime = 2;
							}
							break;
						case 1079:
							JSONObject json = parseJson(msg);
							if (json != null && json.getInt("type") == 1079) {
								sleepTime = json.getBoolean("show") ? 2 : 10;
								Log.i(tag, "* change sleep time: " + sleepTime);
							}
							break;
						default:
							break;
						}

						controller.handleCommand(null, msg);
					} catch (Exception e) {
						Log.e(tag, "handleMsg", e);
					}

					errorTimes = 0;
				}

				sleep(sleepTime);
			} catch (Exception e) {
				Log.e(tag, "", e);
				break;
			}
		}
		stopped = true;
		Log.i(tag, "exit.");
	}
}
