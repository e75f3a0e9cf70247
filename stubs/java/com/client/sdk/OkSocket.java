// Stand-in for the socket client (com.client.sdk, not served by any registry), over
// java.net.Socket: open(info) gives a connection that connects in the background, writes what
// send() is given as it is, reads packets of a 4-byte length header (byte order from the
// options, big-endian by default) followed by that many body bytes, keeps a heartbeat, and
// reconnects after a loss as the options' DefaultReconnectManager says. Receivers hear of it on
// the Android main thread.
package com.client.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.client.sdk.client.ConnectionInfo;
import com.client.sdk.client.OkSocketOptions;
import com.client.sdk.client.PulseManager;
import com.client.sdk.client.action.SocketActionAdapter;
import com.client.sdk.client.connection.DefaultReconnectManager;
import com.client.sdk.client.connection.IConnectionManager;
import com.core.interfaces.IPulseSendable;
import com.core.interfaces.ISendable;
import com.core.pojo.OriginalData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class OkSocket {
    private static final String TAG = "OkSocket";
    /** Largest body accepted from a length header. */
    private static final int MAX_BODY = 10 * 1024 * 1024;
    private static final int MAX_MISSED_PULSES = 5;

    private OkSocket() {
    }

    public static IConnectionManager open(ConnectionInfo info) {
        return new Connection(info);
    }

    private static final class Connection implements IConnectionManager {
        private final ConnectionInfo info;
        private final List<SocketActionAdapter> receivers = new CopyOnWriteArrayList<>();
        private final Handler main = new Handler(Looper.getMainLooper());
        /** Heartbeats, writes and reconnection timers; connecting and reading have their own thread. */
        private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "OkSocket-" + r.hashCode());
            t.setDaemon(true);
            return t;
        });
        private final Pulse pulse = new Pulse();
        private OkSocketOptions options = new OkSocketOptions();
        private Socket socket;
        private boolean connecting;
        private boolean connected;
        private boolean closedByApp;
        private int failedTries;
        private ScheduledFuture<?> reconnect;

        Connection(ConnectionInfo info) {
            this.info = info;
        }

        @Override
        public synchronized OkSocketOptions getOption() {
            return options;
        }

        @Override
        public synchronized void option(OkSocketOptions options) {
            this.options = options;
        }

        @Override
        public void registerReceiver(SocketActionAdapter adapter) {
            if (adapter != null && !receivers.contains(adapter)) {
                receivers.add(adapter);
            }
        }

        @Override
        public synchronized void connect() {
            if (connecting || connected) {
                return;
            }
            connecting = true;
            closedByApp = false;
            if (reconnect != null) {
                reconnect.cancel(false);
                reconnect = null;
            }
            Thread t = new Thread(this::run, "OkSocket-" + info);
            t.setDaemon(true);
            t.start();
        }

        /** Connects, then reads packets until the socket fails or is closed. */
        private void run() {
            Socket s = new Socket();
            OkSocketOptions opts = getOption();
            try {
                s.connect(new InetSocketAddress(info.getIp(), info.getPort()),
                        opts.getConnectTimeoutSecond() * 1000);
                synchronized (this) {
                    connecting = false;
                    if (closedByApp) {
                        s.close();
                        return;
                    }
                    socket = s;
                    connected = true;
                    failedTries = 0;
                }
            } catch (IOException e) {
                Log.w(TAG, "connect " + info + ": " + e);
                synchronized (this) {
                    connecting = false;
                }
                closeQuietly(s);
                lost(null, e);
                return;
            }
            main.post(() -> {
                for (SocketActionAdapter r : receivers) {
                    r.onSocketConnectionSuccess(info, SocketActionAdapter.ACTION_CONNECTION_SUCCESS);
                }
            });
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] head = new byte[4];
                while (true) {
                    in.readFully(head);
                    int length = ByteBuffer.wrap(head).order(opts.getWriteByteOrder()).getInt();
                    if (length < 0 || length > MAX_BODY) {
                        throw new IOException("bad packet length " + length);
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);
                    if (length == 0 && opts.isFilter()) {
                        continue;
                    }
                    OriginalData data = new OriginalData(body);
                    main.post(() -> {
                        for (SocketActionAdapter r : receivers) {
                            r.onSocketReadResponse(info, SocketActionAdapter.ACTION_READ_RESPONSE, data);
                        }
                    });
                }
            } catch (IOException e) {
                lost(s, e);
            }
        }

        /**
         * Connecting failed (s null) or the connected socket s broke, not by disconnect(): report
         * it, then maybe reconnect. A socket that is no longer the current one is ignored.
         */
        private void lost(Socket s, Exception e) {
            boolean wasConnected = s != null;
            synchronized (this) {
                if (closedByApp || (wasConnected && s != socket)) {
                    return;
                }
                connected = false;
                closeQuietly(socket);
                socket = null;
                pulse.stop();
                DefaultReconnectManager policy = options.getReconnectionManager();
                long delay = policy == null ? -1 : policy.delayMillis(++failedTries);
                if (delay >= 0) {
                    reconnect = worker.schedule(this::connect, delay, TimeUnit.MILLISECONDS);
                }
            }
            if (wasConnected) {
                main.post(() -> {
                    for (SocketActionAdapter r : receivers) {
                        r.onSocketDisconnection(info, SocketActionAdapter.ACTION_DISCONNECTION, e);
                    }
                });
            }
        }

        @Override
        public void disconnect() {
            boolean was;
            synchronized (this) {
                closedByApp = true;
                was = connected;
                connected = false;
                if (reconnect != null) {
                    reconnect.cancel(false);
                    reconnect = null;
                }
                pulse.stop();
                closeQuietly(socket);
                socket = null;
            }
            if (was) {
                main.post(() -> {
                    for (SocketActionAdapter r : receivers) {
                        r.onSocketDisconnection(info, SocketActionAdapter.ACTION_DISCONNECTION, null);
                    }
                });
            }
        }

        @Override
        public synchronized boolean isConnect() {
            return connected;
        }

        @Override
        public void send(ISendable sendable) {
            worker.execute(() -> write(sendable));
        }

        private boolean write(ISendable sendable) {
            Socket s;
            int piece;
            synchronized (this) {
                s = socket;
                piece = Math.max(1, options.getWritePackageBytes());
            }
            if (s == null) {
                return false;
            }
            try {
                byte[] bytes = sendable.parse();
                OutputStream out = s.getOutputStream();
                for (int i = 0; i < bytes.length; i += piece) {
                    out.write(bytes, i, Math.min(piece, bytes.length - i));
                }
                out.flush();
                return true;
            } catch (IOException e) {
                lost(s, e);
                return false;
            }
        }

        @Override
        public PulseManager getPulseManager() {
            return pulse;
        }

        private static void closeQuietly(Socket s) {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }

        private final class Pulse implements PulseManager {
            private IPulseSendable sendable;
            private ScheduledFuture<?> task;
            private int missed;

            @Override
            public synchronized PulseManager setPulseSendable(IPulseSendable sendable) {
                this.sendable = sendable;
                return this;
            }

            @Override
            public void pulse() {
                long period = Math.max(1, getOption().getDelayTime());
                synchronized (this) {
                    stop();
                    missed = 0;
                    task = worker.scheduleWithFixedDelay(this::beat, 0, period, TimeUnit.SECONDS);
                }
            }

            private void beat() {
                Socket s;
                synchronized (Connection.this) {
                    s = socket;
                }
                IPulseSendable packet;
                int count;
                synchronized (this) {
                    packet = sendable;
                    if (packet == null || s == null) {
                        return;
                    }
                    count = ++missed;
                }
                if (count > MAX_MISSED_PULSES) {
                    lost(s, new IOException("no answer to " + MAX_MISSED_PULSES + " heartbeats"));
                } else if (write(packet)) {
                    main.post(() -> {
                        for (SocketActionAdapter r : receivers) {
                            r.onPulseSend(info, packet);
                        }
                    });
                }
            }

            @Override
            public synchronized void feed() {
                missed = 0;
            }

            synchronized void stop() {
                if (task != null) {
                    task.cancel(false);
                    task = null;
                }
            }
        }
    }
}
