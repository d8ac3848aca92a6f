/*
 * Connects to a socket server and streams a batch of files over it. The caller runs
 * connectServerAndAcceptMessage, sets the sender info, then calls sendFiles; each step runs on its
 * own thread and reports through ClientMessageListener, so callbacks arrive off the caller's
 * thread. The stream opens with one writeUTF header holding the sender info, "__" and the JSON
 * file list, followed per file by an optional thumbnail record and a content record, each an int
 * order code, a long byte count and the bytes.
 */
package com.obnelio.speedy.client;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obnelio.speedy.config.FileType;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.util.Common;
import com.obnelio.speedy.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

public class WifiApClient {
    
    public static final int ERROR_TYPE_INIT = 0;
    public static final int ERROR_TYPE_CANCEL = 1;
    
    public static final String CLIENT_INIT_DONE = "client_init_done";
    public static final String SEND_FILE_DONE = "send_file_done";
    
    private Socket client;
    private String site;
    private int port;
    public Context mContext;
    /**
     * Set only by stopAcceptMessage and never cleared in this class, so once set every later copy
     * loop stops at its next check.
     */
    private boolean mStopSend;
    private String mSenderInfo;
    
    private ClientMessageListener mClientMessageListener;
    
    public interface ClientMessageListener {
        public void handleMessage(String msg);
        public void handleErrorMessage(int errorType, int response);
        public void handleSendFileStart();
        public void handleSendFileSize();
        public void handleSendFileSuccess();
        public void handleSendFileFailed();
    }
    
    public WifiApClient(Context context, String site, int port,
            ClientMessageListener clientListener) {
        mContext = context;
        this.site = site;
        this.port = port;
        mClientMessageListener = clientListener;
    }
    
    public void connectServerAndAcceptMessage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An existing socket is kept; no new connection is made and CLIENT_INIT_DONE
                    // is not reported again.
                    if (client == null) {
                        client = new Socket(site, port);
                        // The five-second timeout applies to reads on the socket, not to the
                        // connect above.
                        client.setSoTimeout(5000);
                        mClientMessageListener.handleMessage(CLIENT_INIT_DONE);
                    }
                } catch (UnknownHostException e) {
                    mClientMessageListener.handleErrorMessage(ERROR_TYPE_INIT, 0);
                } catch (IOException e) {
                    mClientMessageListener.handleErrorMessage(ERROR_TYPE_INIT, 0);
                }
            }
        }).start();
    }
    
    public void setSenderInfo(String senderInfo) {
        mSenderInfo = senderInfo;
    }
    
    public void sendFiles(final List<FileData> files) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no connected socket, or with output already shut down, the thread ends
                    // without any callback.
                    if (client != null && client.isConnected()) {
                        if (!client.isOutputShutdown()) {
                            OutputStream os = client.getOutputStream();
                            DataOutputStream dos = new DataOutputStream(os);
                            writeFilesInfo(files, dos);
                            // Files go in list order, the same order as in the JSON header; the
                            // first failure aborts the rest and is reported as ERROR_TYPE_CANCEL.
                            for (int i=0; i<files.size(); i++) {
                                sendFile(files.get(i), dos);
                            }
                            dos.flush();
                            mClientMessageListener.handleMessage(SEND_FILE_DONE);
                        }
                    }
                } catch (Exception e) {
                    mClientMessageListener.handleErrorMessage(ERROR_TYPE_CANCEL, 0);
                }
            }
        }).start();
    }
    
    private void sendFile(FileData fileData, DataOutputStream dos) throws Exception {
        try {
            // Only PIC and APK files get a thumbnail record; a missing picture thumbnail is
            // generated first, but a missing APK thumbnail makes FileInputStream throw and the
            // file fails.
            if (FileType.PIC.equals(fileData.type) || FileType.APK.equals(fileData.type)) {
                File file = new File(Utils.getThumbnailPath(fileData));
                if (FileType.PIC.equals(fileData.type) && !file.exists()) {
                    Utils.savePictureThumbnail(fileData.path, file.getPath());
                }
                writeThumbnail(file, dos);
            }
            writeContent(fileData, dos);
            fileData.status = Common.STATUS_SUCCESS;
            mClientMessageListener.handleSendFileSuccess();
        } catch (Exception e) {
            fileData.status = Common.STATUS_FAILED;
            mClientMessageListener.handleSendFileFailed();
            // the receiver would read the later files' bytes as this one's
            throw e;
        }
    }
    
    private void write(FileData fileData, InputStream is, OutputStream os,
            ClientMessageListener listener) throws Exception {
        byte[] buf = new byte[Common.BUFFER_SIZE];
        int len = 0;
        long size = 0;
        // The stop flag is checked before each read, so a stop takes effect within one buffer.
        while (!mStopSend && ((len = is.read(buf)) != -1)) {
            os.write(buf, 0, len);
            size = size + len;
            if (listener != null) {
                fileData.current_size = size;
                listener.handleSendFileSize();
            }
        }
        is.close();
        // A short copy is an error only when fileData is given, that is for content; thumbnails
        // pass null and are not checked. Example: size 10000 and a stop after 8192 bytes throws
        // "sent 8192 of 10000 bytes".
        if (fileData != null && size < fileData.size) {
            throw new IOException("sent " + size + " of " + fileData.size + " bytes");
        }
    }
    
    private void writeFilesInfo(List<FileData> files, DataOutputStream dos) throws Exception {
        Gson gson = new Gson();
        String gsonStr = gson.toJson(files, new TypeToken<List<FileData>>() {
            }.getType());
        // writeUTF prefixes a two-byte length and throws UTFDataFormatException above 65535
        // encoded bytes, which caps how many files fit in one header.
        dos.writeUTF(mSenderInfo + "__" + gsonStr);
    }
    
    private void writeThumbnail(File file, DataOutputStream dos)
            throws Exception {
        // the whole thumbnail is read before its length is sent, as thumbnail/<size> may be
        // rewritten meanwhile (by a receiver sharing this storage)
        ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
        write(null, new FileInputStream(file), thumbnail, null);
        dos.writeInt(Common.ORDER_THUMBNAIL);
        dos.writeLong(thumbnail.size());
        thumbnail.writeTo(dos);
    }
    
    private void writeContent(FileData fileData, DataOutputStream dos)
            throws Exception {
        dos.writeInt(Common.ORDER_CONTENT);
        // The declared length is fileData.size, not the file's current length; write throws if
        // fewer bytes are read.
        dos.writeLong(fileData.size);
        FileInputStream fis = new FileInputStream(new File(fileData.path));
        write(fileData, fis, dos, mClientMessageListener);
    }
    
    public void setClientMsgListener(ClientMessageListener listener) {
        mClientMessageListener = listener;
    }

    public void closeConnection() {
        try {
            // Nulling the field lets a later connectServerAndAcceptMessage open a fresh socket.
            if (client != null && client.isConnected()) {
                client.close();
                client = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopAcceptMessage() {
        mStopSend = true;
    }

}
