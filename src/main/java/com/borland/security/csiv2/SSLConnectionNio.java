/*
 * Runs TLS over a non-blocking SocketChannel by driving an SSLEngine by hand. read fills
 * _netRecvBuffer from the channel and unwrap decrypts it into _appRecvBuffer; decrypted bytes not
 * yet handed out wait in _appRecvBuffer2. write wraps the caller's bytes into _netSendBuffer and
 * pushes them until the channel has taken every produced byte. Handshake steps run inline through
 * processHandshake whenever a wrap or unwrap leaves the engine wanting a task, input or output.
 * Readiness waits borrow a Selector from a shared pool, writers are serialized through a monitor
 * and a flag, and most failures become CORBA system exceptions.
 */
package com.borland.security.csiv2;

import com.borland.security.util.CertUtil;
import com.borland.security.util.JavaVM;
import com.inprise.vbroker.IIOP.ServerProtocolAdapter;
import com.inprise.vbroker.ProtocolEngine.NIOConnection;
import com.inprise.vbroker.ProtocolEngine.ProtocolAdapter;
import com.inprise.vbroker.orb.ORB;
import com.inprise.vbroker.orb.SelectorPool;
import com.inprise.vbroker.orb.SocketSCMnio;
import com.inprise.vbroker.util.StringFunctions;
import com.inprise.vbroker.util.VBLogLevel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.TIMEOUT;
import org.omg.CORBA.TRANSIENT;

/**
 * The <code>SSLConnectionNio</code> provides SSL communication over a non-blocking socket channel.
 */
public class SSLConnectionNio extends SSLConnection implements NIOConnection {

    /**
     * Monitor guarding _isWriting; writers wait on it, and the finishing writer notifies one
     * waiter.
     */
    private Object _writeMon = new Object();

    /**
     * True while one thread is inside write's encrypt-and-send loop; it is read and changed only
     * under _writeMon, so at most one write runs that loop at a time.
     */
    private boolean _isWriting = false;

    // For server Side only
    protected Selector _scmSelector = null;

    /**
     * Connection manager set through setSocketSCM; reregisterForRead hands this channel's
     * selection key back to it.
     */
    protected SocketSCMnio _socketSCM = null;

    // NIO
    protected SocketChannel _sc;

    /**
     * Adapter set by setProtocolAdapter, which casts it, so any adapter given there must be a
     * ServerProtocolAdapter.
     */
    protected ServerProtocolAdapter _pa;

    /**
     * Changed and read under this object's lock, which is separate from _writeMon;
     * reregisterForRead lowers it.
     */
    private int _busyCount = 0;

    /**
     * Set by close; once true, read throws COMM_FAILURE and write throws TRANSIENT before touching
     * the channel.
     */
    protected boolean _socketClosed;

    // SSL
    protected SSLEngine _engine;

    /**
     * Plaintext to encrypt; write replaces it with a view over the caller's array, and wrap
     * consumes it from its position.
     */
    private ByteBuffer _appSendBuffer;

    /**
     * Encrypted output from wrap; flushChannel expects it in write mode and compacts it back after
     * sending whatever the channel accepts.
     */
    private ByteBuffer _netSendBuffer;

    /**
     * Target of unwrap, kept in write mode so its position counts decrypted bytes not yet moved
     * out; it is sized to the session's application buffer size.
     */
    private ByteBuffer _appRecvBuffer;

    /**
     * Encrypted bytes read from the channel, kept in write mode between calls so its position
     * counts bytes still to unwrap; it is flipped only around each unwrap and compacted after.
     */
    private ByteBuffer _netRecvBuffer;

    /**
     * Decrypted bytes not yet handed to a caller, kept in write mode with position equal to their
     * count; it starts empty and is replaced by larger buffers as needed.
     */
    private ByteBuffer _appRecvBuffer2;

    /**
     * Last engine result, shared by _read, processHandshake and write's handshake loop;
     * processHandshake decides from its status whether to loop again.
     */
    private SSLEngineResult _engineResult = null;

    // Selector Pool
    private SelectorPool _selectorPool;

    // constructor
    public SSLConnectionNio(ORB orb,
                            Socket socket,
                            short minor,
                            short major,
                            long sslHandshakeTimeout,
                            boolean needClientAuth,
                            String[] enabledCipherSuites,
                            SelectorPool selectorPool) {
        // The lines below use _socket and _engine right after this call, so both must be set by
        // the time it returns; _sc is null if the socket was not created from a channel.
        super(orb, socket, minor, major, sslHandshakeTimeout);
        _sc = _socket.getChannel();
        _engine.setNeedClientAuth(needClientAuth);
        _engine.setEnabledCipherSuites(enabledCipherSuites);
        // Pool from which every readiness wait in this class borrows a Selector.
        _selectorPool = selectorPool;
    }

