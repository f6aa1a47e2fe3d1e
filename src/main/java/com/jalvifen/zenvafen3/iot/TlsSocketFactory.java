/*
 * An SSLSocketFactory that hands every socket request to the factory of a default-initialized
 * SSLContext and then limits each returned socket to TLSv1, TLSv1.1 and TLSv1.2. The constructor
 * also builds a TrustManagerFactory over the AndroidCAStore key store, which getTrustManagers
 * exposes. Cipher suite queries pass straight through to the same delegate.
 */
package com.jalvifen.zenvafen3.iot;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TlsSocketFactory extends SSLSocketFactory {
    private TrustManagerFactory trustManagerFactory;
    private SSLSocketFactory trustedSocketFactory;

    public TlsSocketFactory() throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {
        trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        // AndroidCAStore is Android's key store of installed CA certificates; load(null) opens it
        // without an input stream or password.
        KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
        keyStore.load(null);
        this.trustManagerFactory.init(keyStore);
        // With no key store given, the resulting key managers hold no client certificate.
        keyManagerFactory.init(null, null);
        SSLContext context_ts = SSLContext.getInstance("TLSv1.2");
        context_ts.init(keyManagerFactory.getKeyManagers(), this.getTrustManagers(), null);
        // Every createSocket overload below delegates to this factory, which is null if
        // createSslSocketFactory could not build its context.
        trustedSocketFactory = createSslSocketFactory();
    }

    // Socket factory of an SSL context using the platform's default key and trust managers
    private static SSLSocketFactory createSslSocketFactory() {
        // Stays null when getInstance or init throws, because both exceptions are swallowed.
        SSLSocketFactory ret = null;
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, null);
            ret = sslContext.getSocketFactory();
        } catch (KeyManagementException | NoSuchAlgorithmException ignored) {
        }
        return ret;
    }

    public TrustManager[] getTrustManagers() {
        // Trust managers built from the AndroidCAStore certificates loaded in the constructor.
        return trustManagerFactory.getTrustManagers();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Unconnected socket for the caller to connect later; the cast holds because an
        // SSLSocketFactory produces SSLSocket instances.
        SSLSocket tlsSocket = (SSLSocket) trustedSocketFactory.createSocket();
        // setEnabledProtocols throws IllegalArgumentException if the platform lacks any listed
        // name; every overload applies this same three-entry list.
        tlsSocket.setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
        return tlsSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.trustedSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.trustedSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; with autoClose true, closing the TLS
        // socket also closes s.
        SSLSocket tlsSocket = (SSLSocket) this.trustedSocketFactory.createSocket(s, host, port, autoClose);
        tlsSocket.setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
        return tlsSocket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        SSLSocket tlsSocket = (SSLSocket) this.trustedSocketFactory.createSocket(host, port);
        tlsSocket.setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
        return tlsSocket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        SSLSocket tlsSocket = (SSLSocket) this.trustedSocketFactory.createSocket(host, port, localHost, localPort);
        tlsSocket.setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
        return tlsSocket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket tlsSocket = (SSLSocket) this.trustedSocketFactory.createSocket(host, port);
        tlsSocket.setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
        return tlsSocket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket tlsSocket = (SSLSocket) this.trustedSocketFactory.createSocket(address, port, localAddress, localPort);
        tlsSocket.setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
        return tlsSocket;
    }
}
