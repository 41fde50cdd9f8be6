package com.borland.security.csiv2;

import com.inprise.vbroker.properties.PropertyManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.Policy;

/**
 * The SSL settings of one ORB: the server's SSL context, with its key material and trusted peers
 * read from the ORB's properties, and the peer authentication policy in force.
 */
public class SSLSecurityContext {

    private final PropertyManager _properties;

    /**
     * This field is null until the first call to getServerSSLContext and is then kept for the
     * context's lifetime.
     */
    private SSLContext _serverContext;

    private Policy _peerAuthPolicy;

    public SSLSecurityContext(PropertyManager properties) {
        _properties = properties;
    }

    /**
     * The context comes from BouncyCastle's JSSE provider in FIPS mode, whose sessions hand back
     * the peer's certificate chain from <code>getPeerCertificateChain()</code>. Key or trust
     * material that cannot be loaded gives INITIALIZE.
     */
    public synchronized SSLContext getServerSSLContext() {
        // Because the method is synchronized, only one SSLContext is ever built; a failure leaves
        // the field null, so the next call tries again.
        if (_serverContext == null) {
            try {
                BouncyCastleJsseProvider provider = new BouncyCastleJsseProvider(true, new BouncyCastleProvider());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", provider);
                // The password defaults to empty, and the same password unlocks both the store and
                // its keys.
                String keyPassword = _properties.getString("javax.net.ssl.keyStorePassword", "");
                // Only the key store's type can be configured; the trust store always uses the
                // platform default type.
                kmf.init(loadKeyStore("javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword",
                                      _properties.getString("javax.net.ssl.keyStoreType", KeyStore.getDefaultType())),
                         keyPassword.toCharArray());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", provider);
                // When no trust store is named, null is handed to the factory as it is.
                tmf.init(loadKeyStore("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
                                      KeyStore.getDefaultType()));
                SSLContext context = SSLContext.getInstance("TLS", provider);
                // A null SecureRandom leaves the provider's default source of randomness in place.
                context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                _serverContext = context;
            } catch (GeneralSecurityException | IOException e) {
                throw new INITIALIZE(e.toString());
            }
        }
        return _serverContext;
    }

    /**
     * Loads the store a setting names, or gives null when none is named.
     */
    private KeyStore loadKeyStore(String fileKey, String passwordKey, String type) throws GeneralSecurityException, IOException {
        String file = _properties.getString(fileKey, null);
        // Only a missing setting gives null; a setting present but empty is still opened as a file
        // name.
        if (file == null) {
            return null;
        }
        KeyStore store = KeyStore.getInstance(type);
        // A missing password becomes an empty char array rather than null.
        String password = _properties.getString(passwordKey, "");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    /**
     * Both accessors are synchronized so that a policy set on one thread is seen by connections on
     * other threads.
     */
    public synchronized Policy getPeerAuthPolicy() {
        return _peerAuthPolicy;
    }

    public synchronized void setPeerAuthPolicy(Policy policy) {
        _peerAuthPolicy = policy;
    }
}