    /**
     * Sets up the server side connection with an SSLEngine instead of an SSL socket.
     */
    @Override
    protected void initServerSideSSLConnection(ORB orb,
                                               Socket socket,
                                               short minor,
                                               short major) {

        // The server role is recorded first; read checks it to stretch its timeout to the
        // handshake timeout until the handshake completes.
        _protocolSide = SERVER_ROLE;
        _orb = orb;
        _socket = socket;
        initBootstrapInfo();

        // Server-mode engine from the server context; no socket-level SSL is used, and all
        // encryption goes through this engine.
        _engine = _context.getServerSSLContext().createSSLEngine();
        _engine.setUseClientMode(false);

        SSLSession s = _engine.getSession();
        // The packet size bounds one encrypted record and the application size bounds what one
        // unwrap can yield, so buffers of these sizes let single wrap and unwrap calls fit.
        int packetBufferSz = s.getPacketBufferSize();
        int appBufferSz = s.getApplicationBufferSize();

        // Both the send view and the leftover buffer start empty: write replaces the first, and
        // _read grows the second when it first needs room.
        _appSendBuffer = ByteBuffer.allocate(0);
        _netSendBuffer = ByteBuffer.allocateDirect(packetBufferSz);
        _appRecvBuffer = ByteBuffer.allocateDirect(appBufferSz);
        _netRecvBuffer = ByteBuffer.allocateDirect(packetBufferSz);
        _appRecvBuffer2 = ByteBuffer.allocate(0);

        try {
            // When the property is unset or JavaVM.isJava1_4() is false, the engine keeps its
            // default protocols.
            String enabledProtocolList = orb.getPropertyManager().getString("vbroker.security.server.socket.enabledProtocols", null);
            // No enabledProtocolList when using JDK 1.3
            if (JavaVM.isJava1_4()) {
                if (enabledProtocolList != null) {
                    setEnabledProtocols(_engine, enabledProtocolList);
                }
                if (_observer._logger != null
                    && _observer._logger.isLoggingAllowed(VBLogLevel.INFO)) {
                    _observer._logger.info(null, "SSLConnection.getEnabledProtocols ["
                                                 + StringFunctions.ArrayToString(_engine.getEnabledProtocols(), "|") + "]");
                }
            }

            // Applies TCP_NODELAY and fetches the plain socket's streams; any exception here or
            // above becomes COMM_FAILURE.
            initSSLSocket();
        } catch (Exception e) {
            throw new COMM_FAILURE(e.toString());
        }

    }

    /**
     * Splits the list on newlines, tabs, spaces and commas, so "TLSv1.2, TLSv1.3" becomes two
     * entries, and gives them to the engine; a list the engine rejects is logged, and the engine
     * keeps its earlier protocols.
     */
    private void setEnabledProtocols(SSLEngine engine,
                                     String enabledProtocolsList) {
        try {

            // A null list leaves the engine unchanged.
            if (enabledProtocolsList == null)
                return;

            String[] enabledProtocols;
            enabledProtocols = StringFunctions.toStringArray(enabledProtocolsList.trim(), "\n\t ,");
            try {
                engine.setEnabledProtocols(enabledProtocols);
            } catch (IllegalArgumentException ie) {
                if (_observer != null
                    && _observer._logger != null
                    && _observer._logger.isLoggingAllowed(VBLogLevel.WARN)) {
                    _observer._logger.warning(null, "Wrong formatted SSL Protocols List ["
                                                    + enabledProtocolsList
                                                    + "], use default instead ...");
                }
                return;
            }

        } catch (IllegalArgumentException ie) {
            // Catches an IllegalArgumentException raised while splitting the list rather than by
            // the engine; the outcome is the same warning, and the engine keeps its protocols.
            if (_observer != null
                && _observer._logger != null
                && _observer._logger.isLoggingAllowed(VBLogLevel.WARN)) {
                _observer._logger.warning(null, "Wrong formatted SSL Protocols List ["
                                                + enabledProtocolsList
                                                + "], use system default instead ...");
            }
            return;
        }
    }

    /**
     * This method allows the ProtocolMachine to poll the socket to see if more
     * data is available without consuming it. the behaviour has to be similar to a
     * read that would have timeout
     */
    public boolean nextMessageAvailable(int timeout) {
        // Number of keys the selector reports ready; zero means nothing arrived within the wait.
        int numKeysUpdated = 0;
        Selector s = null;
        SelectionKey k = null;
        // Longest wait, in milliseconds, for a pooled Selector; failing to get one within it
        // reports no message instead of throwing.
        long selectorTimeout = 1000;

        // Encrypted bytes that have arrived but are not yet decrypted, and decrypted bytes left over
        // from an earlier read, count as available, because the socket itself may show nothing new
        // to read.
        if (_netRecvBuffer.position()>0 || _appRecvBuffer2.position()>0){
            return true;
        }

        s = _selectorPool.getSelector(selectorTimeout);

        if (s == null) {
            if (_observer != null
                && _observer._logger != null
                && _observer._logger.isLoggingAllowed(VBLogLevel.WARN)) {
                _observer._logger.warning(null, "SSLNio.nMA. Fail to obtain Selector with timeout " + selectorTimeout + " msec");
            }
            return false;
        }

        try {
            // A closed channel is reported as COMM_FAILURE rather than false, so callers treat it
            // as a broken connection.
            if (_sc.isOpen()) {
                // OP_READ interest is added only for this wait and removed again right after the
                // select.
                k = _sc.register(s, SelectionKey.OP_READ);
                int o = k.interestOps();
                k.interestOps(o | SelectionKey.OP_READ);

                // A zero timeout polls without blocking; any other value blocks for up to that
                // many milliseconds.
                if (timeout == 0) numKeysUpdated = s.selectNow();
                else                numKeysUpdated = s.select(timeout);

                o = k.interestOps();
                k.interestOps(o & ~SelectionKey.OP_READ);

                if (numKeysUpdated == 0) return false;

                // Clearing the selected set leaves the pooled selector with no stale ready key for
                // its next user.
                s.selectedKeys().clear();
                return true;
            } else {
                // socket closed
                throw new COMM_FAILURE("SocketChannel is closed");
            }
        } catch (ClosedChannelException ce) {
            throw new COMM_FAILURE(ce.toString());
        } catch (IOException e) {
            if (_observer != null
                && _observer._logger != null
                && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                _observer._logger.debug(null, e);
            }
            // An I/O failure while polling closes the connection before COMM_FAILURE is thrown;
            // close can itself throw COMM_FAILURE first.
            close();
            throw new COMM_FAILURE(e.toString());

        } finally {
            // The selector goes back to the pool on every path, including the throws above.
            if (s != null)
                _selectorPool.returnSelector(s);
        }
    }

