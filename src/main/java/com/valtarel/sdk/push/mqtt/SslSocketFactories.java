/*
 * Builds TLS socket factories for the MQTT client. One trusts a single supplied X.509 certificate;
 * the other uses the platform's default key and trust managers for a given protocol name.
 */
package com.valtarel.sdk.push.mqtt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import com.valtarel.sdk.util2.Logger;

public class SslSocketFactories {
    public static SSLSocketFactory createSocketFactoryFromCert(ByteArrayInputStream certificate, String password) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // Reads one certificate from the stream; data that is not a valid certificate throws
        // CertificateException to the caller.
        X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(certificate);
        // The subject's distinguished name is used as the alias of the single entry.
        String alias = cert.getSubjectX500Principal().getName();
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream initializes an empty key store, which must happen before
        // entries can be added.
        trustStore.load(null, null);
        trustStore.setCertificateEntry(alias, cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        // Trust managers built from this store accept only server chains that lead to the one
        // certificate added above.
        tmf.init(trustStore);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is sent; a null random source uses
        // the default.
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx.getSocketFactory();
    }

    public static SSLSocketFactory createDefaultSocketFactory(String protocol) {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance(protocol);
            // Passing nulls makes the context use the default key managers, trust managers and
            // random source.
            sslContext.init(null, null, null);
        } catch (NoSuchAlgorithmException e) {
            Logger.logError(e.getMessage());
        } catch (KeyManagementException e) {
            Logger.logError(e.getMessage());
        }
        return sslContext.getSocketFactory();
    }
}
