package app.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Encodes a Bitmap as a 24-bit BMP file image (file header, info header, bottom-up rows padded to 4 bytes).
 */
public class BmpEncoder {
    private static final String TAG = "BmpEncoder";

    public static byte[] toBmpBytes(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowSize = (width * 3 + 3) & ~3;
        int imageSize = rowSize * height;
        int fileSize = 54 + imageSize;

        ByteArrayOutputStream out = new ByteArrayOutputStream(fileSize);
        // BITMAPFILEHEADER
        out.write('B');
        out.write('M');
        writeInt(out, fileSize);
        writeInt(out, 0);
        writeInt(out, 54);
        // BITMAPINFOHEADER
        writeInt(out, 40);
        writeInt(out, width);
        writeInt(out, height);
        writeShort(out, 1);
        writeShort(out, 24);
        writeInt(out, 0);
        writeInt(out, imageSize);
        writeInt(out, 2835);
        writeInt(out, 2835);
        writeInt(out, 0);
        writeInt(out, 0);

        int[] pixels = new int[width];
        byte[] row = new byte[rowSize];
        for (int y = height - 1; y >= 0; y--) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int color = pixels[x];
                row[x * 3] = (byte) (color & 0xFF);
                row[x * 3 + 1] = (byte) ((color >> 8) & 0xFF);
                row[x * 3 + 2] = (byte) ((color >> 16) & 0xFF);
            }
            out.write(row);
        }
        return out.toByteArray();
    }

    public static void saveAsBmp(Bitmap bitmap, String fileName) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            fos.write(toBmpBytes(bitmap));
        } catch (IOException e) {
            Log.e(TAG, "create BMP file(" + fileName + "):", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 24) & 0xFF);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }
}
