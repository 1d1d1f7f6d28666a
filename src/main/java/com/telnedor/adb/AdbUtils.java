/*
 * Each connect runs one adb session on its own thread: TCP connect, handshake with the app's key
 * pair, a check for the client package, a sync push and pm install when needed, then a monkey
 * launch. The task and socket fields are guarded by this and name the current session. A later
 * connect or stopTask closes that session's socket so its blocked reads fail. Only the thread
 * still named by task reports to the handler.
 */
package com.telnedor.adb;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;
import com.telnedor.data.RemoteDevice;
import com.telnedor.mobile.CoreService;
import com.telnedor.mobile.EagleApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Reaches a TV box over its network adb port: installs the TV client that the app carries when
 * it is missing (or when asked to, for an upgrade), starts it, and then hands the device on for
 * the UDP connect (CONNECT_BY_UDP). Any failure is reported as CONNECT_FAILED.
 */
public class AdbUtils {

    public static final String TV_PACKAGE = "com.telnedor.tv";
    private static final String TV_CLIENT_ASSET = "telnedor_tv.apk";
    /**
     * push writes the APK here and pm install reads it from the same path, so both steps must name
     * it.
     */
    private static final String REMOTE_PATH = "/data/local/tmp/telnedor_tv.apk";
    private static final int CONNECT_TIMEOUT = 5000;

    private Thread task;
    private Socket socket;

    public void connect(RemoteDevice device, Handler handler) {
        connect(device, handler, false);
    }

    public synchronized void connect(final RemoteDevice device, final Handler handler, final boolean reinstall) {
        // Ends any earlier session first, so one AdbUtils runs at most one session at a time.
        stopTask();
        // The thread keeps its own socket here, since the field may already hold a newer session's
        // socket when this one closes.
        final Socket taskSocket = new Socket();
        socket = taskSocket;
        task = new Thread("AdbUtils") {
            @Override
            public void run() {
                int result = CoreService.DeviceCallbackHandler.CONNECT_BY_UDP;
                AdbConnection adb = null;
                try {
                    taskSocket.connect(new InetSocketAddress(device.getAddress(), AdbPortScaner.ADB_PORT), CONNECT_TIMEOUT);
                    adb = AdbConnection.create(taskSocket, loadCrypto());
                    // A false return within the timeout becomes an exception, so it is reported as
                    // CONNECT_FAILED like any other failure.
                    if (!adb.connect(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS, true)) {
                        throw new IOException("adb connect timed out");
                    }
                    // With reinstall set, the check is skipped and the client is pushed and
                    // installed again.
                    if (reinstall || !shell(adb, "pm list packages " + TV_PACKAGE).contains("package:" + TV_PACKAGE)) {
                        push(adb, readAsset(TV_CLIENT_ASSET), REMOTE_PATH);
                        // -r replaces an app that is already installed; any output without
                        // "Success" is thrown, so pm's message becomes the failure's text.
                        String installed = shell(adb, "pm install -r " + REMOTE_PATH);
                        if (!installed.contains("Success")) {
                            throw new IOException(installed);
                        }
                    }
                    shell(adb, "monkey -p " + TV_PACKAGE + " -c android.intent.category.LAUNCHER 1");
                } catch (Exception e) {
                    e.printStackTrace();
                    result = CoreService.DeviceCallbackHandler.CONNECT_FAILED;
                } finally {
                    close(adb, taskSocket);
                }
                // Same lock as connect and stopTask. Example: connect to box A, then to box B; A's
                // socket is closed and A fails, but task is now B's thread, so A sends nothing and
                // only B reports.
                synchronized (AdbUtils.this) {
                    // A stopped task reports nothing.
                    if (task == this) {
                        task = null;
                        handler.sendMessage(handler.obtainMessage(result, device));
                    }
                }
            }
        };
        task.start();
    }

    /**
     * Ends the running task, if any, by closing its connection.
     */
    public synchronized void stopTask() {
        if (task != null) {
            // interrupt wakes waits that throw InterruptedException; closing the socket breaks
            // reads blocked on the network.
            task.interrupt();
            task = null;
            close(null, socket);
        }
    }

    private static void close(AdbConnection adb, Socket socket) {
        try {
            if (adb != null) {
                adb.close();
            }
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The app's key pair is made once and kept in its files.
     */
    private static synchronized AdbCrypto loadCrypto() throws Exception {
        // adblib takes its Base64 encoder from the caller; NO_WRAP keeps the encoded key on one
        // line.
        AdbBase64 base64 = new AdbBase64() {
            @Override
            public String encodeToString(byte[] data) {
                return Base64.encodeToString(data, Base64.NO_WRAP);
            }
        };
        File dir = EagleApplication.getInstance().getFilesDir();
        File privateKey = new File(dir, "adbkey");
        File publicKey = new File(dir, "adbkey.pub");
        // Both files must exist; otherwise a new pair is made and saved over them. The static lock
        // keeps two sessions from generating pairs at once.
        if (privateKey.exists() && publicKey.exists()) {
            return AdbCrypto.loadAdbKeyPair(base64, privateKey, publicKey);
        }
        AdbCrypto crypto = AdbCrypto.generateAdbKeyPair(base64);
        crypto.saveAdbKeyPair(privateKey, publicKey);
        return crypto;
    }

    private static byte[] readAsset(String name) throws IOException {
        Context context = EagleApplication.getInstance();
        InputStream in = context.getAssets().open(name);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Runs a shell command and returns all it printed.
     */
    private static String shell(AdbConnection adb, String command) throws IOException, InterruptedException {
        AdbStream stream = adb.open("shell:" + command);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // stream.read blocks for the next payload; the loop has no exit other than the
            // exception thrown once the stream is closed.
            while (true) {
                out.write(stream.read());
            }
        } catch (IOException closed) {
            // The command has ended when the box closes the stream.
        }
        return out.toString("UTF-8");
    }

    /**
     * Sends a file with the sync service: SEND path,mode, DATA chunks, DONE, then waits for OKAY.
     */
    private static void push(AdbConnection adb, byte[] data, String path) throws IOException, InterruptedException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        syncPacket(request, "SEND", (path + ",33188").getBytes("UTF-8"));
        // Chunks of at most 64 KiB each get their own DATA header; 150000 bytes, for example, go
        // as 65536, 65536 and 18928.
        for (int offset = 0; offset < data.length; offset += 64 * 1024) {
            syncPacket(request, "DATA", Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 64 * 1024)));
        }
        request.write("DONE".getBytes("UTF-8"));
        request.write(le32((int) (System.currentTimeMillis() / 1000)));

        AdbStream stream = adb.open("sync:");
        byte[] bytes = request.toByteArray();
        // Each write must fit the largest payload the connection allows, so the request is sliced
        // by getMaxData.
        int max = adb.getMaxData();
        for (int offset = 0; offset < bytes.length; offset += max) {
            stream.write(Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + max)));
        }
        // Only the first four bytes of the first reply are read as the status; anything else, such
        // as FAIL, is thrown.
        String reply = new String(stream.read(), 0, 4, "UTF-8");
        stream.close();
        if (!"OKAY".equals(reply)) {
            throw new IOException("push failed: " + reply);
        }
    }

    private static void syncPacket(ByteArrayOutputStream out, String id, byte[] payload) throws IOException {
        out.write(id.getBytes("UTF-8"));
        out.write(le32(payload.length));
        out.write(payload);
    }

    private static byte[] le32(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
