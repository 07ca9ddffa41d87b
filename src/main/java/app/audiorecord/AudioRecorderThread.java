/*
 * Streams device audio to a TCP client on port 12012. run() accepts one connection at a time,
 * checks a JSON handshake and the record-audio permission, then starts a ControlReader and an
 * AudioCaptureTask on that channel. ControlReader reads length-prefixed JSON packets that set
 * recordingRequested, recording and recorderModel; recorderModel is handed over through
 * LOCK_RECORDER_MODEL wait/notify. AudioCaptureTask waits for that model, then either parses AAC
 * frames from a MediaRecorder pipe or reads PCM from AudioRecord and encodes it in
 * PcmEncodeThread. Both paths fill a queue that AudioSendThread writes back as length-prefixed
 * packets, and the stopped flag set by shutdown() is polled by the accept, control and capture
 * loops.
 */
package app.audiorecord;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lornevan.tcg.R;
import com.lornevan.tcg.activity.ActivityEmptyForSkip;
import com.lornevan.tcg.activity.PermissionEmptyActivity;
import com.lornevan.tcg.root.MaApplication;

import app.command.ByteBufferPool;
import app.projection.ProjectionServerConnection;
import app.service.NetworkConfig;
import app.command.ByteConverter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton daemon thread: obtain() creates and starts it, and shutdown() clears the instance so
 * the next obtain() builds a fresh one.
 */
public class AudioRecorderThread extends Thread {

    final String TAG = "AudioRecorderThread";
    private static AudioRecorderThread instance;
    private static final byte[] LOCK = new byte[]{0};
    /**
     * run() waits on this for up to 60 s after asking for the record-audio permission;
     * notifyRecordPermission() wakes it.
     */
    private static byte[] LOCK_REQUEST_AUDIO_PERMISSION = new byte[]{0};

    /**
     * AudioCaptureTask.run() waits on this for up to 60 s while a projection permission is
     * requested; notifyProjectionPermission() wakes it.
     */
    static private byte[] LOCK_REQUEST_PROJECTION_PERMISSION = new byte[]{0};
    /**
     * Only closeAudioConnection() synchronizes on this, so its close is serialized with other
     * calls of that method, such as the main-thread MSG_SOCKET check.
     */
    private static byte[] socketChannelLock = new byte[]{0};
    /**
     * Both tables hold the same rates; index 2 (48000) is the default for bitRate and sampleRate
     * below.
     */
    public static final int[] bitRateTable = {96000, 64000, 48000, 44100, 32000};
    public static final int[] sampleRateTable = {96000, 64000, 48000, 44100, 32000};
    private final static byte[] LOCK_INSTANCE = new byte[]{0};
    MaApplication application;
    /**
     * Filled once in run() from AudioRecord.getMinBufferSize for the default 48000 Hz stereo
     * 16-bit format; the AudioRecord buffer and the encoder's max input size are both twice this
     * value.
     */
    private int minBufferSize;
    /**
     * Set only by shutdown(); the accept loop, ControlReader and both capture loops poll it.
     */
    boolean stopped = false;
    private static final int MODE_NONE = 0;
    private static final int MODE_RECORDER = 1;
    private static final int MODE_PROJECTION = 2;
    private final byte[] LOCK_RECORDER_MODEL = new byte[]{0};
    /**
     * Written by ControlReader from the client's recorder_model value and reset to MODE_NONE by
     * run() before each new connection's tasks start, so AudioCaptureTask waits for the new
     * client's choice.
     */
    private int recorderModel = MODE_NONE;
    static final int MSG_SHOW_ERROR = 1;
    static final int MSG_SHOW_ERROR_2 = 2;
    static final int MSG_RECORD_FAILED = 3;
    static final int MSG_SOCKET = 4;
    /**
     * Bound to the main looper, so the delayed MSG_SOCKET handshake check and the toasts run on
     * the main thread.
     */
    private Handler mainHandler;
    /**
     * recording selects AudioRecord capture over MediaRecorder in AudioCaptureTask.run();
     * recordingRequested, set by the client, also ends the MediaRecorder loop so capture can
     * switch to startRecording().
     */
    boolean recording = false;
    boolean recordingRequested = false;
    private final int POLL_INTERVAL_MS = 100;
    /**
     * Cleared before each handshake read and set once the handshake passes; the delayed MSG_SOCKET
     * closes the connection if it is still false.
     */
    boolean verificationPass = false;
    ControlReader readThread;
    SocketChannel socketChannel;
    /**
     * Channel of the connection whose tasks are running; a newer accepted connection closes it
     * before starting its own tasks.
     */
    SocketChannel socketChannelPre;
    AudioCaptureTask captureTask;
    private ServerSocketChannel sSocketChannel;
    /**
     * Every packet in both directions starts with a 4-byte length; readPacket rejects incoming
     * bodies over MAX_DATA_LENGTH, that is 10240 bytes.
     */
    private final int HEADER_LENGTH = 4;
    private final int MAX_DATA_LENGTH = 1024 * 10;
    private boolean enable = true;
    /**
     * PCM read size: at 48000 Hz, stereo and 16-bit, one frame is 4 bytes, so 4096 bytes hold 1024
     * frames, about 21 ms of audio.
     */
    private final int BUFFER_SIZE = 4096;
	private int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private AudioRecord audioRecord = null;
    private MediaRecorder mediaRecorder = null;
    private int bitRate = bitRateTable[2];
    private int sampleRate = sampleRateTable[2];

