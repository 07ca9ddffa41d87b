/*
 * Exchanges framed messages with another process through four memory-mapped files, control_1,
 * control_2, data_1 and data_2, each mapped as a 10 MiB read-write region. Every region uses the
 * same frame. Byte 0 is a state flag: 0 free, 1 being written, 2 ready. Bytes 1 to 4 hold a
 * reserved int, bytes 5 to 8 the payload length as an int in the buffer's default big-endian
 * order, and the payload starts at byte 9. This class reads frames from control_1 and data_1 and
 * writes frames to control_2 and data_2. One shared instance from getInstance opens all four
 * mappings, and releaseAll unlocks and closes them.
 */
package app.control;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import app.service.NetworkConfig;

/**
 * Memory-mapped buffers backed by the control and data files under /data/local/tmp/tcg (see folder()).
 */
public class SharedMemoryBuffer {
    private static String tag = "Transmitter";
    /**
     * Set only after all four files have opened in the constructor; releaseAll checks it to skip
     * teardown when setup failed or has already run.
     */
    private static boolean initialized = false;

    /**
     * Each of the four files has the same group of four fields (file, channel, mapping and lock),
     * and the matching unlock method releases a lock only when its field is non-null.
     */
    private RandomAccessFile control1File;
    private FileChannel control1Channel;
    private MappedByteBuffer control1Buffer;
    private FileLock control1Lock;
    private RandomAccessFile control2File;
    private FileChannel control2Channel;
    private MappedByteBuffer control2Buffer;
    private FileLock control2Lock;
    private RandomAccessFile data1File;
    private FileChannel data1Channel;
    private MappedByteBuffer data1Buffer;
    private FileLock data1Lock;
    private RandomAccessFile data2File;
    private FileChannel data2Channel;
    private MappedByteBuffer data2Buffer;
    private FileLock data2Lock;

    /**
     * Created lazily by getInstance; the constructor is public, so other instances can still be
     * built directly.
     */
    private static SharedMemoryBuffer instance = null;

    /** Folder of the mapped files; the system property "tcg.shared.dir" sets another one. */
    private static String folder() {
        return System.getProperty("tcg.shared.dir", "/data/local/tmp/tcg");
    }