    /**
     * Reads length bytes from the channel into cnet.
     *
     * @param useTimeout indicates if a timeout should be used
     * @param activeConnection indicate that the connection is used for outgoing calls.
     * @param cnet an array of bytes to which data will be copied
     * @param offset the position in cnet where the data is stored
     * @param length the number of bytes to read
     * @param timeout a long containing the timeout in units of 100 nanoseconds
     */
    @Override
    public void read(boolean useTimeout,
                     boolean activeConnection,
                     byte[] cnet,
                     int offset,
                     int length,
                     long timeout) {
        // A connection shut by close never reads again.
        if (_socketClosed) throw new COMM_FAILURE();

        // Number of bytes obtained in the current iteration
        int bytesRead = 0;

        // Number of bytes still to read
        int remaining = length;


        // Deadline length in milliseconds; zero means no deadline is checked after a wait.
        long sd = 0;

        // Marks the connection as in use; the SSLException path below sets it to failed instead.
        _connectionState = CONNECTION_STARTED;

        // Convert the timeout from 100-nanosecond units to milliseconds
        if (timeout > 0)
            timeout = timeout / 10000;

        // While the handshake is pending the server uses at least the handshake timeout
        if (_protocolSide == SERVER_ROLE && !_handshakeCompleted) {
            // Refreshes the peer authentication policy before the server's handshake, which runs
            // inside this read.
            _context.setPeerAuthPolicy(checkPolicyOverrides(null));

            // Takes the larger of the two: a 2000 ms read with a 10000 ms handshake timeout gives
            // 10000 ms for both the wait and the deadline.
            if (timeout > _sslHandshakeTimeout) sd = timeout;
            else sd = _sslHandshakeTimeout;

            timeout = sd;
        }

        // The start time is taken only when a deadline applies; each wait subtracts the elapsed
        // time from sd to get the next wait.
        long st = 0;
        long et = 0;

        try {

            if (timeout > 0) {
                // For client reads, or after the handshake, the converted read timeout becomes the
                // deadline.
                if (sd == 0) sd = timeout;
                st = System.currentTimeMillis();
            }

            if (_observer != null
                && _observer._logger != null
                && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                _observer._logger.debug("SSLNio.read. Reading " + length + " bytes at offset " + offset + " from "
                                        + _socket + " with timeout " + timeout + " msecs ... ");
            }


            // Without useTimeout each select waits with no limit, yet a deadline already set in sd
            // is still checked after every wait.
            if (!useTimeout){
                timeout = 0;
            }


            // Set while the requested bytes still have to be taken from the decrypted buffers
            boolean copyFromBuffers = true;
            // Set after _read hit a partial record, so the next _read reads the channel even
            // though undecrypted bytes are buffered.
            boolean underflow = false;
            // Leftover bytes too few to serve the request count towards it, so only the rest is
            // awaited from the channel
            if (_appRecvBuffer2.position() < length) remaining -= _appRecvBuffer2.position();
            // Example: a length of 100 with 30 leftover bytes leaves 70 to await; with 120
            // leftover bytes, remaining stays 100 and the first pass serves the request from the
            // leftover buffer.
            while (remaining > 0) {
                bytesRead = 0;

                // Leftover decrypted bytes from an earlier read sit in _appRecvBuffer2 in write
                // mode; flipping exposes them for reading. If the whole request is already there
                // it is served straight from this buffer and no channel read happens in this pass;
                // otherwise compact puts them back in write mode for the next pass.
                _appRecvBuffer2.flip();
                if (_appRecvBuffer2.remaining() >= length){
                    try {
                        _appRecvBuffer2.get(cnet, offset, length);
                        _appRecvBuffer2.compact();
                        bytesRead = length;
                        copyFromBuffers = false;
                    } catch (Exception e1) {
                    }
                } else {
                    _appRecvBuffer2.compact();
                }


                try {
                    if (bytesRead == 0) {
                        // _read returns the newly decrypted bytes, 0 when the channel had nothing,
                        // or -1 when the peer closed; a BufferOverflowException from it is not
                        // caught here and ends up as COMM_FAILURE through the Throwable handler.
                        bytesRead = _read(underflow);
                    }
                    underflow = false;
                } catch (BufferUnderflowException be) {
                    // A partial record decrypted nothing, so bytesRead stays 0 and the wait below
                    // runs.
                    underflow = true;
                }

                // Nothing decrypted: wait for the channel only when no undecrypted bytes are
                // buffered or the buffered ones did not make a full record
                if (bytesRead == 0 && (_netRecvBuffer.position() == 0 || underflow)) {



                    Selector s = null;
                    SelectionKey k = null;

                    try {
                        // Waits at most timeout ms for a pooled selector; if none comes, the pass
                        // continues without waiting and loops back to _read.
                        s = _selectorPool.getSelector(timeout);
                        if (s != null) {

                            k = _sc.register(s, SelectionKey.OP_READ);
                            int o = k.interestOps();
                            k.interestOps(o | SelectionKey.OP_READ);

                            // Blocks until the channel is readable or the remaining time runs out;
                            // a zero timeout blocks with no limit.
                            int numKeysUpdated = s.select(timeout);

                            o = k.interestOps();
                            k.interestOps(o & ~SelectionKey.OP_READ);

                            if (numKeysUpdated > 0) s.selectedKeys().clear();
                        } else {
                            if (_observer != null
                                && _observer._logger != null
                                && _observer._logger.isLoggingAllowed(VBLogLevel.WARN)) {
                                _observer._logger.warning(null, "SSLNio.read. Fail to obtain Selector with timeout " + timeout + " msec");
                            }
                        }
                    } finally {
                        if (s != null) {
                            _selectorPool.returnSelector(s);
                        }

                    }

                    // Example: sd of 5000 ms with 1200 ms elapsed leaves 3800 ms for the next
                    // wait; at 5000 ms or more the read fails with SocketTimeoutException.
                    if (sd > 0) {
                        et = System.currentTimeMillis();
                        long elapsed = et - st;
                        if (elapsed >= sd) {
                            if (_observer != null
                                && _observer._logger != null
                                && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                                _observer._logger.debug("SSLNio.read. Timeout expires while selecting with elasped=" + elapsed);
                            }
                            throw new SocketTimeoutException();
                        }
                        timeout = sd - elapsed;
                    }

                }

                // -1 from _read means the channel hit end of stream or the engine's inbound side
                // is done.
                if (bytesRead == -1) {
                    throw new IOException("Peer disconnected socket");

                }

                // bytesRead counts decrypted bytes, which may be more or fewer than requested; the
                // loop ends once at least length bytes are available in total.
                remaining -= bytesRead;

            }
            if (_observer != null
                && _observer._logger != null
                && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                _observer._logger.debug("SSLNio.read. complete");
            }

            // Counts the bytes the caller asked for, not the bytes decrypted.
            _readBytes += length;

            // Join the leftover and the newly decrypted bytes, then hand out the requested ones
            if (copyFromBuffers) {
                // Flipping exposes the leftover bytes in order; they must come before the newer
                // bytes in _appRecvBuffer.
                _appRecvBuffer2.flip();
                int pending = _appRecvBuffer2.remaining();
                // Example: 30 leftover and 120 new bytes make a 150-byte array; copying 100 to
                // cnet and compacting leaves 50 with position 50, back in write mode for the next
                // read.
                byte[] merged = new byte[pending + _appRecvBuffer.position()];
                if (pending > 0) {
                    if (_observer != null
                        && _observer._logger != null
                        && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                        _observer._logger.debug("SSLNio.read. Remaining bytes in AppRecvBuffer2 is" + pending);
                    }
                    _appRecvBuffer2.get(merged, 0, pending);
                }
                _appRecvBuffer.flip();
                // After the flip the limit is the old position, so this moves every new decrypted
                // byte; compact then empties the buffer for the next unwrap.
                _appRecvBuffer.get(merged, pending, _appRecvBuffer.limit());
                _appRecvBuffer.compact();
                _appRecvBuffer2 = ByteBuffer.wrap(merged);
                _appRecvBuffer2.get(cnet, offset, length);
                _appRecvBuffer2.compact();
            }
        } catch (SSLException se) {
            // SSLException is caught before IOException, which it extends; the connection is
            // closed, and interpretSSLException picks the CORBA exception to report.
            _connectionState = CONNECTION_FAILED;
            close();
            interpretSSLException(se);

        } catch (IOException e) {
            if (_observer != null
                && _observer._logger != null
                && _observer._logger.isLoggingAllowed(VBLogLevel.ERR)) {
                _observer._logger.err(null, "SSLNio.read. Read fail, caught IOException" + e.toString(), null, e);
            }

            if ((!_handshakeCompleted) && _observer != null
                && _observer._logger != null
                && _observer._logger.isLoggingAllowed(VBLogLevel.ERR)) {
                _observer._logger.err(null, "SSLNio.read. failed, error in SSL Handshake");
            }

            // Only a timed-out read after the handshake keeps the connection open and reports
            // TIMEOUT; SocketTimeoutException is an InterruptedIOException, so the deadline checks
            // above land here.
            if ((e instanceof InterruptedIOException) && (sd > 0) && _handshakeCompleted) {

                if (_observer != null
                    && _observer._logger != null
                    && _observer._logger.isLoggingAllowed(VBLogLevel.ERR)) {
                    _observer._logger.err(null, "SSLNio.read. Throwing TIMEOUT");
                }
                throw new TIMEOUT("Read timed out", OMGVMCID.value, CompletionStatus.COMPLETED_MAYBE);
            } else {
                if (_observer != null
                    && _observer._logger != null
                    && _observer._logger.isLoggingAllowed(VBLogLevel.ERR)) {
                    _observer._logger.err(null, "SSLNio.read. Throwing COMM_FAILURE");
                }
                // Any other I/O failure, including a timeout during the handshake, closes the
                // connection before COMM_FAILURE is thrown.
                close();
                throw new COMM_FAILURE(e.toString());
            }

        } catch (Throwable t) {
            if (_observer != null
                && _observer._logger != null
                && _observer._logger.isLoggingAllowed(VBLogLevel.ERR)) {
                _observer._logger.err(null, "SSLNio.read. caught exception " + t.toString() + ", throwing COMM_FAILURE", null, t);
            }

            // Runtime failures such as BufferOverflowException become COMM_FAILURE without closing
            // the connection.
            throw new COMM_FAILURE(t.toString());
        }
    }

