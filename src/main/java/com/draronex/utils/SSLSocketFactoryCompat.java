/*
 * Builds one TLS context at construction and wraps its socket factory. Every socket that factory
 * creates goes through enableTls before it is handed back. The cipher-suite queries go straight to
 * the wrapped factory. Each createSocket overload passes its arguments through unchanged, so the
 * only difference from the wrapped factory is the enabled protocol list. The delegate is fixed
 * once the constructor finishes, and the class keeps no other state.
 */
package com.draronex.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS socket factory over the given trust manager that also enables TLSv1.1 and TLSv1.2 where
 * the platform supports them but leaves them off (older Android versions). Protocols already
 * enabled stay enabled.
 */
public class SSLSocketFactoryCompat extends SSLSocketFactory {

    /**
     * These are added in this order after whatever the socket already enables; a name the socket
     * does not support is skipped, because setEnabledProtocols rejects unsupported names.
     */
    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory delegate;

    public SSLSocketFactoryCompat(X509TrustManager tm) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers means no client certificate is offered; a null trust manager array,
            // like the null random source, makes init fall back to the platform defaults.
            sslContext.init(null, tm != null ? new TrustManager[]{tm} : null, null);
            delegate = sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any failure from getInstance or init becomes an unchecked exception, so the
            // constructor declares no checked exceptions.
            throw new IllegalStateException("TLS is not available", e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket s; autoClose decides whether closing the TLS
        // socket also closes s.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is still unconnected here, so the protocols set now are in force at its later
        // handshake.
        return enableTls(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTls(Socket socket) {
        // A socket that is not an SSLSocket comes back unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // LinkedHashSet keeps the socket's own order and ignores repeats, so an already
            // enabled protocol is not added twice; e.g. enabled {TLSv1} with supported {TLSv1,
            // TLSv1.1, TLSv1.2} becomes {TLSv1, TLSv1.1, TLSv1.2}.
            Set<String> supported = new LinkedHashSet<>(Arrays.asList(sslSocket.getSupportedProtocols()));
            Set<String> enabled = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : TLS_PROTOCOLS) {
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