    /**
     * One instance per accepted connection; it owns that connection's send queue and channel and
     * runs the capture on its own thread.
     */
    private class AudioCaptureTask implements Runnable {
        /**
         * Holds encoded audio (ADTS payloads or MediaCodec output) for AudioSendThread. put blocks
         * once 2048 entries are waiting, and the send thread nulls it on exit, after which
         * enqueueAudio throws.
         */
        private ArrayBlockingQueue queue = null;
        private SocketChannel socketChannel;
        private AudioSendThread sendThread;
        MediaCodec m_mediaCodec;
        ParcelFileDescriptor[] descriptors = null;
        ParcelFileDescriptor mFileRead = null;
        ParcelFileDescriptor mFileWrite = null;
        LocalServerSocket localServerSocket = null;
        LocalSocket receiver = null;
        LocalSocket sender = null;
        InputStream inputStream = null;

        /**
         * Drains queue into the socket until it is stopped or a write fails; requestStop()
         * interrupts it so that a blocked take() returns.
         */
        private class AudioSendThread extends Thread {
            private SocketChannel socketChannel;
            private boolean stopped = false;
            private final int PACKET_BUFFER_SIZE = 4100;

            public AudioSendThread(String name, SocketChannel channel) {
                setName(name);
                setDaemon(true);
                this.socketChannel = channel;
            }

            public void requestStop() {
                stopped = true;
                interrupt();
            }

            @Override
            public void run() {
                Log.i(TAG, "begin to send audio msg to mobile.");
                // Grows to fit a packet and is then kept for reuse: a 300-byte frame needs 304
                // bytes and fits the initial 1024, while a 2000-byte frame forces a new 2004-byte
                // buffer.
                ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
                while (!stopped) {
                    try {
                        byte[] audioData = (byte[]) queue.take();
                        if (null != this.socketChannel) {
                            // Each packet is a 4-byte length followed by the encoded audio
                            int requiredSize = audioData.length + HEADER_LENGTH;
                            if (byteBuffer.capacity() < requiredSize) {
                                byteBuffer = ByteBuffer.allocate(requiredSize);
                                if(NetworkConfig.running)
                                    Log.i(TAG, "new audio buffer capacity: " + requiredSize);
                            } else {
                                byteBuffer.clear();
                            }
                            byteBuffer.put(ByteConverter.intToBytes(audioData.length));
                            byteBuffer.put(audioData);
                            byteBuffer.flip();

                            // One write call per packet; a result below the payload length, a null
                            // channel or any exception ends the loop.
                            int writeBytes = socketChannel.write(byteBuffer);
                            if (writeBytes >= audioData.length) {
                                if(NetworkConfig.running)
                                    Log.i(TAG, "send audio data length: " + audioData.length);
                            } else {
                                Log.e(TAG, "### socketChannel write data error!");
                                break;
                            }
                        } else {
                            Log.e(TAG, "'socketChannel' is null when sending audio data!");
                            break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "send audio msg:", e);
                        break;
                    }
                }
                // Clearing and nulling the queue makes later enqueueAudio calls throw IOException,
                // which stops whichever loop is producing audio.
                queue.clear();
                queue = null;
                socketChannel = null;
                Log.i(TAG, "Exit to send audio msg to mobile.");
            }
        }


        /**
         * Stops any AudioRecord or MediaRecorder left over from an earlier connection, because
         * those are fields of the outer thread shared by every task.
         */
        public AudioCaptureTask(SocketChannel channel) {
            queue = new ArrayBlockingQueue<>(2048);
            socketChannel = channel;
            stopAudioRecord();
            stopMediaRecorder();
        }

        /**
         * Captures PCM through AudioRecord and hands each read to PcmEncodeThread for AAC
         * encoding. The source is MediaProjection playback capture in MODE_RECORDER when a
         * projection exists, and the microphone otherwise. It returns when stopped, when a read
         * fails or when the encoder thread rejects data.
         */
        private void startRecording() {
            Log.i(TAG, "start audio recorder.");
            if (MODE_RECORDER == recorderModel && ProjectionServerConnection.getInstance(application).getMediaProjection() != null) {
                try {
                    audioRecord = createAudioRecord(ProjectionServerConnection.getInstance(application).getMediaProjection());
                } catch (Exception e) {
                    Log.e(TAG, "createInternalAudioRecord:", e);
                    // Building the playback-capture recorder failed: the projection is stopped
                    // unless the connected mode is 7 or 8, and no capture runs.
                    if(application.getConnectedMode() != 8
                            && application.getConnectedMode() != 7)
                        ProjectionServerConnection.getInstance(application).stopMediaProjection();
                    return;
                }
            } else {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                                              channelConfig, audioFormat, 2 * minBufferSize);
            }

            Log.i(TAG, "mediaProjection "
			      + ProjectionServerConnection.getInstance(application).getMediaProjection()
			      + ", m_audio_bit_rate:" + bitRate
			      + ", m_audio_sample_rate:" + sampleRate
			      + " m_audio_channel:" + channelConfig
			      + " m_audio_bits:" + audioFormat);
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                Log.e(TAG, "startRecording:", e);
                // MSG_RECORD_FAILED only logs the failure text on the main thread; m_mediaCodec is
                // still null at this point, so stopEncoder() does nothing here.
                mainHandler.sendEmptyMessage(MSG_RECORD_FAILED);
                stopEncoder();
                stopAudioRecord();
                Log.w(TAG, "exit audio recorder.");
                return;
            }
            byte[] data = new byte[BUFFER_SIZE];
            int read = 0;
            // Without an encoder, PcmEncodeThread still takes each buffer but drops it, because it
            // skips work while m_mediaCodec is null.
            if (isEnabled()) {
                createEncoder(sampleRate, bitRate, 2 * minBufferSize);
                m_mediaCodec.start();
            }

