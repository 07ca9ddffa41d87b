package app.control;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.PermissionEmptyActivity;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import app.service.NetworkConfig;
import protocol.message.ProtocolMessage;
import protocol.message.MsgFileDownload;

public class FileDownloadServer extends Thread {
	private final String tag = "ThreadFileDownload";
	private boolean stopped;
	private ServerSocketChannel serverChannel;


	private Context context;

	private boolean requestWritePermission(final String fileName) {
		synchronized (PermissionEmptyActivity.getResultLock()) {
			try {
				PermissionEmptyActivity.requestStoragePermission(context);
				PermissionEmptyActivity.getResultLock().wait(10000);
				
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, context.getString(R.string.text_game_download_no_permission, "\"" + fileName + "\""), Toast.LENGTH_LONG).show();
						}
					});
				}
			} catch (InterruptedException e) {
				Log.e(tag, "", e);
			}
			
			return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
	}

	public FileDownloadServer(Context context) {
		this.context = context;
	}

	public void shutdown() {
		stopped = true;
		interrupt();
	}
	
	@Override
	public void interrupt() {
		super.interrupt();
	}
	
	@Override
	public boolean isInterrupted() {
		return super.isInterrupted();
	}

	@Override
	public void run() {

		Log.i(tag, "run");
		try {
			serverChannel = ServerSocketChannel.open();
			serverChannel.socket().bind(new InetSocketAddress(12028));

			SocketChannel socket;
			while (serverChannel != null && !stopped) {
				Log.i(tag, "accept...");
				socket = serverChannel.accept();
				Log.i(tag, "new socket: " + socket + ".");

				FileDownloadWorker worker = new FileDownloadWorker(socket);
				worker.start();
			}
		} catch (Exception e) {
			Log.e(tag, "", e);
		}
		Log.i(tag, "run out");
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	class FileDownloadWorker extends Thread {
		String filePath = null;
		RandomAccessFile outputFile = null;
		int bytesWritten = 0;
		int headerSize = ProtocolMessage.HEADER_LENGTH;
		private SocketChannel channel;
		private boolean stopped;

		public FileDownloadWorker(SocketChannel channel) {
			this.channel = channel;
		}

		private ProtocolMessage readMessage(SocketChannel socket) throws IOException {
			ByteBuffer headerBuffer = ByteBuffer.allocate(headerSize);
			ProtocolMessage msg = new ProtocolMessage();
			while (true) { // read message header
				if (socket.read(headerBuffer) < 0) {
					throw new EOFException("Header length less than zero.");
				}
				if (headerBuffer.position() == headerSize) {
					headerBuffer.rewind();
					break;
				}
			}
			msg.readHeader(headerBuffer);

			int length = msg.getLength();
			if (length > 0) {
				ByteBuffer dataBuffer = ByteBuffer.allocate(length);
				while (true) {
					if (socket.read(dataBuffer) < 0) {
						throw new EOFException(
								"Read data length of less than zero.");
					}
					if (dataBuffer.position() == length) {
						dataBuffer.rewind();
						break;
					}
				}
				msg.readExtra(dataBuffer);
				dataBuffer.clear();
			}
			headerBuffer.clear();
			return msg;
		}

		// 关闭文件
		private void closeFile() {
			filePath = null;
			bytesWritten = 0;
			if (outputFile != null) {
				try {
					outputFile.close();
				} catch (IOException e) {
				} finally {
					outputFile = null;
				}
			}
		}

		public synchronized int sendMessage(ProtocolMessage msg) {
			try {
				int sendCount = 0;
				if (msg != null) {
					ByteBuffer buffer = null;
					try {
						buffer = msg.toBuffer();

						sendCount = channel.write(buffer);
					} catch (Exception e) {
						throw e;
					} finally {
						msg.recycleBuffer(buffer);
					}
				}
				return sendCount;
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		}

		@Override
		public void run() {

			while (!stopped && !isInterrupted()) {

				ProtocolMessage msg = null;
				try {
					msg = readMessage(channel);
					if (NetworkConfig.running) {
						Log.i(tag, "command " + msg.getCommand());
					}
				} catch (Exception e) {
					Log.e(tag, "read:", e);

					break;
				}

				if (msg.getCommand() != 123) {
					Log.e(tag, "###unknown command: " + msg.getCommand());
					continue;
				}

				MsgFileDownload dataMsg;
				try {
					dataMsg = new MsgFileDownload(msg);
				} catch (IOException e) {
					Log.e(tag, "new MsgFileDownload:", e);
					continue;
				}


				String[] pathArray= dataMsg.getFileName().split("/");
				String fileName = pathArray[pathArray.length-1]; //切割出文件名
				File newFile = null ;
				File rootFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				newFile = new  File(rootFile.getAbsolutePath() + File.separator + fileName);

				//判断是否6.0以上
				boolean hasPermission = true;
				if (Build.VERSION.SDK_INT >= 23) {
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						hasPermission = requestWritePermission(newFile.getName());
						if(!hasPermission)
							dataMsg.setResult(-3);
					}
				}

				if (hasPermission) {
					boolean fileReady= newFile.exists();
					if(!fileReady){
						try {
							fileReady = newFile.createNewFile();
							if (!fileReady) {
								Log.e(tag, "###create file " + newFile.getName() + " failed.");
								dataMsg.setResult(-3);
							}
						} catch (Exception e) {
							Log.e(tag, "###create file " + newFile.getName(), e);
							dataMsg.setResult(-3);
						}
					}

					if (fileReady) {
						try {
							if (outputFile == null || (filePath != null && !filePath.equals(newFile.getAbsolutePath()))) {
								Log.i(tag, "init RandomAccessFile " + dataMsg.toString() + ", filePath="+filePath);
								closeFile();

								filePath = newFile.getAbsolutePath();
								outputFile = new RandomAccessFile(newFile.getAbsolutePath(), "rw");
								outputFile.setLength(dataMsg.getTotalSize());
							} else {
								if (NetworkConfig.running) {
									Log.i(tag, dataMsg.toString());
								}
							}

							outputFile.seek(dataMsg.getOffset());
							outputFile.write(dataMsg.getFileData());

							bytesWritten += dataMsg.getFileData().length;

							// 接收完所有文件数据，关闭文件
							if (bytesWritten == dataMsg.getTotalSize()) {
								closeFile();
								Log.i(tag, "file '" + newFile.getAbsolutePath() + "' transfer complete.");
							}

							dataMsg.setResult(0);
						} catch (Exception e) {
							Log.e(tag,"RandomAccessFile(is file created by apk-self?):", e);
							dataMsg.setResult(-4);
						}
					}
				}
				try {
					dataMsg.setCommand(dataMsg.getCommand() + 1);
					sendMessage(dataMsg);
				} catch (Exception e) {
					Log.e(tag, "write:", e);
					stopped = true;
				}
			}
			closeFile();
			try {
				channel.close();
			} catch (IOException e) {
			}
		}
	}
}
