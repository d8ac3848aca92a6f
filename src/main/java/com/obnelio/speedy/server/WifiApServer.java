/*
 * Receives a batch of files over one TCP connection on a background thread, writes them to storage
 * and reports progress through a ServerMessageListener. beginListenandAcceptMsg binds the port,
 * accepts a client and passes the socket to serverAcceptClientMsg. That method reads a header with
 * the sender and a JSON file list, checks free space, then reads the files in list order. For each
 * file the stream carries an optional thumbnail section for pictures and APKs, then a content
 * section; each section is an int order code, a long length and that many bytes. The FileData
 * objects in mFiles are shared with the listener and updated in place.
 */
package com.obnelio.speedy.server;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obnelio.speedy.config.FileType;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.util.Common;
import com.obnelio.speedy.util.Utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

public class WifiApServer {
    
    /**
     * Values for the errorType argument of handleErrorMessage; serverAcceptClientMsg reports
     * ERROR_TYPE_CANCEL with code 0 when a transfer aborts on any exception.
     */
    public static final int ERROR_TYPE_INIT = 0;
    public static final int ERROR_TYPE_CANCEL = 1;
    
    private int mPort;
    private ServerSocket mServerSocket;
    private Socket mSocket;
    /**
     * Filled by readFilesInfo and handed to handleSendFiles; readFile later changes status,
     * current_size and thumbnail on these same objects.
     */
    private List<FileData> mFiles;
    private ServerMessageListener mServerMsgListener;
    
    public static final String READY_ACCEPT = "ready_accept";

    public static final String RECEIVE_FILE_DONE = "receive_file_done";
    
    /**
     * Every callback from the shown code runs on the worker thread started by
     * beginListenandAcceptMsg, not on the caller's thread.
     */
    public interface ServerMessageListener{
        public void handleReadFileStart();
        public void handleReadFileSuccess();
        public void handleReadFileFailed();
        public void handleSendFiles(List<FileData> files);
        public void handleSenderInfo(String sender);
        public void handleReadFileSize();
        public void handleSendThumbnail();
        public void handleErrorMessage(int errorType,int errorCode);
        public void handleStorageNotEnough();
        public void handleMessage(String msg);
    } 
    
    public WifiApServer(Context context,int port,ServerMessageListener listener) {
        mPort = port;
        mServerMsgListener = listener;
    }
    
    /**
     * Each call starts a new thread that accepts a single client, receives one batch and then
     * ends.
     */
    public void beginListenandAcceptMsg() {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    mServerSocket = new ServerSocket();
                    // Address reuse lets the port be bound again while an earlier connection on it
                    // is still in TIME_WAIT.
                    mServerSocket.setReuseAddress(true);
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(mPort);
                    mServerSocket.bind(inetSocketAddress);
                } catch (SocketException e) {
                    e.printStackTrace();
                    closeConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                    closeConnection();
                } 
                
                // After a bind failure, closeConnection has reset the field to null, so the thread
                // stops here.
                if( mServerSocket == null) return;
                
                try {
                    // accept blocks until a client connects; if closeConnection closes the server
                    // socket meanwhile, it throws and the catch below ends the thread.
                    Socket socket = mSocket = mServerSocket.accept();
                    if( socket != null ) {
                        mServerMsgListener.handleMessage(READY_ACCEPT);
                        // Any read that waits longer than 1000 ms throws SocketTimeoutException,
                        // which aborts the whole batch through the cancel path.
                        socket.setSoTimeout(1000);
                        serverAcceptClientMsg(socket);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    /**
     * Closes only the accepted client socket, which makes a blocked read fail and
     * serverAcceptClientMsg report ERROR_TYPE_CANCEL; the listening socket is left to
     * closeConnection.
     */
    public void stopListener() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void serverAcceptClientMsg(Socket socket) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            if (socket.isInputShutdown()) {
                return;
            }
            is = socket.getInputStream();
            dis = new DataInputStream(is);
            
            // The header must be read first, because the file sections that follow are read in the
            // order of the list it gives.
            readFilesInfo(dis);

            if(mFiles != null && !mFiles.isEmpty()) {
                
                double total = 0;
                
                for( int i = 0; i < mFiles.size(); i++) {
                    total += mFiles.get(i).size;
                }
                
                // Example: files of 3000 and 5000 need a free-storage value of at least 8000;
                // otherwise nothing is read and only handleStorageNotEnough is sent.
                if( Utils.getFreeStorageSize() - total >= 0) {
                    for (int i = 0; i < mFiles.size(); i++) {
                        readFile(dis, i);
                    }
                }else {
                    //disk space not enough
                    dis.close();
                    is.close();
                    socket.close();
                    mServerMsgListener.handleStorageNotEnough();
                    return;
                }

            }
            dis.close();
            is.close();
            socket.close();
            // RECEIVE_FILE_DONE is also sent when the list is null or empty, and when some files
            // ended as failed.
            mServerMsgListener.handleMessage(RECEIVE_FILE_DONE);
        } catch (Exception e) {
            // Any exception here, including a timeout or a malformed header, closes the socket and
            // ends the batch, so the remaining files are not read.
            try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            mServerMsgListener.handleErrorMessage(ERROR_TYPE_CANCEL, 0);
        }
    }
    