    /**
     * Decrypts one unwrap's worth from _netRecvBuffer into _appRecvBuffer, reading the channel
     * first when no encrypted bytes are buffered or readFromChannel is set, then completes any
     * pending handshake steps. Returns the new decrypted byte count, 0 when the channel gave
     * nothing and nothing was buffered, or -1 at end of stream or once inbound is done; a partial
     * record surfaces as BufferUnderflowException.
     */
    private int _read(boolean readFromChannel) throws IOException {

        // Baseline for the return value; it is reset to 0 below when the held bytes move to
        // _appRecvBuffer2.
        int appBytes = _appRecvBuffer.position();
        int netBytes = _netRecvBuffer.position();
        int bytesReadFromChannel = 0;

        if ((netBytes == 0) || readFromChannel) {
            // Read from Channel
            bytesReadFromChannel = _sc.read(_netRecvBuffer);
            if (_observer != null
                && _observer._logger != null
                && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                _observer._logger.debug("SSLNio._read. Read " + bytesReadFromChannel + " bytes from Channel");
            }
        }

        if (bytesReadFromChannel == -1) {

            if (_observer != null
                && _observer._logger != null
                && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                _observer._logger.debug("SSLNio._read. Reading from Channel fail");
            }

            // End of stream marks the engine's inbound side closed before -1 reaches read, which
            // turns it into a peer-disconnect IOException.
            _engine.closeInbound();
            return -1;
        } else if ((bytesReadFromChannel == 0) && (netBytes == 0)) {
            // No net bytes in buffer
            return 0;
        }

        // Bytes decrypted by earlier passes of this read join the leftover ones, so a request
        // longer than one application buffer leaves room for the next record. The leftover buffer
        // at least doubles when it grows, so a long read copies each byte a bounded number of times.
        if (_appRecvBuffer.remaining() < _engine.getSession().getApplicationBufferSize()) {
            // Held bytes move out whenever less than a full application buffer is free, so the
            // unwrap below has room for a whole record.
            _appRecvBuffer.flip();
            if (_appRecvBuffer2.remaining() < _appRecvBuffer.remaining()) {
                // Example: an empty leftover buffer of capacity 0 receiving 500 bytes grows to
                // max(0, 500) = 500; holding 500 and receiving 300 more, it grows to max(1000,
                // 800) = 1000, with the old bytes copied in first.
                _appRecvBuffer2 = ByteBuffer.allocate(Math.max(2 * _appRecvBuffer2.capacity(),
                                                               _appRecvBuffer2.position() + _appRecvBuffer.remaining()))
                                            .put(_appRecvBuffer2.flip());
            }
            _appRecvBuffer2.put(_appRecvBuffer);
            _appRecvBuffer.clear();
            // New bytes are now counted from zero, so the return value covers only what the next
            // unwrap adds.
            appBytes = 0;
        }

        // Flip, unwrap, compact: the engine reads from position to limit, and compact keeps any
        // partial record at the front, in write mode, for the next channel read.
        _netRecvBuffer.flip();
        _engineResult = _engine.unwrap(_netRecvBuffer, _appRecvBuffer);
        _netRecvBuffer.compact();

        if (_observer != null
            && _observer._logger != null
            && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
            _observer._logger.debug("SSLNio._read. SSLEngine.unwrap() result:" + _engineResult);
        }

        switch (_engineResult.getStatus()) {

            case BUFFER_UNDERFLOW:
                // Tells read to fetch more from the channel before trying again.
                throw new BufferUnderflowException();
            case BUFFER_OVERFLOW:
                throw new BufferOverflowException();
            case CLOSED:
                // A closed engine stops further input at the socket level; the isInboundDone check
                // below may then return -1.
                _sc.socket().shutdownInput();
                break;
            default:
        }

        // Check if a Handshake is in progress and finish it if necessary
        while (processHandshake()) {}

        // If I notice that inbound is closed I can return -1
        if (_engine.isInboundDone()){
            return -1;
        }

        // Return read bytes
        return _appRecvBuffer.position() - appBytes;
    }

