package com.velbebex.prd.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the mobile ESC/POS and CPCL printer (a device), reachable over TCP on a port of this
 * machine (for WiFiPort) and over a Robolectric Bluetooth socket (for BluetoothPort). It records
 * every byte it receives and follows the commands far enough to answer: DLE EOT 5 with its status
 * byte (0x40 added while the card reader is reading), ESC f with its status byte, ESC ` with the
 * raw voltage and temperature values in 8 bytes. FS M (the card reader's mode and data request)
 * starts reading and DLE EOT 7 ends it; a card swipe handed to it while reading is sent as the
 * reader sends it. Told to stay silent, it answers nothing.
 */
public class MobilePrinterStandIn implements Closeable {

    public volatile int status;
    public volatile int voltage = 106;
    public volatile int temperature = 57;
    public volatile boolean silent;

    private volatile boolean reading;
    private int lastRead;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private InputStream in;
    private OutputStream out;
    private ServerSocket server;
    private Thread thread;

    /**
     * Listens on a free TCP port of this machine and serves one connection at a time.
     * @return The port.
     */
    public int listen() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        start(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        serve(socket.getInputStream(), socket.getOutputStream());
                        socket.close();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return server.getLocalPort();
    }

    /**
     * Serves the far end of a Robolectric Bluetooth socket.
     */
    public void attach(BluetoothSocket socket) {
        final ShadowBluetoothSocket shadow = Shadow.extract(socket);
        start(new Runnable() {
            public void run() {
                try {
                    serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    public boolean isReading() {
        return reading;
    }

    /**
     * Hands the card reader a swipe, sent only while it is reading: FS-separated tracks 1 to 3
     * ending ETX, then CR LF NUL.
     * @return Whether it was sent.
     */
    public boolean swipe(String track1, String track2, String track3) throws IOException {
        if (!reading) {
            return false;
        }
        reply(("\u0002\u001C" + track1 + "\u001C" + track2 + "\u001C" + track3 + "\u0003\r\n\u0000")
                .getBytes(StandardCharsets.ISO_8859_1));
        return true;
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /**
     * Waits until the received bytes hold the sequence.
     */
    public boolean awaitReceived(byte[] sequence, long millis) throws InterruptedException {
        return awaitReceived(sequence, 0, millis);
    }

    /**
     * Waits until the bytes received from the index on hold the sequence.
     */
    public boolean awaitReceived(byte[] sequence, int from, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (indexOf(received(), sequence, from) >= 0) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static int indexOf(byte[] data, byte[] sequence, int from) {
        outer:
        for (int i = from; i + sequence.length <= data.length; i++) {
            for (int j = 0; j < sequence.length; j++) {
                if (data[i + j] != sequence[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public void close() throws IOException {
        if (server != null) {
            server.close();
        }
        if (in != null) {
            in.close();
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void start(Runnable runnable) {
        thread = new Thread(runnable, "mobile printer stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(InputStream input, OutputStream output) throws IOException {
        in = input;
        out = output;
        boolean lineStart = true;
        try {
            while (true) {
                int b = read();
                switch (b) {
                case 0x10: // DLE EOT n
                    if (read() == 0x04) {
                        int n = read();
                        if (n == 5) {
                            reply(new byte[] {(byte) (status | (reading ? 0x40 : 0))});
                        } else if (n == 7) {
                            reading = false;
                        }
                    }
                    break;
                case 0x1B:
                    int escCommand = read();
                    if (escCommand == 'f') {
                        reply(new byte[] {(byte) status});
                    } else if (escCommand == '`') {
                        reply(new byte[] {(byte) voltage, (byte) temperature, 0, 0, 0, 0, 0, 0});
                    } else {
                        read();
                    }
                    break;
                case 0x1C:
                    int fsCommand = read();
                    if (fsCommand == 'M') {
                        read();
                        reading = true;
                    } else {
                        skip(fsCommand == 'p' ? 2 : 1);
                    }
                    break;
                case 0x1D:
                    int gsCommand = read();
                    if (gsCommand == 'v') {
                        skip(2);
                        int byteWidth = read() + read() * 256;
                        int height = read() + read() * 256;
                        skip(byteWidth * height);
                    } else if (gsCommand == 'k') {
                        read();
                        skip(read());
                    } else if (gsCommand == '(') {
                        read();
                        skip(read() + read() * 256);
                    } else {
                        read();
                    }
                    break;
                case '!':
                    if (lineStart) {
                        readCpclForm();
                    }
                    break;
                default:
                    break;
                }
                lineStart = b == '\n';
            }
        } catch (EOFException e) {
            // the port was closed
        }
    }

    /**
     * Reads a CPCL form up to PRINT, skipping the binary data of its CG graphics.
     */
    private void readCpclForm() throws IOException {
        readLine();
        while (true) {
            String command = readToken();
            boolean lineEnded = lastRead == '\n';
            if (command.equals("PRINT")) {
                return;
            }
            if (command.equals("CG")) {
                int byteWidth = Integer.parseInt(readToken());
                int height = Integer.parseInt(readToken());
                readToken();
                readToken();
                skip(byteWidth * height);
                lineEnded = false;
            }
            if (!lineEnded) {
                readLine();
            }
        }
    }

    private String readToken() throws IOException {
        StringBuilder token = new StringBuilder();
        int c;
        while ((c = read()) != ' ' && c != '\n') {
            token.append((char) c);
        }
        return token.toString().trim();
    }

    private void readLine() throws IOException {
        while (read() != '\n') {
        }
    }

    private void skip(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            read();
        }
    }

    private int read() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        synchronized (this) {
            received.write(b);
        }
        lastRead = b;
        return b;
    }

    private synchronized void reply(byte[] data) throws IOException {
        if (!silent) {
            out.write(data);
            out.flush();
        }
    }
}
