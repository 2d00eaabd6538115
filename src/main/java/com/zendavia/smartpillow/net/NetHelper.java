/*
 * Keeps one process-wide object that links a device serial number to a server, either over a
 * WebSocket (connectServer) or over a raw TCP socket (connectServer1). Both connect methods check
 * their connection field and then check it again under the shared mLock, so two callers cannot
 * both build a connection of the same kind. The socket path sends one framed login packet and
 * starts readTask on a new thread. readTask logs each chunk it receives until the stream ends or
 * fails, then closes its socket through closeSocket, which clears the field so connectServer1 can
 * connect again. The WebSocket callbacks only log, and onClose and onError clear client for the
 * same reason.
 */
package com.zendavia.smartpillow.net;

import com.zendavia.smartpillow.cofig.WebConfig;
import com.zendavia.smartpillow.util.ByteUtil;
import com.zendavia.smartpillow.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class NetHelper {
    private static final String TAG = NetHelper.class.getSimpleName();
    private static NetHelper instance;
    /**
     * An empty array used only as a monitor; it guards singleton creation, both connect paths and
     * closeSocket.
     */
    private static final byte[] mLock = new byte[0];
    private Socket socket;
    private InputStream is;
    private OutputStream os;
    /**
     * Every thread started from connectServer1 runs this one Runnable, and each run reads whatever
     * socket and stream the fields hold when it starts.
     */
    private Runnable readTask = new Runnable() {
        @Override
        public void run() {
            // Keeps the socket this run reads from, so the finally block closes that socket and
            // not one a later connect has put in the field.
            Socket s = socket;
            if (socket != null && socket.isConnected() && is != null) {
                LogUtil.log(TAG + " readTask start-------");
                try {
                    byte[] buf = new byte[1024];
                    while (true) {
                        // Blocks until bytes arrive; -1 means the peer closed the stream, which
                        // ends the loop.
                        int len = is.read(buf);
                        if (len != -1) {
                            // Copies only the bytes read, so the log shows this chunk and not
                            // leftovers in the 1024-byte buffer.
                            byte[] temp = new byte[len];
                            System.arraycopy(buf, 0, temp, 0, len);
                            LogUtil.log(TAG + " readTask len:" + len + ",data:" + Arrays.toString(temp));
                        } else {
                            LogUtil.log(TAG + " readTask finish-----1----");
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // 连接已断: 关闭并清空, 以便重新连接
                    closeSocket(s);
                }
            } else {
                LogUtil.log(TAG + " readTask finish-----2----");
            }
        }
    };

    /**
     * Creates the single instance on first use, checking once without the lock and again inside it
     * so two first callers cannot both construct one.
     */
    public static NetHelper getInstance() {
        if (instance == null) {
            synchronized (mLock) {
                if (instance == null) {
                    instance = new NetHelper();
                }
            }
        }
        return instance;
    }

    private NetHelper() {

    }

    /**
     * Closes the given socket, then clears the field only if it still points at that socket, so a
     * reader that ends late cannot wipe a newer connection.
     */
    private void closeSocket(Socket s) {
        synchronized (mLock) {
            try {
                if (s != null)
                    s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (socket == s)
                socket = null;
        }
    }

    private WebSocketClient client;

    /**
     * Returns at once while a client exists; the URL is WEB_SOCKET_SERVER with sn formatted in.
     * connect() starts the handshake without waiting for it, so the ok log only means the attempt
     * was started.
     */
    public void connectServer(String sn) {
        if (client != null)
            return;

        synchronized (mLock) {
            if (client == null) {
                try {
                    String url = String.format(WebConfig.WEB_SOCKET_SERVER, sn);
                    LogUtil.log(TAG + " connectServer url:" + url);
                    client = new WebSocketClient(new URI(url), new Draft_6455()) {
                        @Override
                        public void onOpen(ServerHandshake handshake) {
                            LogUtil.log(TAG + " onOpen---------");
                        }

                        @Override
                        public void onMessage(String message) {
                            LogUtil.log(TAG + " onMessage msg:" + message);
                        }

                        @Override
                        public void onClose(int code, String reason, boolean remote) {
                            LogUtil.log(TAG + " onClose i:" + code + ",s:" + reason + ",b:" + remote);
                            // Clearing client lets the next connectServer call build a new one.
                            client = null;
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            client = null;
                            LogUtil.log(TAG + " onError e:" + e.getMessage());
                        }
                    };
                    if (client != null)
                        client.connect();
                    LogUtil.log(TAG + " connectServer ok------");
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.log(TAG + " connectServer err:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Opens a TCP socket to a fixed host and port, starts the reader, then sends the login packet;
     * any failure closes and clears the socket so a later call can try again.
     */
    public void connectServer1(String sn) {
        if (socket != null)
            return;

        synchronized (mLock) {
            if (socket == null) {
                try {
                    socket = new Socket("203.0.113.10", 90);
                    LogUtil.log(TAG + " connectServer ok-------");
                    os = socket.getOutputStream();
                    is = socket.getInputStream();
                    new Thread(readTask).start();
                    // login room
                    String code = "200002", user_name = "D:" + sn;
                    // Layout: 4 header bytes, a length field and the code bytes, a length field
                    // and the user name bytes, then two 0xFF trailer bytes, with 4 bytes reserved
                    // per length field. With an 8-character sn the user name has 10 characters, so
                    // 4+4+6+4+10+2 = 30 bytes.
                    byte[] buf = new byte[4 + 4 + code.length() + 4 + user_name.length() + 2];
                    // header
                    buf[0] = (byte) 1;
                    buf[1] = (byte) 0;
                    buf[2] = (byte) 0xFE;
                    buf[3] = (byte) 1;
                    // body
                    int index = 4;
                    // code
                    byte[] codeLenByte = ByteUtil.int2byte(code.length());
                    System.arraycopy(codeLenByte, 0, buf, index, codeLenByte.length);
                    index += codeLenByte.length;
                    byte[] codeByte = code.getBytes();
                    System.arraycopy(codeByte, 0, buf, index, codeByte.length);
                    index += codeByte.length;
                    // user_name
                    byte[] userNameLenByte = ByteUtil.int2byte(user_name.length());
                    System.arraycopy(userNameLenByte, 0, buf, index, userNameLenByte.length);
                    index += userNameLenByte.length;
                    byte[] userNameByte = user_name.getBytes();
                    // index is not advanced here because the trailer is written from the end of
                    // the buffer.
                    System.arraycopy(userNameByte, 0, buf, index, userNameByte.length);
                    // trailer
                    buf[buf.length - 2] = (byte) 0xFF;
                    buf[buf.length - 1] = (byte) 0xFF;
                    os.write(buf);
                    os.flush();
                    LogUtil.log(TAG + " connectServer send data:" + Arrays.toString(buf));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.log(TAG + " connectServer err:" + e.getMessage());
                    // This thread already holds mLock, and Java monitors are reentrant, so
                    // closeSocket can take it again.
                    closeSocket(socket);
                }
            }
        }
    }
}