            // Separates reading from encoding: the read loop blocks only when 30 PCM buffers are
            // already waiting.
            PcmEncodeThread pcmEncodeThread = new PcmEncodeThread(this);
            pcmEncodeThread.start();
            ActivityEmptyForSkip.sendFinishBroadcast(application);
            // Local copy of the outer flag, refreshed after each successful read.
            boolean stopped = AudioRecorderThread.this.stopped;
            while (!stopped) {
                if (AudioRecord.ERROR_INVALID_OPERATION == read) {
                    continue;
                }
                String failure = "Read stream failed.";
                try {
                    read = audioRecord.read(data, 0, BUFFER_SIZE);
                    // Zero or a negative error code from read ends the capture.
                    if (read <= 0 || read == AudioRecord.ERROR_INVALID_OPERATION) {
                        break;
                    }
                    failure = "###addMsg:";
                    // The copy trims the 4096-byte buffer to the bytes read, since data is reused
                    // on the next read. enqueuePcm throws once the encoder thread has exited,
                    // which also ends this loop.
                    pcmEncodeThread.enqueuePcm(Arrays.copyOf(data, read));

                } catch (Exception e) {
                    Log.e(TAG, failure, e);
                    break;
                }
                stopped = AudioRecorderThread.this.stopped;
            }
            pcmEncodeThread.requestStop();
            stopEncoder();
            stopAudioRecord();
            Log.i(TAG, "exit audio recorder.");
        }

        /**
         * stop and release are tried separately, so a failing stop still releases the codec. The
         * field is nulled either way, which PcmEncodeThread treats as having no encoder.
         */
        private void stopEncoder() {
            if (m_mediaCodec != null) {
                Log.i(TAG, "close MediaCodec");
                try {
                    m_mediaCodec.stop();
                } catch (Exception e) {
                    Log.i(TAG, "stop mediaCodec", e);
                }
                try {
                    m_mediaCodec.release();
                } catch (Exception e) {
                    Log.i(TAG, "release mediaCodec", e);
                }  finally {
                    m_mediaCodec  = null;
                }
            }
        }

        /**
         * Fixed 16-bit stereo at the current sampleRate, matching the channelConfig and
         * audioFormat of the microphone path.
         */
        private AudioFormat createAudioFormat() {
            AudioFormat.Builder builder = new AudioFormat.Builder();
            builder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
            builder.setSampleRate(sampleRate);
            builder.setChannelMask(AudioFormat.CHANNEL_IN_STEREO);
            return builder.build();
        }

        /**
         * Playback with usage MEDIA, GAME or UNKNOWN is captured; other usages are not.
         */
        private AudioPlaybackCaptureConfiguration createPlaybackConfig(MediaProjection mediaProjection) {
            AudioPlaybackCaptureConfiguration.Builder builder = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);

            builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
            builder.addMatchingUsage(AudioAttributes.USAGE_GAME);
            builder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
            return builder.build();
        }

        /**
         * Needs a granted projection; AudioRecord.Builder.build() throws when the configuration
         * can't be met, and startRecording catches that.
         */
        private AudioRecord createAudioRecord(MediaProjection mediaProjection) {
            AudioRecord.Builder builder = new AudioRecord.Builder();
            builder.setAudioFormat(createAudioFormat());
            builder.setBufferSizeInBytes(2 * minBufferSize);
            builder.setAudioPlaybackCaptureConfig(createPlaybackConfig(mediaProjection));
            return builder.build();
        }

        /**
         * Records the microphone as AAC with ADTS framing into a pipe, reads the pipe back frame
         * by frame and queues each payload without its header. The loop ends on
         * recordingRequested, on stopped, on an interrupt of the outer thread, or when the stream
         * fails.
         */
        private void startMediaRecorder() {
            Log.i(TAG, "start media recorder.");
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            mediaRecorder.setAudioChannels(2);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            mediaRecorder.setAudioEncodingBitRate(bitRate);
            mediaRecorder.setAudioSamplingRate(sampleRate);
            try {
                // The recorder writes into the pipe's write end and this thread reads the read end
                // through inputStream, so no file is involved.
                descriptors = ParcelFileDescriptor.createPipe();
                mFileRead = new ParcelFileDescriptor(descriptors[0]);
                mFileWrite = new ParcelFileDescriptor(descriptors[1]);
                inputStream = new ParcelFileDescriptor.AutoCloseInputStream(mFileRead);
                mediaRecorder.setOutputFile(mFileWrite.getFileDescriptor());
            } catch (IOException e) {
                Log.e(TAG, "initialization file descriptor", e);
                closeMediaResources();

                stopMediaRecorder();
                return;
            }

            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
            } catch (Exception e) {
                Log.e(TAG, "mMediaRecorder.start", e);
                closeMediaResources();
                stopMediaRecorder();
                mainHandler.sendEmptyMessage(MSG_RECORD_FAILED);
                return;
            }
            ActivityEmptyForSkip.sendFinishBroadcast(application);

            try {
                int frameLength;
                int len;
                byte[] adtsHeader = new byte[8];
                while (true) {
                    boolean stopped = AudioRecorderThread.this.stopped;
                    // recordingRequested ends this path so that run() can switch to
                    // startRecording(); isInterrupted() here belongs to the outer thread, which
                    // shutdown() interrupts.
                    if (recordingRequested || stopped || AudioRecorderThread.this.isInterrupted()) {
                        break;
                    }
                    // Search the ADTS sync word (0xFFF)
                    while (true) {
                        try {
                            // Bytes are skipped until 0xFF is followed by a byte whose top four
                            // bits are set. That second byte is kept in adtsHeader[1] because its
                            // low bit is the protection flag, and a mismatch on it restarts the
                            // search from the following byte.
                            while ((inputStream.read() & 255) != 255
                                    || ((adtsHeader[1] = (byte) inputStream.read()) & 240) != 240) {
                            }
                            break;
                        } catch (IOException e) {
                            // An IOException is logged and the sync search starts again.
                            Log.e(TAG, "", e);
                        }
                    }
                    // Fills adtsHeader[2..6], the five header bytes after the sync pair. It loops
                    // because read may return fewer bytes: i runs from 0 to 5 and each read asks
                    // for the remainder.
                    for (int i = 0; i < adtsHeader.length - 3; i += len) {
                        len = inputStream.read(adtsHeader, i + 2, adtsHeader.length - 3 - i);
                        if (len < 0) {
                            throw new IOException("End of stream");
                        }
                    }
                    // ADTS protection_absent bit: no CRC follows the header
                    boolean isProtectionAbsent = (adtsHeader[1] & 1) > 0;
                    // ADTS frame_length minus the header size
                    frameLength = (((adtsHeader[3] & 3) << 11) | ((adtsHeader[4] & 255) << 3) | ((adtsHeader[5] & 255) >> 5)) - (isProtectionAbsent ? 7 : 9);
                    // With a CRC present, the two CRC bytes are read over adtsHeader[0..1] and
                    // discarded; the 9-byte deduction above already accounts for them.
                    if (!isProtectionAbsent) {
                        // CRC 16 bits
                        inputStream.read(adtsHeader, 0, 2);
                    }
                    // Reads until the whole payload has arrived; an end of stream in the middle of
                    // a frame throws and ends recording.
                    byte[] frame = new byte[frameLength];
                    // 读取音频数据
                    for (int i = 0; i < frameLength; i += len) {
                        len = inputStream.read(frame, i, frameLength - i);
                        if (len < 0) {
                            throw new IOException("End of stream");
                        }
                    }
                    // Blocks when the send queue is full and throws once the send thread has gone,
                    // which ends the loop.
                    enqueueAudio(frame);
                }
            } catch (IOException | InterruptedException e) {
                Log.e(TAG, "mMediaRecorder", e);
            }
            try {
                if (null != inputStream)
                    inputStream.close();
            } catch (Exception e) {
            }
            inputStream = null;
            // Pipe and recorder are released whether the loop ended normally or on an error.
            closeMediaResources();
            stopMediaRecorder();
            Log.i(TAG, "Exit media recorder. Product id " + application.getProductId());
        }

        /**
         * Each group (pipe descriptors, local sockets, stream) is closed in its own try, so one
         * failure doesn't skip the rest; all fields end up null.
         */
        private void closeMediaResources() {
            try {
                if (null != mFileRead)
                    mFileRead.close();
                if (null != mFileWrite)
                    mFileWrite.close();
            } catch (IOException e) {
                Log.e(TAG, "close ParcelFileDescriptor ", e);
            } finally {
                mFileRead = null;
                mFileWrite = null;
                descriptors = null;
            }
            try {
                if(null != sender)
                    sender.close();
                if(null != receiver)
                    receiver.close();
                if(null != localServerSocket)
                    localServerSocket.close();
            } catch (Exception e) {
                Log.e(TAG, "close localServerSocket ", e);
            } finally {
               sender = null;
                receiver = null;
                localServerSocket = null;
            }
            try {

                if(null != inputStream)
                    inputStream.close();

            } catch (Exception e) {
                Log.e(TAG, "close inputStream ", e);
            } finally {

                inputStream = null;
            }
        }

        /**
         * AAC-LC stereo encoder. It is configured but not started; startRecording() calls start()
         * right after.
         */
        private boolean createEncoder(int sampleRate, int bitRate, int maxInputSize) {
            try {
                m_mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                MediaFormat format = new MediaFormat();

                format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                m_mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            } catch (IOException e) {
                Log.e(TAG, "init encoder", e);
            }
            return true;
        }

        /**
         * Queues only while both the queue and the channel exist. After the send thread exits or
         * run() nulls them it throws IOException, and the callers treat that as the end of
         * capture.
         */
        public void enqueueAudio(byte[] audioData) throws IOException, InterruptedException {
            if (null != queue && null != socketChannel) {
                queue.put(audioData);
            } else {
                Log.e(AudioRecorderThread.this.TAG, "Error currently occur of send audio datas, sendBlockingQueue[" + queue + "], socketChannel[" + socketChannel + "].");
                throw new IOException("write data error!");

            }
        }

        /**
         * Waits for the client's recorder model, obtains a projection if MODE_RECORDER needs one,
         * reports status, starts the send thread and runs one capture path. Afterwards it stops
         * the send thread and closes the channel.
         */
        @Override
        public void run() {
            synchronized (LOCK_RECORDER_MODEL) {
                // The model is checked under the lock before waiting, so a value set earlier is
                // not missed. ControlReader's notify wakes the wait; otherwise it times out after
                // 5 s.
                if (MODE_NONE == recorderModel) {
                    try {
                        Log.i(TAG, "waiting recorderModel...");
                        LOCK_RECORDER_MODEL.wait(5000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "LOCK_RECORDER_MODEL.wait():", e);
                    }
                    Log.i(TAG, "waited recorderModel: " + recorderModel);
                }
            }
            // No model arrived within 5 s: the client is told (true, false, false) and only the
            // cleanup below runs.
            if (MODE_NONE == recorderModel)  {
                Log.e(TAG, "not get recorder model: " + recorderModel);
                sendRecordStatus(true, false, false);
            } else if (MODE_RECORDER == recorderModel) {
                // MODE_RECORDER needs a projection. The client is told to continue while
                // PermissionEmptyActivity asks for one, and the wait ends on
                // notifyProjectionPermission() or after 60 s.
                if (ProjectionServerConnection.getInstance(application).getMediaProjection() == null) {
                    sendRecordStatus(true, false, true);
                    PermissionEmptyActivity.requestProjectionPermission(application, 1);
                    synchronized (LOCK_REQUEST_PROJECTION_PERMISSION) {
                        try {
                            Log.i(TAG, "waiting request projection permission...");
                            LOCK_REQUEST_PROJECTION_PERMISSION.wait(60000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "LOCK_REQUEST_PROJECTION_PERMISSION.wait():", e);
                        }
                    }
                }
                // Re-checked after the wait; if there is still no projection, this task ends and
                // the current connection is closed.
                if (ProjectionServerConnection.getInstance(application).getMediaProjection() == null) {
                    Log.i(TAG, "projection is null, can not record internal sound!");
                    sendRecordStatus(true, false, false);
                    closeAudioConnection();
                    return;
                }
            }
            Log.i(TAG, "recorderModel " + recorderModel + ", projection " + ProjectionServerConnection.getInstance(application).getMediaProjection());
            if (recorderModel != MODE_NONE) {
                int connectedMode = application.getConnectedMode();
                // Connected modes 2 and 8 reset bitRate to bitRateTable[2].
                if (connectedMode == 2 || connectedMode == 8) {
                    bitRate = bitRateTable[2];
                }
                sendRecordStatus(true, true, true);
                sendThread = new AudioSendThread("queue", socketChannel);
                sendThread.start();
                // Only MODE_RECORDER with a projection forces the AudioRecord path; otherwise
                // recording keeps whatever ControlReader last set.
                if (recorderModel == MODE_RECORDER && ProjectionServerConnection.getInstance(application).getMediaProjection() != null) {
                    setRecording(true);
                }
                // The lock is held while launching, so a notify on LAUNCH_LOCK can only be taken
                // once wait() has released it and can't be lost; the wait gives up after 3 s.
                synchronized (ActivityEmptyForSkip.LAUNCH_LOCK) {
                    try {
                        ActivityEmptyForSkip.launchEmptyActivity(application);
                        ActivityEmptyForSkip.LAUNCH_LOCK.wait(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // MediaRecorder runs first when recording is off; if it returned because the
                // client requested recording, capture moves on to AudioRecord.
                if (!isRecording()) {
                    startMediaRecorder();
                    if (recordingRequested) {
                        startRecording();
                    }
                } else {
                    startRecording();
                }


            }
            try {
                // requestStop lets the send thread clear and null the queue itself; without a send
                // thread, the queue is dropped here.
                if (null != sendThread) {
                    sendThread.requestStop();
                    sendThread = null;
                } else
                    queue = null;
                if (null != socketChannel) {
                    try {
                        socketChannel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    socketChannel = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            Log.i(TAG, "Audio out.");
        }

        /**
         * Feeds each PCM chunk into one codec input buffer, then drains every ready output buffer
         * into the send queue.
         */
        private class PcmEncodeThread extends Thread {
            /**
             * Bounded to 30 chunks, so a slow encoder makes enqueuePcm block the read loop.
             */
            ArrayBlockingQueue pcmQueue = new ArrayBlockingQueue<>(30);
            AudioCaptureTask parent;
            private boolean exited = false;
            byte[] encodedChunk = null;
            MediaCodec.BufferInfo info;
            int inputBufIndex, outputBufIndex;
            ByteBuffer inputBuf, outputBuf;

            public PcmEncodeThread(AudioCaptureTask parent) {
                this.parent = parent;
            }

            /**
             * Rejects data once the thread has exited, so the read loop ends instead of blocking
             * on a queue nobody drains.
             */
            public void enqueuePcm(byte[] data) throws Exception {
                if (exited)
                    throw new Exception("Thread exit");
                pcmQueue.put(data);
            }

            public void requestStop() {
                exited = true;
                interrupt();
            }

            @Override
            public void run() {
                super.run();
                Log.i(TAG, "ThreadPCMHandle run.");
                while (!exited) {
                    try {
                        byte[] pcm = (byte[]) pcmQueue.take();
                        // No codec (encoder disabled or already released): the chunk is dropped.
                        if(null == parent.m_mediaCodec)
                            continue;
                        // Waits with no timeout for a free input buffer; the presentation time is
                        // always 0.
                        inputBufIndex = parent.m_mediaCodec.dequeueInputBuffer(-1);
                        if (inputBufIndex >= 0) {
                            inputBuf = parent.m_mediaCodec.getInputBuffer(inputBufIndex);
                            inputBuf.clear();
                            inputBuf.put(pcm);
                            parent.m_mediaCodec.queueInputBuffer(inputBufIndex, 0, pcm.length, 0, 0);
                        }
                        info = new MediaCodec.BufferInfo();
                        // Timeout 0 drains only outputs that are already available; any negative
                        // index ends the inner loop.
                        outputBufIndex = parent.m_mediaCodec.dequeueOutputBuffer(info, 0);

                        while (outputBufIndex >= 0) {
                            outputBuf = parent.m_mediaCodec.getOutputBuffer(outputBufIndex);

                            // position and limit are set from info so that only the valid bytes
                            // are copied; the copy lets the buffer go back to the codec at once.
                            outputBuf.position(info.offset);
                            outputBuf.limit(info.offset + info.size);
                            encodedChunk = new byte[info.size];
                            outputBuf.get(encodedChunk);
                            parent.enqueueAudio(encodedChunk);
                            parent.m_mediaCodec.releaseOutputBuffer(outputBufIndex, false);
                            outputBufIndex = parent.m_mediaCodec.dequeueOutputBuffer(info, 0);


                        }
                    } catch (IOException | InterruptedException e) {
                        // An IOException from enqueueAudio (send side gone) or the interrupt from
                        // requestStop ends the thread; any other exception is logged and the loop
                        // continues.
                        Log.e(TAG, "###handle PCM:", e);
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, "###handle PCM:", e);
                    }
                }
                try {
                    if(inputBuf != null) {
                        inputBuf.clear();
                        inputBuf = null;
                    }
                    if(outputBuf != null) {
                        outputBuf.clear();
                        outputBuf = null;
                    }
                } catch (Exception e) {
                }
                // Marked exited even when the loop ended on an error, so enqueuePcm throws from
                // now on.
                exited = true;
                pcmQueue.clear();
                pcmQueue = null;
                Log.i(TAG, "ThreadPCMHandle exit.");

            }
        }
    }

    /**
     * Private; instances come from obtain(), getInstance() or createInstance().
     */
    private AudioRecorderThread(MaApplication application) {
        this.application = application;
        initHandler();
    }

    /**
     * MSG_SHOW_ERROR and MSG_SHOW_ERROR_2 both toast the bundle's error_msg string,
     * MSG_RECORD_FAILED only logs, and MSG_SOCKET closes the connection if the handshake hasn't
     * passed.
     */
    private void initHandler() {
        mainHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case MSG_SHOW_ERROR:
                        String showMessage = msg.getData().getString("error_msg");
                        Toast.makeText(application, showMessage, Toast.LENGTH_LONG).show();
                        break;
                    case MSG_SHOW_ERROR_2:
                        String showMessage2 = msg.getData().getString("error_msg");
                        Toast.makeText(application, showMessage2, Toast.LENGTH_LONG).show();
                        break;
                    case MSG_RECORD_FAILED:
                        Log.e(TAG, application.getString(R.string.text_audio_record_failed));
                        break;
                    case MSG_SOCKET:
                        Log.i(TAG, "check verificationPass status: " + verificationPass);
                        if (!verificationPass) {
                            Log.e(TAG, "illegal connection request and close it.");
                            closeAudioConnection();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Returns the running thread. It creates and starts one when none exists (for example after
     * shutdown()) or when the previous thread has finished (for example after a failed bind).
     */
    public static AudioRecorderThread obtain(MaApplication application) {
        synchronized (LOCK) {
            if (null == instance) {
                instance = AudioRecorderThread.getInstance(application);
                instance.setDaemon(true);
                instance.start();
            } else if(!instance.isAlive()) {
                instance = AudioRecorderThread.createInstance(application);
                instance.setDaemon(true);
                instance.start();
            }
            return instance;
        }
    }

    // Reads one packet: a 4-byte big-endian length followed by that many bytes
    private byte[] readPacket(SocketChannel channel)
            throws IOException {
        // Locking on the channel keeps a header and its body together if two threads read the same
        // channel.
        synchronized (channel) {
            ByteBuffer byteBuffer = null;
            try {
                byteBuffer = ByteBufferPool.getInstance().obtain();

                // limit(4) makes the reads stop exactly at the header; the loop repeats because a
                // read can return fewer bytes.
                byteBuffer.limit(HEADER_LENGTH);
                int count = 0;
                while (count < HEADER_LENGTH) {
                    int ret = channel.read(byteBuffer);
                    count += ret;
                    // An end of stream before any header byte makes count negative.
                    if (count < 0)
                        throw new EOFException("Header length less than zero.");
                }
                byteBuffer.flip();
                int dataLength = byteBuffer.getInt();
                byte[] data = null;
                // A length of zero or less returns null; a length over 10240 throws IOException.
                if (dataLength > 0) {
                    if (dataLength <= MAX_DATA_LENGTH) {
                        count = 0;
                        // Bodies that fit the pooled buffer reuse it; larger ones, up to 10240
                        // bytes, get a buffer of exactly dataLength.
                        if (dataLength <= ByteBufferPool.BUFFER_SIZE) {
                            byteBuffer.clear();
                            byteBuffer.limit(dataLength);
                            while (count < dataLength) {
                                int readCount = channel.read(byteBuffer);
                                count += readCount;
                                if (count < 0) {
                                    throw new EOFException("Read data length of less than zero.");
                                }
                            }
                            byteBuffer.flip();
                            data = new byte[byteBuffer.remaining()];
                            byteBuffer.get(data);
                        } else {
                            Log.w(TAG, "## Data is too large: " + dataLength);
                            ByteBuffer largeBuffer = ByteBuffer.allocate(dataLength);
                            while (count < dataLength) {
                                int readCount = channel.read(largeBuffer);
                                count += readCount;
                                if (count < 0) {
                                    throw new EOFException("Read data length of less than zero.");
                                }
                            }
                            largeBuffer.flip();
                            data = largeBuffer.array();
                        }
                        return data;
                    }
                    else
                    {
                        throw new IOException("Data length of audio is too large: " + dataLength);
                    }
                }
            } finally {
                // The pooled buffer goes back to the pool on every exit, including exceptions.
                ByteBufferPool.getInstance().release(byteBuffer);
            }
            return null;
        }
    }

    /**
     * Replaces the singleton unconditionally; obtain() uses it when the old thread is no longer
     * alive.
     */
    public static AudioRecorderThread createInstance(MaApplication application) {
        synchronized (LOCK_INSTANCE) {
            instance = new AudioRecorderThread(application);
            return instance;
        }
    }

    /**
     * Sends a JSON object with record_audio_permission, projection_permission and continue through
     * application.sendMessage with code 1148. For example, run() sends (false, false, true) before
     * asking for the record permission and (false, false, false) when it is refused.
     */
    private void sendRecordStatus(boolean recordAudioPermission, boolean projectionPermission, boolean isContinue) {
        try {
            Log.i(TAG, "recordAudioPermission " + recordAudioPermission
                    + ", projectionPermission " + projectionPermission
                    + ", isContinue " + isContinue);
            JSONObject rootObj = new JSONObject();
            rootObj.put("record_audio_permission", recordAudioPermission);
            rootObj.put("projection_permission", projectionPermission);
            rootObj.put("continue", isContinue);
            application.sendMessage(1148, rootObj.toString());
        } catch (JSONException e) {
            Log.e(AudioRecorderThread.this.TAG, "sendRecordStatus", e);
        }
    }

    /**
     * Wakes run() from its 60 s wait on LOCK_REQUEST_AUDIO_PERMISSION so that it re-checks the
     * permission at once.
     */
    public static void notifyRecordPermission() {
        synchronized (LOCK_REQUEST_AUDIO_PERMISSION) {
            AudioRecorderThread.LOCK_REQUEST_AUDIO_PERMISSION.notifyAll();
        }
    }

    /**
     * Wakes AudioCaptureTask.run() from its 60 s projection wait so that it re-checks
     * getMediaProjection() at once.
     */
    public static void notifyProjectionPermission() {
        synchronized (LOCK_REQUEST_PROJECTION_PERMISSION) {
            LOCK_REQUEST_PROJECTION_PERMISSION.notifyAll();
        }
    }

    /**
     * Closes whatever socketChannel currently holds, which is the most recently accepted channel
     * and not a task's own field.
     */
    private void closeAudioConnection() {
        synchronized (socketChannelLock) {
            try {
                if (null != socketChannel)
                    socketChannel.close();
            } catch (Exception e) {
            } finally {
                socketChannel = null;
            }
        }
    }

    /**
     * Lazily creates the instance without starting it; obtain() is what starts it.
     */
    public static AudioRecorderThread getInstance(MaApplication application) {
        if (null == instance) {
            synchronized (LOCK_INSTANCE) {
                if (null == instance) {
                    instance = new AudioRecorderThread(application);
                }
            }
        }
        return instance;
    }

    public boolean isEnabled() {
        return enable;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * Binds the server socket, then handles one connection per loop pass: handshake, permission,
     * replacing the previous session and starting its reader and capture tasks.
     */
    public void run() {
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        // Two bind attempts, one second apart; failure leaves sSocketChannel null and skips the
        // accept loop.
        int bindAttempts = 2;
        while (!this.stopped && bindAttempts > 0) {
            try {
                sSocketChannel = ServerSocketChannel.open();
                sSocketChannel.socket().bind(new InetSocketAddress(12012));
                break;
            } catch (IOException e) {
                if(NetworkConfig.running)
                    Log.e(TAG, "bind audio port 12012:", e);
                bindAttempts -= 1;
                try {
                    sSocketChannel = null;
                    sleep(1000);
                } catch (InterruptedException e2) {
                    break;
                }
            }
        }

        if (sSocketChannel == null) {
            Log.e(TAG, "### failed bind audio port 12012!");
        }
        while (sSocketChannel != null && !stopped) {
            try {
                // Blocks until a client connects; closeServerSocket() in shutdown() makes it
                // throw, which ends the loop.
                socketChannel = sSocketChannel.accept();
                Log.i(TAG, "new audio connection are coming. socketChannelTmp " + socketChannel);
            } catch (IOException e) {
                Log.e(TAG, "serverSocketChannel.accept():", e);
                break;
            }
            try {
                // The client has about 1 s to send its handshake: the delayed MSG_SOCKET closes
                // the channel if verificationPass is still false, which also makes the blocking
                // readPacket throw.
                mainHandler.removeMessages(MSG_SOCKET);
                mainHandler.sendEmptyMessageDelayed(MSG_SOCKET, 1000);
                verificationPass = false;
                byte[] readData = readPacket(socketChannel);
                JSONObject recJson = new JSONObject(new String(readData));
                Log.i(TAG, "connection requesting string:" + recJson);
                // A release_port request shuts this thread down and frees the port; any other
                // request must carry product_id 0x0011.
                if(recJson.has("release_port")) {
                    shutdown();
                    break;
                }
                else if (!recJson.has("product_id") || recJson.getInt("product_id") != 0x0011) {
                    Log.e(TAG, "error connection request!");
                    closeAudioConnection();
                    continue;
                }
                verificationPass = true;
            } catch (Exception e) {
                Log.e(TAG, "handle connection request:", e);
                closeAudioConnection();
                continue;
            }
            // On API 23 and later, the record-audio permission is requested at runtime when it is
            // missing.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(application, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                	
                    // If a projection request is already running, it is awaited first: 30 *
                    // (1000/200) = 150 ticks of 200 ms, so at most 30 s, ending early once the
                    // request finishes.
                    if(application.isProjectionRequestRunning()) {
                        Log.i(TAG, "application is requesting Projection Permission.");
                        int ticks = 0;
                        while (ticks < 30 * (1000/200)) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                break;
                            }
                            ticks++;
                            if(!application.isProjectionRequestRunning())
                                break;
                        }
                        Log.i(TAG, "exit application requesting Projection Permission. " + ticks*200);
                    }
                    
                    sendRecordStatus(false, false, true);
                    PermissionEmptyActivity.requestAudioPermission(application);
                    synchronized (LOCK_REQUEST_AUDIO_PERMISSION) {
                        Log.i(TAG, "waiting user grant \"record audio\" permission.");
                        try {
                            LOCK_REQUEST_AUDIO_PERMISSION.wait(60000);
                        } catch (Exception e) {
                        }
                        // Checked again after the wait, whether notifyRecordPermission woke it or
                        // 60 s passed; a refusal reports (false, false, false) and closes the
                        // connection.
                        boolean permissionGranted = (ContextCompat.checkSelfPermission(application, Manifest.permission.RECORD_AUDIO)
                                                     == PackageManager.PERMISSION_GRANTED);
                        Log.i(TAG, "\"record audio\" permission granted result " + permissionGranted + ".");
                        if (!permissionGranted) {
                            sendRecordStatus(false, false, false);
                            closeAudioConnection();
                            continue;
                        } else {
                            // If the channel was closed or nulled during the wait, the loop goes
                            // back to accept the next client.
                            if (null == socketChannel || !socketChannel.isConnected()) {
                                Log.e(TAG, "socketChannelTmp connection exception");
                                continue;
                            }
                        }
                    }
                }
            }
            // Only one connection is served at a time: an older channel that is still connected is
            // closed, and the thread pauses 2 s before starting the new tasks.
            if (null != socketChannelPre && socketChannelPre.isConnected()) {
                closeReadSocket();
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "close socketChannelPre:", e);
                    break;
                }
            }
            socketChannelPre = socketChannel;

            // Reset before the new ControlReader starts, so AudioCaptureTask waits for this
            // client's model rather than reusing the last one.
            recorderModel = MODE_NONE;
            readThread = new ControlReader(socketChannelPre);
            captureTask = new AudioCaptureTask(socketChannelPre);
            new Thread(readThread).start();
            new Thread(captureTask).start();
        }
        Log.e(TAG, "thread of audio exit.");

    }

    /**
     * stop and release are attempted separately, so a failed stop still releases; audioRecord is
     * nulled even if release fails.
     */
    public void stopAudioRecord() {
        if (null != audioRecord) {
            Log.i(TAG, "close audio recorder");
            try {
                audioRecord.stop();
            } catch (Exception e) {
                Log.e(TAG, "stop audio recorder:", e);
            }
            try {
                audioRecord.release();
            } catch (Exception e) {
                Log.e(TAG, "release audio recorder", e);
            } finally {
                audioRecord = null;
            }

        }
    }

    /**
     * Closing the older channel makes its ControlReader's next read fail and its send thread's
     * next write fail.
     */
    public void closeReadSocket() {
        if (null != this.socketChannelPre) {
            try {
                this.socketChannelPre.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same stop-then-release pattern as stopAudioRecord; the field is cleared after both attempts.
     */
    public void stopMediaRecorder() {
        if (null != mediaRecorder) {
            Log.e(TAG, "close mediaRecorder");
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                Log.e(TAG, "stop mediaRecorder", e);
            }
            try {
                mediaRecorder.release();
            } catch (Exception e) {
                Log.e(TAG, "release mediaRecorder", e);
            }
            mediaRecorder = null;
        }
    }

    /**
     * Closing the server socket makes a blocked accept() in run() throw.
     */
    public void closeServerSocket() {
        if (null != this.sSocketChannel) {
            try {
                this.sSocketChannel.close();
            } catch (IOException e) {
                Log.e(TAG, "sSocket close:", e);
            } finally {
                this.sSocketChannel = null;
            }
        }
    }

    /**
     * Holds LOCK_INSTANCE so that clearing instance can't interleave with createInstance or the
     * locked part of getInstance. Setting stopped, closing the server socket and interrupting end
     * the accept loop; nulling instance makes the next obtain() build a new thread.
     */
    public void shutdown() {
        synchronized (LOCK_INSTANCE) {
            Log.i(TAG, "exit()");
            this.stopped = true;
            mainHandler.removeMessages(MSG_SOCKET);
            closeServerSocket();
            this.stopAudioRecord();
            this.stopMediaRecorder();
            interrupt();
            instance = null;
        }
    }

    /**
     * Reads control packets from one connection until stopped, an interrupt of the outer thread or
     * a read error, then closes that channel.
     */
    class ControlReader implements Runnable {
        private SocketChannel socket;

        public ControlReader(SocketChannel socket) {
            this.socket = socket;
        }

        public void run() {
            Log.i(TAG, "ReadThread start. ");
            try {
                // ControlReader is a Runnable, so isInterrupted() here is the enclosing
                // AudioRecorderThread's.
                while (!stopped && !isInterrupted()) {
                    byte[] readData = readPacket(socket);
                    JSONObject recJson = new JSONObject(new String(readData));
                    Log.i(TAG, "read string: " + recJson.toString());
                    // audio_recoder sets both recordingRequested and recording, so a true value
                    // ends the MediaRecorder loop and steers capture to AudioRecord.
                    if (recJson.has("audio_recoder")) {
                        recordingRequested = recJson.getBoolean("audio_recoder");
                        AudioRecorderThread.this.setRecording(recordingRequested);
                    } else if (recJson.has("recorder_model")) {
                        // Stored under LOCK_RECORDER_MODEL; notify wakes the capture task if it is
                        // in its 5 s wait in run().
                        synchronized (LOCK_RECORDER_MODEL) {
                            recorderModel = recJson.getInt("recorder_model");
                            LOCK_RECORDER_MODEL.notify();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "read thread", e);
            } finally {
                // Closing here also makes the send thread's next write on the same channel fail.
                try {
                    if (null != socket)
                        socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket = null;
                Log.w(TAG, "ReadThread exit!");
            }
        }
    }
}
