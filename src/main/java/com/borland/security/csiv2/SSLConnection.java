package com.borland.security.csiv2;

import com.borland.security.util.SecurityLogger;
import com.inprise.vbroker.orb.ORB;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.Policy;

/**
 * An SSL connection of the security service. Subclasses set up the SSL side of the socket they are
 * given and move the bytes.
 *
 * The constructor runs {@link #initServerSideSSLConnection}, before the subclass's own field
 * initialisers, so the fields that method sets are declared without initialisers.
 */
public abstract class SSLConnection {

    public static final int SERVER_ROLE = 0;

    public static final int CLIENT_ROLE = 1;

    public static final int NO_CONNECTION = 0;

    public static final int CONNECTION_STARTED = 1;

    public static final int CONNECTION_FINISHED = 2;

    public static final int CONNECTION_FAILED = 3;

    // One SSL context for each ORB
    private static final Map<ORB, SSLSecurityContext> _contexts = new WeakHashMap<>();

    private static final SecurityObserver _defaultObserver =
        new SecurityObserver(new SecurityLogger("com.borland.security"));

    protected ORB _orb;

    protected Socket _socket;

    protected int _protocolSide;

    protected SSLSecurityContext _context;

    protected SecurityObserver _observer;

    /**
     * This value is set by the constructor before initServerSideSSLConnection runs, so the
     * subclass can read it during setup.
     */
    protected long _sslHandshakeTimeout;

    protected boolean _handshakeCompleted;

    protected int _connectionState;

    protected long _readBytes;

    protected long _writeBytes;

    protected long _actualSendTime;

    protected SSLSession _session;

    protected X509Certificate[] _peerCertChain;

    protected boolean _noDelay;

    protected InputStream _input;

    protected OutputStream _output;

    /**
     * Subclass field initialisers run after this constructor returns, so they would overwrite
     * anything the init call sets.
     */
    protected SSLConnection(ORB orb, Socket socket, short minor, short major, long sslHandshakeTimeout) {
        _sslHandshakeTimeout = sslHandshakeTimeout;
        initServerSideSSLConnection(orb, socket, minor, major);
    }

    protected abstract void initServerSideSSLConnection(ORB orb, Socket socket, short minor, short major);

    protected abstract void initSSLSocket() throws SocketException, IOException;

    public abstract void read(boolean useTimeout, boolean activeConnection, byte[] cnet, int offset, int length, long timeout);

    public abstract void write(boolean useTimeout, boolean activeConn, byte[] cnet, int offset, int length, long timeout);

    public abstract void flush();

    public abstract void close();

    public abstract void setTcpNoDelay(boolean b);

    public abstract Socket getSocket();

    public abstract String getLocalHostName();

    public abstract int getLocalPortNumber();

    public abstract String getHostName();

    public abstract int getPortNumber();

    /**
     * Sets the SSL context and the observer of this connection's ORB.
     */
    protected void initBootstrapInfo() {
        // WeakHashMap is not thread-safe, so every access locks it; its weak keys let a context go
        // once its ORB is unreachable.
        synchronized (_contexts) {
            // All connections of one ORB share one context and therefore its lazily built
            // SSLContext.
            _context = _contexts.computeIfAbsent(_orb, orb -> new SSLSecurityContext(orb.getPropertyManager()));
        }
        // Every connection shares one observer whose logger is named "com.borland.security".
        _observer = _defaultObserver;
    }

    /**
     * Gives the peer authentication policy that applies: the override when one is given, else the
     * context's.
     */
    protected Policy checkPolicyOverrides(Policy override) {
        // A null override falls back to the context's policy, which stays null until
        // setPeerAuthPolicy is called.
        return override != null ? override : _context.getPeerAuthPolicy();
    }

    /**
     * Always throws: a failed handshake or an unverified peer as NO_PERMISSION, any other SSL
     * failure as COMM_FAILURE.
     */
    protected void interpretSSLException(SSLException se) {
        // COMPLETED_NO tells the caller that no part of the request was processed.
        if (se instanceof SSLHandshakeException || se instanceof SSLPeerUnverifiedException) {
            throw new NO_PERMISSION(se.getMessage(), 0, CompletionStatus.COMPLETED_NO);
        }
        throw new COMM_FAILURE(se.getMessage(), 0, CompletionStatus.COMPLETED_NO);
    }
}
