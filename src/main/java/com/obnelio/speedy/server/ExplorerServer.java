package com.obnelio.speedy.server;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * A small HTTP server that hands out the files of one folder by name, e.g. GET /GetMe.apk, so a
 * phone without the app can download it over the shared hotspot.
 */
public class ExplorerServer {

    private static final String TAG = "ExplorerServer";

    private Context mContext;
    private int mPort;
    private String mDefaultPath;
    private ServerSocket mServerSocket;
    /**
     * Set by stop(); a stop() that comes before start() has bound still makes start() return.
     */
    private volatile boolean mStopped;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setPort(int port) {
        mPort = port;
    }

    /**
     * @param path
     *            the folder whose files are served, ending with a separator
     */
    public void setDefaultPath(String path) {
        mDefaultPath = path;
    }

    /**
     * Binds the port and serves one connection after another until stop() is called.
     */
    public void start() {
        try {
            // The check and the bind share stop()'s lock. Either stop() runs first and start()
            // returns here, or it runs after the bind and closes the bound socket.
            synchronized (this) {
                if (mStopped) {
                    return;
                }
                mServerSocket = new ServerSocket();
                // Set before bind, so a restart can bind the port again while earlier connections
                // are still closing.
                mServerSocket.setReuseAddress(true);
                mServerSocket.bind(new InetSocketAddress(mPort));
            }
            while (!mStopped) {
                // Connections are served one at a time. A long download holds every other client
                // until it ends.
                Socket socket = mServerSocket.accept();
                try {
                    handleConnection(socket);
                } catch (IOException e) {
                    Log.e(TAG, "handleConnection:" + e);
                } finally {
                    // The socket is closed whatever handleConnection did. This matches the
                    // Connection: close every reply sends.
                    socket.close();
                }
            }
        } catch (IOException e) {
            // stop() closes the socket under a blocked accept(), which is the normal way out.
            if (!mStopped) {
                Log.e(TAG, "start:" + e);
            }
        }
    }

    /**
     * Closes the server socket, so start() returns and the port is let go.
     */
    public synchronized void stop() {
        mStopped = true;
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "stop:" + e);
            }
        }
    }

    private void handleConnection(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        // A client that closes before sending a line gives null. String.valueOf turns it into
        // "null", which splits into one element and so gets a 404.
        String[] request = String.valueOf(reader.readLine()).split(" ");
        // The headers are not needed; they are read up to the blank line that ends them.
        String header = reader.readLine();
        while (header != null && header.length() > 0) {
            header = reader.readLine();
        }
        OutputStream out = socket.getOutputStream();
        File file = null;
        if (request.length > 1 && "GET".equals(request[0])) {
            // keep only the last path segment of the name asked for
            String name = new File(URLDecoder.decode(request[1].split("\\?")[0], "UTF-8")).getName();
            file = new File(mDefaultPath, name);
        }
        if (file == null || !file.isFile()) {
            // Content-Length 0 tells the client the 404 has no body.
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            return;
        }
        // Every file is sent as an APK whatever its name. The length is read before streaming, so
        // it must not change while it is sent.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/vnd.android.package-archive\r\nContent-Length: "
                + file.length() + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        InputStream in = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.flush();
    }
}
