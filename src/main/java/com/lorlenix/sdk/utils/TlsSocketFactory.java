/*
 * Makes SSL sockets for clients such as HTTP stacks that take an SSLSocketFactory. A TLS
 * SSLContext, set up once in the constructor, produces the real factory. Every createSocket
 * overload hands its arguments to that factory unchanged and passes the new socket through
 * enableTls12 before returning it, so no socket leaves here without TLS 1.2 turned on wherever the
 * platform supports it. Cipher suites are passed through as they are.
 */
package com.lorlenix.sdk.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSLSocketFactory that checks certificates with the given trust manager and enables TLS 1.2 on
 * every socket it makes. Platforms up to API 19 support TLS 1.2 but leave it off by default.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    private static final String TLS_1_2 = "TLSv1.2";

    /**
     * Built once from the context and shared by all sockets; it decides the certificate checks and
     * the cipher suites.
     */
    private final SSLSocketFactory delegate;

    /**
     * A null trust manager means the platform's default certificate checks.
     */
    public TlsSocketFactory(X509TrustManager trustManager) throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom means
        // the platform's default source.
        context.init(null, trustManager == null ? null : new TrustManager[]{trustManager}, null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Passed through unchanged; only the protocol list of each socket is altered.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, such as a tunnel through a proxy; with
        // autoClose true, closing the SSL socket also closes s.
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Adds TLS 1.2 to the enabled protocols when the socket supports it and it is not on yet.
     */
    private Socket enableTls12(Socket socket) {
        // Anything that is not an SSLSocket is returned as it is.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
            // cannot take the add below.
            List<String> enabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            // The supported check keeps setEnabledProtocols from throwing for an unknown protocol.
            // Enabled [TLSv1] with supported [TLSv1, TLSv1.1, TLSv1.2] becomes [TLSv1, TLSv1.2];
            // when TLSv1.2 is already enabled, the socket is left untouched.
            if (!enabled.contains(TLS_1_2) && Arrays.asList(sslSocket.getSupportedProtocols()).contains(TLS_1_2)) {
                enabled.add(TLS_1_2);
                sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
            }
        }
        return socket;
    }
}
