/*
 * Holds process-wide network settings as mutable public statics: the socket, broadcast address,
 * port, local name and data paths, plus the header byte arrays that are built when the class
 * loads.
 */
package app.service;

import app.command.ByteConverter;

import java.net.DatagramSocket;
import java.net.InetAddress;

/** @noinspection FieldCanBeLocal*/
public abstract class NetworkConfig {
    public static String appDataDir;
    public static String localName;
    public static int magicValue = 1380142419;
    public static int protocolVersion = 1;
    public static InetAddress broadcastAddress;
    public static DatagramSocket socket;
    public static byte[] magicBytes = ByteConverter.hexToBytes("52434D53");
    /**
     * Computed once during class initialisation, so assigning protocolVersion later does not
     * change versionBytes.
     */
    public static byte[] versionBytes = ByteConverter.shortToBytes((short) protocolVersion);
    /**
     * Two bytes holding zero, from the same short conversion as versionBytes.
     */
    public static byte[] indexBytes = ByteConverter.shortToBytes((short) 0);
    public static boolean running = false;
    /** @noinspection ConstantValue*/
    public static int port = 10000;

    public static String lastMessage = null;

    public static String apkDirectory = "/sdcard/Total Control/TC Games/apks";
}