    /**
     * Performs one handshake step the engine asks for and returns true when the caller should call
     * again; it returns false once the handshake is finished or not running, or after an
     * underflow, overflow or CLOSED result. The first time the engine reports FINISHED or
     * NOT_HANDSHAKING, it records the session and peer chain and marks the handshake complete.
     */
    private boolean processHandshake() throws IOException {
        switch (_engine.getHandshakeStatus()) {

            case NEED_TASK:
                // Runs the tasks on this thread; the result is rebuilt with the new handshake
                // status, so the status check below sees the engine's state after the tasks.
                runDelegatedTasks();
                _engineResult = new SSLEngineResult(_engineResult.getStatus(), _engine.getHandshakeStatus(),
                    _engineResult.bytesProduced(), _engineResult.bytesConsumed());

                return true;

            case NEED_UNWRAP:
                int bytesFromChannel = 0;
                // A done inbound side skips the channel read; the unwrap still runs on whatever is
                // buffered.
                if (_engine.isInboundDone()) {
                    bytesFromChannel = -1;
                } else {
                    // Non-blocking read that may add nothing; the unwrap below then reports
                    // underflow and the loop stops, leaving read to wait for data.
                    bytesFromChannel =  _sc.read(_netRecvBuffer);
                }
                _netRecvBuffer.flip();
                _engineResult = _engine.unwrap(_netRecvBuffer, _appRecvBuffer);

                _netRecvBuffer.compact();

               break;

            case NEED_WRAP:
                _appSendBuffer.flip();
                // Produces handshake or close_notify records into _netSendBuffer, which
                // flushChannel then sends as far as the channel accepts.
                _engineResult = _engine.wrap(_appSendBuffer, _netSendBuffer);
                _appSendBuffer.compact();

                if (_engineResult.getStatus() == SSLEngineResult.Status.CLOSED) {

                    // The peer may already have dropped the connection
                    try {
                        flushChannel();
                    }catch (SocketException e) {
                    }
                } else {
                    flushChannel();
                }
               break;

            case FINISHED:
            case NOT_HANDSHAKING:

                // Only the first completion records the session, so later calls that find the
                // engine not handshaking change nothing.
                if (!_handshakeCompleted) {
                    _session = _engine.getSession();
                    try {
                        // Without a verified peer, such as a client that sent no certificate, the
                        // chain field keeps its earlier value and only an info line is logged.
                        _peerCertChain = CertUtil.convert(_session.getPeerCertificateChain());
                    } catch (SSLPeerUnverifiedException e) {
                        if (_observer != null
                            && _observer._logger != null
                            && _observer._logger.isLoggingAllowed(VBLogLevel.INFO)) {
                            if (_socket != null) {
                                _observer._logger.info(null, "Peer Unverified[" + getHostName() + ":" + getPortNumber() + "]");
                            } else {
                                _observer._logger.info(null, "Socket is closed by the other peer");
                            }
                        }
                    }

                    _handshakeCompleted = true;
                    _connectionState = CONNECTION_FINISHED;
                }
                return false;
            default:
        }

        if (_observer != null
            && _observer._logger != null
            && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
            _observer._logger.debug("SSLNio.processHandshake(). SSLEngineResult:" + _engineResult);
        }

        // Reached after an unwrap or wrap step; underflow and overflow stop the loop so the caller
        // can read or drain, and CLOSED stops it too.
        switch (_engineResult.getStatus()) {

            case BUFFER_UNDERFLOW:
                return false;
            case BUFFER_OVERFLOW:
                return false;
            case CLOSED:
                if (_engine.isOutboundDone()) {
                    // Half-closes the TCP output once the engine has produced its last record.
                    _sc.socket().shutdownOutput();
                }
                return false;
            default:
        }
        // An OK result means the engine may have another step ready.
        return true;
    }