    private void readFile(DataInputStream dis,int num) throws Exception {
        FileData fileData = null;
        try {
            fileData = mFiles.get(num);
            if( FileType.PIC.equals(fileData.type) ||
                FileType.APK.equals(fileData.type)) {
                readThumbnail(fileData,dis);
            }
            readContent(fileData,dis);
            // Success depends only on the content byte count, so a file whose thumbnail failed
            // still ends as STATUS_SUCCESS if its content arrives in full.
            if( fileData.current_size >= fileData.size) {//success
                fileData.status = Common.STATUS_SUCCESS;
                mServerMsgListener.handleReadFileSuccess();
            }else if (fileData.status != Common.STATUS_FAILED) {//failed, unless already told
                fileData.status = Common.STATUS_FAILED;
                mServerMsgListener.handleReadFileFailed();
            }
        } catch (Exception e) {
            fileData.status = Common.STATUS_FAILED;
            mServerMsgListener.handleReadFileFailed();
            // where this file's bytes end is unknown, so the later files cannot be read
            throw e;
        }
    }
    
    /**
     * Copies exactly size bytes unless the stream ends early, so the bytes of the next section are
     * left unread. Example with BUFFER_SIZE 1024 and size 2500: requests of 1024, 1024, then 452.
     */
    private void read(FileData filedata,long size,InputStream inputStream,OutputStream outputStream,ServerMessageListener listener) throws Exception{
        byte[] buffer = new byte[Common.BUFFER_SIZE];
        long totalRead = 0;
        long left = size;
        int reallyRead = Common.BUFFER_SIZE;
        if(size > Common.BUFFER_SIZE){
            while(true){
                reallyRead = inputStream.read(buffer,0,reallyRead);
                // When the stream ends early, current_size stays below size, and readFile marks
                // the file failed.
                if( reallyRead == -1){
                    break;
                }else {
                    outputStream.write(buffer,0,reallyRead);
                    totalRead += reallyRead;
                    left -= reallyRead;
                    // Thumbnail reads pass a null listener, so progress is tracked only for
                    // content.
                    if(listener != null){
                        filedata.current_size = totalRead;
                        listener.handleReadFileSize();
                    }
                    if(left <= 0){
                        break;
                    } else if(left < Common.BUFFER_SIZE){
                        // Asking for no more than what is left keeps the read from taking bytes of
                        // the next section.
                        reallyRead = (int)(left);
                    }else {
                        reallyRead = Common.BUFFER_SIZE;
                    }
                }
            }
            outputStream.flush();
            // the input stream stays open, closing it would close the socket
            outputStream.close();
        } else {
            // Sizes up to BUFFER_SIZE fit in the buffer, so it is filled in full before a single
            // write.
            reallyRead = (int)size;
            int offset = 0;
            // a single read may return fewer bytes than requested
            while (offset < reallyRead) {
                int count = inputStream.read(buffer, offset, reallyRead - offset);
                if (count == -1) {
                    break;
                }
                offset += count;
            }
            outputStream.write(buffer, 0 ,offset);
            outputStream.flush();
            // Callers close the same stream again in their finally blocks; closing an already
            // closed stream has no effect.
            outputStream.close();
            if(listener != null){
                filedata.current_size = offset;
                listener.handleReadFileSize();
            }
        }
    }
    