    /**
     * Opens the files in a fixed order, and the first failure stops the rest. For example, if
     * openControl2 throws, data_1 and data_2 are never opened. The exception is logged rather than
     * thrown, and initialized stays false.
     */
    public SharedMemoryBuffer() {
        try {
            this.openControl1();
            this.openControl2();
            this.openData1();
            this.openData2();
            initialized = true;
        } catch (Exception e) {
            Log.e(tag, "init context:", e);
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; an instance whose
     * constructor failed is still stored and returned from then on.
     */
    public synchronized static SharedMemoryBuffer getInstance() {
        if (null == instance) {
            instance = new SharedMemoryBuffer();
        }

        return instance;
    }

    /**
     * Each file is unlocked and closed in its own try block, so an IOException on one file still
     * lets the other three close. Resetting initialized at the end makes a second call return at
     * once.
     */
    public static void releaseAll() {
        if (!initialized) {
            return;
        }

        Log.i(tag, "releaseAllResource().");
        SharedMemoryBuffer smb = SharedMemoryBuffer.getInstance();

        try {
            smb.unlockControl1();
            smb.releaseControl1();
        } catch (IOException e) {
            Log.e(tag, "releaseAllResource Control 1:", e);
        }

        try {
            smb.unlockControl2();
            smb.releaseControl2();
        } catch (IOException e) {
            Log.e(tag, "releaseAllResource Control 2:", e);
        }

        try {
            smb.unlockData1();
            smb.releaseData1();
        } catch (IOException e) {
            Log.e(tag, "releaseAllResource Data 1:", e);
        }

        try {
            smb.unlockData2();
            smb.releaseData2();
        } catch (IOException e) {
            Log.e(tag, "releaseAllResource Data 2:", e);
        }
        initialized = false;
    }

    /**
     * Closes the channel before its file and nulls both, so calling it again does nothing. The
     * mapped buffer field stays set, and a MappedByteBuffer keeps working after the channel that
     * created it is closed.
     */
    public void releaseControl1() throws IOException {
        if (control1Channel != null) {
            control1Channel.close();
            control1Channel = null;
        }
        if (control1File != null) {
            control1File.close();
            control1File = null;
        }
    }

    public void releaseControl2() throws IOException {
        if (control2Channel != null) {
            control2Channel.close();
            control2Channel = null;
        }
        if (control2File != null) {
            control2File.close();
            control2File = null;
        }
    }

    public void releaseData1() throws IOException {
        if (data1Channel != null) {
            data1Channel.close();
            data1Channel = null;
        }
        if (data1File != null) {
            data1File.close();
            data1File = null;
        }
    }

    public void releaseData2() throws IOException {
        if (data2Channel != null) {
            data2Channel.close();
            data2Channel = null;
        }
        if (data2File != null) {
            data2File.close();
            data2File = null;
        }
    }

    /**
     * Checks only the two control mappings and their channels; the data files play no part in the
     * result.
     */
    public boolean isMapped() {
        return (control1Buffer != null) && (control1Channel != null) && (control2Channel != null) && (control2Buffer != null);
    }

    /**
     * Drops any earlier lock and handle first and only logs failures, so the method can also
     * reopen the file. Mapping 1024 * 1024 * 10 = 10485760 bytes grows a shorter file to that
     * size, and load() asks for the whole region to be paged in up front.
     */
    public void openControl1() throws IOException {
        try {
            unlockControl1();
        } catch (Exception e) {
            Log.i(tag, "", e);
        }
        try {
            releaseControl1();
        } catch (Exception e) {
            Log.i(tag, "", e);
        }

        String control1Name = folder() + "/control_1";
        this.control1File = new RandomAccessFile(control1Name, "rw");
        this.control1Channel = control1File.getChannel();
        this.control1Buffer = control1Channel.map(FileChannel.MapMode.READ_WRITE, 0, 1024 * 1024 * 10).load();
    }

    /**
     * Same steps as openControl1, applied to control_2.
     */
    public void openControl2() throws IOException {
        try {
            unlockControl2();
        } catch (Exception e) {
            Log.i(tag, "", e);
        }
        try {
            releaseControl2();
        } catch (Exception e) {
            Log.i(tag, "", e);
        }
        String control2Name = folder() + "/control_2";
        this.control2File = new RandomAccessFile(control2Name, "rw");
        this.control2Channel = control2File.getChannel();
        this.control2Buffer = this.control2Channel.map(FileChannel.MapMode.READ_WRITE, 0, 1024 * 1024 * 10).load();
    }

    /**
     * Same steps as openControl1, applied to data_1.
     */
    public void openData1() throws IOException {
        try {
            unlockData1();
        } catch (Exception e) {
            Log.i(tag, "", e);
        }
        try {
            releaseData1();
        } catch (Exception e) {
            Log.i(tag, "", e);
        }

        String data1Name = folder() + "/data_1";
        this.data1File = new RandomAccessFile(data1Name, "rw");
        this.data1Channel = data1File.getChannel();
        this.data1Buffer = data1Channel.map(FileChannel.MapMode.READ_WRITE, 0, 1024 * 1024 * 10).load();
    }

    /**
     * Same steps as openControl1, applied to data_2.
     */
    public void openData2() throws IOException {
        try {
            unlockData2();
        } catch (Exception e) {
            Log.i(tag, "", e);
        }
        try {
            releaseData2();
        } catch (Exception e) {
            Log.i(tag, "", e);
        }

        String data2Name = folder() + "/data_2";
        this.data2File = new RandomAccessFile(data2Name, "rw");
        this.data2Channel = this.data2File.getChannel();
        this.data2Buffer = this.data2Channel.map(FileChannel.MapMode.READ_WRITE, 0, 1024 * 1024 * 10).load();
    }

    /**
     * Returns a payload only when byte 0 is 2; a flag of 0 or 1 yields null, so a frame still
     * being written is never read. Example: bytes 02, 00 00 00 00, 00 00 00 03, then 'a' 'b' 'c'
     * give a 3-byte array. The reserved int is read and dropped, and a length past the end of the
     * region makes the bulk get throw.
     */
    public byte[] readControl1Message() {
        byte[] payload;
        if (control1Buffer.get(0) == 2) {
            control1Buffer.getInt(1);
            int len = control1Buffer.getInt(5);
            // Bulk get advances the buffer position, so it is set back to 9 on every call before
            // copying.
            control1Buffer.position(9);

            payload = new byte[len];
            control1Buffer.get(payload);

            // The flag is cleared only after the copy, which marks the frame consumed so the
            // writer can reuse the region.
            control1Buffer.put(0, (byte)0x0);
        } else {
            payload = null;
        }

        return payload;
    }

    /**
     * Same frame handling as readControl1Message, applied to the data_1 region.
     */
    public byte[] readData1Message() {
        byte[] payload;

        if (data1Buffer.get(0) == 2) {
            data1Buffer.getInt(1);
            int len = data1Buffer.getInt(5);
            data1Buffer.position(9);
            payload = new byte[len];
            data1Buffer.get(payload);

            data1Buffer.put(0, (byte)0x0);

        } else {
            payload = null;
        }

        return payload;
    }

    /**
     * The log line appears only while NetworkConfig.running is true; the release itself does not
     * depend on that flag.
     */
    public void unlockControl1() throws IOException {
        if (control1Lock != null) {
            if (NetworkConfig.running) {
                Log.i(tag, "release mFileLockChannelControlIn.");
            }
            control1Lock.release();
        }
    }

    public void unlockControl2() throws IOException {
        if (control2Lock != null) {
            if (NetworkConfig.running) {
                Log.i(tag, "release mFileLockChannelControlOut.");
            }
            control2Lock.release();
        }
    }

    public void unlockData1() throws IOException {
        if (data1Lock != null) {
            if (NetworkConfig.running) {
                Log.i(tag, "release mFileLockChannelDataIn.");
            }
            data1Lock.release();
        }
    }

    public void unlockData2() throws IOException {
        if (data2Lock != null) {
            if (NetworkConfig.running) {
                Log.i(tag, "release mFileLockChannelDataOut.");
            }
            data2Lock.release();
        }
    }

    /**
     * Returns false without touching the region while the flag is 1 or 2 and forceOverride is
     * false. With forceOverride, an unread frame is replaced.
     */
    public boolean writeControl2(byte[] payload, boolean forceOverride) {
        byte flag = control2Buffer.get(0);
        // Unless forced, refuse while the buffer is being written (0x1) or still holds unread data (0x2)
        if (!forceOverride && (flag == 0x2 || flag == 0x1)) {
            if (NetworkConfig.running) {
                Log.w(tag, "Failed writing data into Control 2. Bytes len " + payload.length + ", forceWrite " + forceOverride + ", flag " + flag);
            }
            return false;
        }
        // Setting the flag to 1 before the length and payload, and to 2 only after them, keeps a
        // reader from taking a half-written frame. A payload longer than 10485760 - 9 bytes makes
        // put throw BufferOverflowException.
        control2Buffer.put(0, (byte)0x01); //  Data writing...
        control2Buffer.putInt(1, 0); // reserved
        control2Buffer.putInt(5, payload.length); // payload length
        control2Buffer.position(9);
        control2Buffer.put(payload);
        control2Buffer.put(0, (byte)0x02); // Data is ready
        return true;
    }

    /**
     * Same frame protocol as writeControl2, written into data_2.
     */
    public boolean writeData2(byte[] payload, boolean forceOverride) {
        byte flag = data2Buffer.get(0);
        // Unless forced, refuse while the buffer is being written (0x1) or still holds unread data (0x2)
        if (!forceOverride && (flag == 0x2 || flag == 0x1)) {
            if (NetworkConfig.running) {
                Log.w(tag, "Failed write data into Data 2. Bytes len " + payload.length + ", flag " + flag);
            }
            return false;
        }
        data2Buffer.put(0, (byte)0x01); //  Data writing...
        data2Buffer.putInt(1, 0); // reserved
        data2Buffer.putInt(5, payload.length);
        data2Buffer.position(9);
        data2Buffer.put(payload);
        data2Buffer.put(0, (byte)0x02); // Data is ready
        return true;
    }
}