    /**
     * Runs all delegated tasks. This is a convenience method to run all
     * delegated tasks, in the current thread, if the SSLEngine implementation
     * defers task processing.
     */
    protected void runDelegatedTasks() {
       Runnable runnable;
        // Blocks the calling read, write or close until each task finishes.
        while ((runnable = _engine.getDelegatedTask()) != null) {
            runnable.run();
        }
    }

    /**
     * Sends as much of _netSendBuffer as the channel takes in one non-blocking write and returns
     * that count, which may be 0; the rest stays at the front of the buffer, back in write mode,
     * for a later flush or write.
     */
    public int flushChannel() throws IOException {

        _netSendBuffer.flip();
        int bytesWritten = _sc.write(_netSendBuffer);

        _netSendBuffer.compact();

        if (_observer != null
            && _observer._logger != null
            && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
            _observer._logger.debug("SSLNio.flushChannel. Write " + bytesWritten + " bytes to Channel");
        }

        return bytesWritten;
    }

    /**
     * Writes length bytes from cnet to socket
     */
    @Override
    public void write(boolean useTimeout,
                      boolean activeConn,
                      byte[] cnet,
                      int offset,
                      int length,
                      long timeout) {
        // Fails before anything is sent, so the completion status is COMPLETED_NO.
        if (_socketClosed) throw new TRANSIENT("Connection is closed.", 1447166752, CompletionStatus.COMPLETED_NO);

        long st = 0;
        long et = 0;
        long sd = 0;

        try {
            // Example: a timeout of 30,000,000 units of 100 ns becomes 3000 ms, which is also the
            // deadline; zero or less leaves no deadline.
            if (timeout > 0) {
                // Convert to milliseconds
                timeout = timeout / 10000;
                sd = timeout;
                st = System.currentTimeMillis();
            }

            // Lock for single write session
            synchronized (_writeMon) {
                // A loop rather than a single wait, because waking up does not mean the flag is
                // clear; each pass shrinks the wait to what is left of the deadline.
                while (_isWriting) {
                    try {
                        if (_observer != null
                            && _observer._logger != null
                            && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                            _observer._logger.debug("SSLNio.write. Waiting with timeout " + timeout);
                        }
                        if (timeout > 0) {
                            _writeMon.wait(timeout);
                        } else {
                            // With no deadline, a waiter sleeps until a finishing writer notifies
                            // it.
                            _writeMon.wait();
                        }

                        if (_observer != null
                            && _observer._logger != null
                            && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                            _observer._logger.debug("SSLNio.write. Wakes up");
                        }

                    } catch (InterruptedException ex) {
                        // An interrupt is only logged; the loop rechecks the flag and the deadline
                        // and keeps waiting.
                        if (_observer != null
                            && _observer._logger != null
                            && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                            _observer._logger.debug("SSLNio.write. Wakes up by interrupt");
                        }
                    }

                    if (sd > 0) {
                        et = System.currentTimeMillis();
                        long elapsed = et - st;
                        if (elapsed >= sd) {
                            if (_observer != null
                                && _observer._logger != null
                                && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                                _observer._logger.debug("SSLNio.write. Timeout expires while waiting with elasped0=" + elapsed);
                            }

                            // Thrown before _isWriting is set, so the finally that clears the flag
                            // is not reached and the current writer keeps it; the caller normally
                            // sees TIMEOUT.
                            throw new SocketTimeoutException();
                        }
                        timeout = sd - elapsed;
                        if (_observer != null
                            && _observer._logger != null
                            && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                            _observer._logger.debug("SSLNio.write. Remaining timeout=" + timeout);
                        }
                    }
                }

                // Claimed under the monitor, so at most one thread passes here until the finally
                // below releases it.
                _isWriting = true;
            }

            _connectionState = CONNECTION_STARTED;
            _actualSendTime = 0;

            // Wrapping shares cnet without copying, so its bytes must stay unchanged until write
            // returns.
            _appSendBuffer = ByteBuffer.wrap(cnet, offset, length);

            if (_observer != null
                && _observer._logger != null
                && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                _observer._logger.debug("SSLNio.write. Writing " + length + " bytes at offset " + offset + " to " + _socket
                                        + " timeout " + timeout + " msecs... ");
            }


            int writtenBytes = 0;
            int totalBytesConsumed = 0;
            // -1 makes the loop run at least once and forces the first wrap; afterwards it counts
            // the encrypted bytes from the latest wrap not yet written.
            int totalBytesProduced = -1;
            SSLEngineResult result;

            try {

                while (_appSendBuffer.hasRemaining() || (totalBytesProduced != 0)) {
                    boolean doFlip = false;

                    if (_appSendBuffer.hasRemaining()){
                        // A new record is wrapped only after the previous one has fully left the
                        // buffer, so records go out whole and in order.
                        if (totalBytesProduced <= 0) {
                            // Clearing is allowed here because every produced byte has been
                            // written.
                            _netSendBuffer.clear();

                            result = _engine.wrap(_appSendBuffer, _netSendBuffer);

                            if (_observer != null
                                && _observer._logger != null
                                && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                                _observer._logger.debug("SSLNio.write. SSLEngine.wrap() result:" + result);
                            }
                            totalBytesConsumed += result.bytesConsumed();
                            totalBytesProduced = result.bytesProduced();

                            switch (result.getStatus()) {
                                case BUFFER_UNDERFLOW:
                                    throw new BufferUnderflowException();
                                case BUFFER_OVERFLOW:
                                    throw new BufferOverflowException();
                                case CLOSED:
                                    // A closed engine means nothing more can be sent; the
                                    // SSLException handler closes the connection.
                                    throw new SSLException("SSLEngine is CLOSED");
                            }

                            // Check Handshake process
                            while (processHandshake()) {}
                            doFlip = true;

                        }}

                    // The flip happens only right after a wrap. On later passes the buffer is
                    // already in read mode from the previous flip, or compacted and flipped.
                    if (doFlip) _netSendBuffer.flip();
                    // Non-blocking write; it may take part of the record, or nothing.
                    writtenBytes = _sc.write(_netSendBuffer);

                    if (_observer != null
                         && _observer._logger != null
                         && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                        _observer._logger.debug("SSLNio.write. Write " + writtenBytes + " bytes to Channel");
                    }

                    // Example: a 1000-byte record with 600 bytes accepted leaves 400; the next
                    // pass writes those before any new wrap.
                    totalBytesProduced -= writtenBytes;


                    if (writtenBytes > 0) {
                        // Compact moves the unsent bytes to the front and the flip puts the
                        // buffer back in read mode for the next pass's write.
                        _netSendBuffer.compact();
                        _netSendBuffer.flip();
                        // Progress skips both the wait and the deadline check, so the deadline is
                        // checked only after a pass that wrote nothing.
                        continue;
                    } else {
                        // Nothing written, wait until the channel is writable
                        Selector s = null;
                        SelectionKey k;

                        try {
                            // Waits up to the remaining timeout for a pooled selector; without
                            // one, the pass goes straight to the deadline check and retries the
                            // write.
                            s = _selectorPool.getSelector(timeout);
                            if (s != null) {
                                k = _sc.register(s, SelectionKey.OP_WRITE);
                                int o = k.interestOps();
                                k.interestOps(o | SelectionKey.OP_WRITE);

                                if (_observer != null
                                    && _observer._logger != null
                                    && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                                    _observer._logger.debug("SSLNio.write. Before select with timeout=" + timeout);
                                }

                                // Blocks until the channel can take more or the time runs out; a
                                // zero timeout blocks with no limit.
                                int numKeysUpdated = s.select(timeout);

                                if (_observer != null
                                    && _observer._logger != null
                                    && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                                    _observer._logger.debug("SSLNio.write. After select with numKeysUpdated=" + numKeysUpdated);
                                }

                                o = k.interestOps();
                                k.interestOps(o & ~SelectionKey.OP_WRITE);

                                s.selectedKeys().clear();
                            } else {
                                if (_observer != null
                                    && _observer._logger != null
                                    && _observer._logger.isLoggingAllowed(VBLogLevel.WARN)) {
                                    _observer._logger.warning(null, "SSLNio.write. Fail to obtain Selector with timeout " + timeout + " msec");
                                }
                            }
                        } finally {
                            if (s != null) {
                                _selectorPool.returnSelector(s);
                            }

                        }

                    }

                    // Timeout
                    if (sd > 0) {
                        et = System.currentTimeMillis();
                        long elapsed = et - st;
                        if (elapsed >= sd) {
                            if (_observer != null
                                && _observer._logger != null
                                && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                                _observer._logger.debug("SSLNio.write. Timeout expires while selecting with elasped=" + elapsed);
                            }
                            throw new SocketTimeoutException();
                        }
                        // The next wait uses only what is left of the deadline.
                        timeout = sd - elapsed;
                    }
                }

                if (_observer != null
                    && _observer._logger != null
                    && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                    _observer._logger.debug("SSLNio.write. Completed writing " + totalBytesConsumed + " bytes.");
                }

                // Counts plaintext bytes the engine took from the caller, not encrypted bytes
                // sent.
                _writeBytes += totalBytesConsumed;

            } finally {
                synchronized (_writeMon) {
                    // Runs on success and on failure, so a failed write still lets the next
                    // waiting writer in; notify wakes just one, since only one can proceed.
                    _isWriting = false;
                    if (_observer != null
                        && _observer._logger != null
                        && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                        _observer._logger.debug("SSLNio.write. Wakes up another thread");
                    }
                    _writeMon.notify();
                }
            }
        } catch (SSLException se)   {
            // State and close happen before interpretSSLException chooses what to throw.
            _connectionState = CONNECTION_FAILED;
            close();
            interpretSSLException(se);

        } catch (IOException e) {
            if (_observer != null
                && _observer._logger != null
                && _observer._logger.isLoggingAllowed(VBLogLevel.ERR)) {
                _observer._logger.err(null, "SSLNio.write. Write Fail, caught IOException " + e.toString(), null, e);
            }

            // An I/O failure on the client before the handshake completes is reported as
            // NO_PERMISSION, without closing the connection.
            if ((!_handshakeCompleted) && _protocolSide == CLIENT_ROLE) {
                throw new NO_PERMISSION("Possible Handshake failure" + e.toString(), 1447174695, CompletionStatus.COMPLETED_NO);
            }

            _actualSendTime = 0;

            // Deadline expiry keeps the connection open and reports TIMEOUT with COMPLETED_NO;
            // every other I/O failure closes it and reports TRANSIENT.
            if ((e instanceof SocketTimeoutException) &&
                (sd > 0)) {
                if (_observer != null
                    && _observer._logger != null
                    && _observer._logger.isLoggingAllowed(VBLogLevel.ERR)) {
                    _observer._logger.err(null, "SSLNio.write. Throwing TIMEOUT");
                }
                throw new TIMEOUT(e.toString(), OMGVMCID.value, CompletionStatus.COMPLETED_NO);
            }

            close();
            if (_observer != null
                && _observer._logger != null
                && _observer._logger.isLoggingAllowed(VBLogLevel.ERR)) {
                _observer._logger.err(null, "SSLNio.write. Throwing TRANSIENT");
            }
            throw new TRANSIENT(e.toString());

        } catch (Throwable t) {
            if (_observer != null
                && _observer._logger != null
                && _observer._logger.isLoggingAllowed(VBLogLevel.ERR)) {
                _observer._logger.err(null, "SSLNio.write. Write Failed, caught exception " + t.toString() + ", throwing TRANSIENT", null, t);
            }
            // Runtime failures become TRANSIENT without closing the connection.
            throw new TRANSIENT(t.toString());
        }
    }