    private void readFilesInfo(DataInputStream dataInputStream) throws Exception {
        // readUTF reads a two-byte length followed by modified UTF-8, so the whole header is
        // limited to 65535 encoded bytes.
        String result = dataInputStream.readUTF();
        // Only the first "__" separates the sender from the JSON, so the JSON may itself contain
        // "__"; without a separator, message[1] throws and the batch is cancelled.
        String message[] = result.split("__", 2);
        mServerMsgListener.handleSenderInfo(message[0]);
        Gson gson = new Gson();
        mFiles = gson.fromJson(message[1],
                new TypeToken<List<FileData>>() {}.getType());
        mServerMsgListener.handleSendFiles(mFiles);
    }
    
    private void readThumbnail(FileData fileData,DataInputStream dataInputStream) throws Exception {
        // The order code must equal ORDER_THUMBNAIL; any other value marks the file failed without
        // reading a length.
        int num = dataInputStream.readInt();
        if(num == Common.ORDER_THUMBNAIL){
            long length = dataInputStream.readLong();
            if (length > 0) {
                // keep only the last path segment of the name sent by the peer
                if (fileData.name != null) {
                    // The stripped name is written back into fileData, so Utils.getThumbnailPath
                    // and the later readContent both see only the last path segment.
                    fileData.name = new File(fileData.name).getName();
                }
                String path = Utils.getThumbnailPath(fileData);
                FileOutputStream outputStream = new FileOutputStream(path);
                try {
                    read(null, length, dataInputStream, outputStream, null);
                } finally {
                    outputStream.close();
                }
                fileData.thumbnail = path;
                mServerMsgListener.handleSendThumbnail();
            }else{//length <= 0
                // No thumbnail bytes follow a zero or negative length, so the content section of
                // this file is read next.
                fileData.status = Common.STATUS_FAILED;
                mServerMsgListener.handleReadFileFailed();
            }
        }else {
            fileData.status = Common.STATUS_FAILED;
            mServerMsgListener.handleReadFileFailed();
        }
    }
    
    private void readContent(FileData fileData,DataInputStream dataInputStream) throws Exception {
        int num = dataInputStream.readInt();
        // Example for an APK named "x/game": the path becomes Utils.getApkDir() + "game.apk";
        // types other than APK, PIC, MUSIC or VIDEO go to the document directory.
        if (num == Common.ORDER_CONTENT) {
            long length = dataInputStream.readLong();
            if (length > 0) {
                // keep only the last path segment of the name sent by the peer
                String name = fileData.name == null ? null : new File(fileData.name).getName();
                String path;
                if( FileType.APK.equals(fileData.type)) {
                    path = Utils.getApkDir() + name + ".apk";
                }else if( FileType.PIC.equals(fileData.type)) {
                    path = Utils.getPictureDir() + name;
                }else if( FileType.MUSIC.equals(fileData.type)) {
                    path = Utils.getMusicDir() + name;
                }else if( FileType.VIDEO.equals(fileData.type)) {
                    path = Utils.getVideoDir() + name;
                }else {
                    path = Utils.getDocumentDir() + name;
                }
                FileOutputStream outputStream = new FileOutputStream(path);
                try {
                    read(fileData, length, dataInputStream, outputStream,mServerMsgListener);
                } finally {
                    outputStream.close();
                }
            }else{//length <= 0
                // Because no content bytes are consumed here, the stream stays aligned and the
                // next file can still be read.
                fileData.status = Common.STATUS_FAILED;
                mServerMsgListener.handleReadFileFailed();
            }
        }else {
            fileData.status = Common.STATUS_FAILED;
            mServerMsgListener.handleReadFileFailed();
        }
    }
    
    /**
     * Callbacks made after this call, including those from a transfer already running, go to the
     * new listener.
     */
    public void setServerMessageListener(ServerMessageListener listener) {
        mServerMsgListener = listener;
    }
    
    /**
     * Sets the field to null only when the close succeeds, which is what lets the worker thread
     * stop after a bind failure.
     */
    public void closeConnection() {
        if( mServerSocket != null) {
            try {
                mServerSocket.close();
                mServerSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