    /**
     * Nothing to do: write returns normally only after every encrypted byte has been handed to the
     * channel.
     */
    @Override
    public void flush() {

    }

    /**
     * Flushes pending encrypted bytes, then runs the engine's closing exchange: closing outbound
     * makes the handshake loop wrap and send close_notify, while if outbound is already done the
     * inbound side is closed and one step is run. Whatever happens, the channel is closed and the
     * state reset, so later read or write calls fail at once.
     */
    @Override
    public void close(){
        try {
            // Send the remaining bytes
            flushChannel();

            if (!_engine.isOutboundDone()) {
                _engine.closeOutbound();
                while (processHandshake()) {}
            } else if (!_engine.isInboundDone()) {
                _engine.closeInbound();
                processHandshake();
            }

        } catch (IOException e) {
            // An IOException, including an SSLException from the engine, becomes COMM_FAILURE only
            // after the finally has closed the channel; other exceptions are ignored.
            throw new COMM_FAILURE(e.toString());
        } catch (Exception e) {

        } finally {
            try {
                // Errors closing the channel are ignored, so the flags below are reset in every
                // case.
                _sc.close();
            } catch (Exception e) {
            }
            _connectionState = NO_CONNECTION;
            _handshakeCompleted = false;
            _socketClosed = true;
        }
     }

    public void setProtocolAdapter(ProtocolAdapter pa) {
        _pa = (ServerProtocolAdapter) pa;
    }

    public void setSocketSCM(SocketSCMnio scm) {
        _socketSCM = scm;
    }

    /**
     * Hands the channel back for selection: it finds the channel's key on the selector set by
     * setSCMSelector and, if the key is still valid, lowers the busy count and queues the key with
     * the SCM. A channel never registered with that selector gives a null key and a
     * NullPointerException.
     */
    public void reregisterForRead() {
        SelectionKey k = _sc.keyFor(_scmSelector);
        if (k.isValid()) {
            decrementBusyCount();
            _socketSCM.addForSelection(k);
        }
    }


    // Only for server side Socket
    public void setSCMSelector(Selector selector) {
        _scmSelector = selector;
    }

    /**
     * Synchronized on this connection, so concurrent increments and decrements are not lost.
     */
    public synchronized void incrementBusyCount() {
        _busyCount++;
    }

    public synchronized void decrementBusyCount() {
        _busyCount--;
    }

    public synchronized int getBusyCount() {
        return _busyCount;
    }

    @Override
    public void setTcpNoDelay(boolean b) {
        // Stored first, so initSSLSocket applies the same value to a later socket; with a null
        // socket the value is only stored.
        _noDelay = b;
        if (_socket != null)
            try {
                _socket.setTcpNoDelay(_noDelay);
            } catch (SocketException se) {
                throw new COMM_FAILURE(se.toString());
            }
    }

    @Override
    protected void initSSLSocket() throws SocketException, IOException {

        // Plain socket setup only: encryption is done by _engine, so the streams taken here are
        // the raw socket's.
        _socket.setTcpNoDelay(_noDelay);
        _input = _socket.getInputStream();
        _output = _socket.getOutputStream();
    }

    @Override
    public Socket getSocket() {
        return _socket;
    }

    @Override
    public String getLocalHostName() {
        // Returns the numeric IP text, with no name lookup.
        return _socket.getLocalAddress().getHostAddress();
    }

    @Override
    public int getLocalPortNumber() {
        return _socket.getLocalPort();
    }

    @Override
    public String getHostName() {
        // Remote peer's numeric IP text, despite the method name; no name lookup is done.
        return _socket.getInetAddress().getHostAddress();
    }

    @Override
    public int getPortNumber() {
        return _socket.getPort();
    }

}
