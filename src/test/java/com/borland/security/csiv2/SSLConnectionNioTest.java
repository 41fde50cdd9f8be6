/*
 * Tests SSLConnectionNio end to end over a loopback TCP socket. Each test binds a fresh ephemeral
 * server channel, connects a JSSE client built from the same PKCS12 store, and accepts the channel
 * the way the server connection manager does. The tests then check the handshake, reads that span
 * or split TLS records, large and blocked writes, peeking for the next message, close, handing the
 * connection back to the manager, timeouts and failures. The fields shared between the helpers and
 * each test are reset and closed around every test.
 */
package com.borland.security.csiv2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inprise.vbroker.orb.ORB;
import com.inprise.vbroker.orb.SelectorPool;
import com.inprise.vbroker.orb.SocketSCMnio;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TIMEOUT;
import org.omg.CORBA.TRANSIENT;

class SSLConnectionNioTest {

    /**
     * One store serves as key store and trust store for both the server and the client, so each
     * side trusts the other's certificate.
     */
    private static final String STORE = SSLConnectionNioTest.class.getResource("/peer.p12").getPath();

    private static final String[] SUITES = {"TLS_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"};

    // timeouts are given in units of 100 nanoseconds
    private static final long MS = 10_000;

    private ServerSocketChannel _server;

    private SSLSocket _client;

    private SSLConnectionNio _conn;

    @BeforeEach
    void listen() throws Exception {
        _server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
    }

    @AfterEach
    void closeAll() throws Exception {
        // Some tests never create a TLS client, so the client may still be null here.
        if (_client != null) _client.close();
        _server.close();
    }

    /** Accepts the next connection as the server connection manager does. */
    private SSLConnectionNio accept(String protocols, long handshakeTimeout) throws Exception {
        // The settings go into the ORB's own properties, which PropertyManager consults before the
        // system properties.
        Properties props = new Properties();
        props.setProperty("javax.net.ssl.keyStore", STORE);
        props.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        props.setProperty("javax.net.ssl.trustStore", STORE);
        props.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // A null protocol list leaves the setting unset, so the engine keeps its default
        // protocols.
        if (protocols != null) props.setProperty("vbroker.security.server.socket.enabledProtocols", protocols);
        ORB orb = (ORB) org.omg.CORBA.ORB.init(new String[0], props);
        // Blocks until a client connects, so every test connects its client before calling accept.
        SocketChannel sc = _server.accept();
        sc.configureBlocking(false);
        _conn = new SSLConnectionNio(orb, sc.socket(), (short) 1, (short) 2, handshakeTimeout, true, SUITES,
                                     new SelectorPool(2));
        return _conn;
    }

    private SSLSocket client(boolean withKey) throws Exception {
        // The client loads the server's own store, so with a key it presents the same certificate
        // the server uses.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(STORE)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        // Without a key the client has no certificate to offer during the handshake.
        context.init(withKey ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
        // The socket connects over TCP here, but a JSSE socket starts its handshake only at the
        // first read, write or startHandshake.
        _client = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", _server.socket().getLocalPort());
        return _client;
    }

    private CompletableFuture<Void> send(String text) {
        // The write runs in the background because its handshake can finish only while the server
        // side is reading at the same time.
        return CompletableFuture.runAsync(() -> {
            try {
                _client.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
                _client.getOutputStream().flush();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private String read(int length, long timeout) {
        // The buffer has a spare byte on each side and the read starts at offset 1; for length 5
        // the text comes from bytes 1 to 5 of 7, so a read that ignored the offset would give the
        // wrong string.
        byte[] buf = new byte[length + 2];
        _conn.read(true, false, buf, 1, length, timeout);
        return new String(buf, 1, length, StandardCharsets.US_ASCII);
    }

    /** A connection whose handshake has completed with the first request read. */
    private SSLConnectionNio established() throws Exception {
        client(true);
        CompletableFuture<Void> sent = send("hi");
        accept(null, 2000);
        // 2000 * MS is 20,000,000 units of 100 ns, which is 2 s.
        assertEquals("hi", read(2, 2000 * MS));
        sent.get(5, TimeUnit.SECONDS);
        return _conn;
    }

    @ParameterizedTest
    @CsvSource({",TLSv1.3", "TLSv1.2,TLSv1.2"})
    void handshakeAndReadKeepTheRestBetweenReads(String enabled, String expected) throws Exception {
        client(true);
        CompletableFuture<Void> sent = send("hello world!");
        accept(enabled, 2000);
        // The 12 bytes arrive together, and the second read of 7 is expected to be served from
        // what the first read of 5 left over.
        assertEquals("hello", read(5, 2000 * MS));
        assertEquals(" world!", read(7, 2000 * MS));
        sent.get(5, TimeUnit.SECONDS);
        assertEquals(expected, _client.getSession().getProtocol());
        assertEquals(1, _conn._peerCertChain.length);
        // The chain the server keeps must hold just the client's single certificate.
        assertEquals(_client.getSession().getLocalCertificates()[0], _conn._peerCertChain[0]);
    }

    @Test
    void longerReadJoinsTheLeftoverAndLaterBytes() throws Exception {
        established();
        send("hello world!").get(5, TimeUnit.SECONDS);
        assertEquals("hello", read(5, 2000 * MS));
        CompletableFuture.runAsync(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            send("abc");
        });
        // Seven bytes are left over and "abc" arrives about 200 ms later, so the read must keep
        // waiting until all 10 bytes are in.
        assertEquals(" world!abc", read(10, 2000 * MS));
    }

    @Test
    void readLongerThanOneRecordInOneCall() throws Exception {
        established();
        // 100,000 bytes is more than a single TLS record can carry (16 KiB of plaintext), so one
        // read has to unwrap several records.
        String body = "0123456789".repeat(10_000);
        send(body);
        assertEquals(body, read(body.length(), 2000 * MS));
    }

    @Test
    void writeReachesTheClient() throws Exception {
        established();
        byte[] reply = "pong".getBytes(StandardCharsets.US_ASCII);
        _conn.write(true, false, reply, 0, reply.length, 2000 * MS);
        assertArrayEquals(reply, _client.getInputStream().readNBytes(reply.length));
    }

    @Test
    void partlyWrittenRecordsArriveWhole() throws Exception {
        established();
        // 8 MiB fills the socket buffers before the client starts reading 200 ms later, so the
        // write has to resume partly sent records; the pattern repeats every 251 bytes, so shifted
        // or repeated chunks would not match.
        byte[] big = new byte[8 * 1024 * 1024];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i % 251);
        CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
            try {
                Thread.sleep(200);
                return _client.getInputStream().readNBytes(big.length);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        _conn.write(true, false, big, 0, big.length, 5000 * MS);
        assertArrayEquals(big, received.get(5, TimeUnit.SECONDS));
    }

    @Test
    void nextMessageAvailableConsumesNothing() throws Exception {
        established();
        // With nothing sent, no message is reported within the 100 timeout.
        assertFalse(_conn.nextMessageAvailable(100));
        send("x").get(5, TimeUnit.SECONDS);
        assertTrue(_conn.nextMessageAvailable(2000));
        // Asking twice and then reading "x" shows the check consumes no data.
        assertTrue(_conn.nextMessageAvailable(2000));
        assertEquals("x", read(1, 2000 * MS));
        send("ab").get(5, TimeUnit.SECONDS);
        assertEquals("a", read(1, 2000 * MS));
        // After "a" is read, "b" is already buffered, so even a zero timeout reports it.
        assertTrue(_conn.nextMessageAvailable(0));
        assertEquals("b", read(1, 2000 * MS));
    }

    @Test
    void closeEndsTheConnection() throws Exception {
        established();
        _conn.close();
        // The client must see end of stream, a later read must fail with COMM_FAILURE, and a later
        // write with TRANSIENT.
        assertEquals(-1, _client.getInputStream().read());
        assertThrows(COMM_FAILURE.class, () -> read(1, 100 * MS));
        assertThrows(TRANSIENT.class, () -> _conn.write(true, false, new byte[1], 0, 1, 100 * MS));
    }

    @Test
    void handBackToTheConnectionManager() throws Exception {
        established();
        Selector scmSelector = Selector.open();
        // The test reaches the package-visible channel to register it with a selector of its own
        // that stands in for the manager's.
        SelectionKey key = _conn._sc.register(scmSelector, SelectionKey.OP_READ);
        _conn.setSCMSelector(scmSelector);
        _conn.setSocketSCM(new SocketSCMnio());
        _conn.incrementBusyCount();
        // Clearing the interest set and raising the busy count to 1 mimics a connection taken out
        // of selection while a request runs.
        key.interestOps(0);

        // Handing back must drop the busy count to 0 and restore OP_READ, so the manager's
        // selector wakes when "y" arrives.
        _conn.reregisterForRead();
        assertEquals(0, _conn.getBusyCount());
        assertEquals(SelectionKey.OP_READ, key.interestOps());
        send("y").get(5, TimeUnit.SECONDS);
        assertEquals(1, scmSelector.select(2000));
        scmSelector.close();
    }

    @Test
    void readTimeoutLeavesTheConnectionWorking() throws Exception {
        established();
        // With nothing sent, 200 * MS (0.2 s) must end in TIMEOUT, and the connection must still
        // read data sent afterwards.
        assertThrows(TIMEOUT.class, () -> read(1, 200 * MS));
        send("z");
        assertEquals("z", read(1, 2000 * MS));
    }

    @Test
    void silentClientFailsTheHandshakeAfterItsTimeout() throws Exception {
        // A plain TCP socket never starts a TLS handshake, so the server-side handshake must give
        // up after its 300 timeout, report COMM_FAILURE and mark the socket closed.
        try (Socket plain = new Socket("127.0.0.1", _server.socket().getLocalPort())) {
            accept(null, 300);
            assertThrows(COMM_FAILURE.class, () -> read(1, 0));
            assertTrue(_conn._socketClosed);
        }
    }

    @Test
    void peerCloseGivesCommFailure() throws Exception {
        established();
        _client.close();
        assertThrows(COMM_FAILURE.class, () -> read(1, 2000 * MS));
    }

    @Test
    void undrainedWriteTimesOut() throws Exception {
        established();
        // 32 MiB to a client that never reads cannot drain within 500 * MS (0.5 s), so the write
        // must end in TIMEOUT.
        byte[] big = new byte[32 * 1024 * 1024];
        assertThrows(TIMEOUT.class, () -> _conn.write(true, false, big, 0, big.length, 500 * MS));
    }

    @Test
    void invalidProtocolListKeepsTheDefaultsAndWarns() throws Exception {
        List<LogRecord> warnings = new ArrayList<>();
        // Collects the WARNING records published on "com.borland.security", the logger name behind
        // SSLConnection's default observer.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.WARNING) warnings.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("com.borland.security");
        logger.addHandler(handler);
        try (Socket plain = new Socket("127.0.0.1", _server.socket().getLocalPort())) {
            // "TLSv9" is not a valid protocol name, so the engine is expected to keep the defaults
            // of a fresh engine from the same context and log exactly one warning naming it.
            accept("TLSv9", 300);
            assertArrayEquals(_conn._context.getServerSSLContext().createSSLEngine().getEnabledProtocols(),
                              _conn._engine.getEnabledProtocols());
            assertEquals(1, warnings.size());
            assertTrue(warnings.get(0).getMessage().contains("[TLSv9]"));
        } finally {
            // Loggers are shared by the whole VM, so the handler is removed even when an assertion
            // fails.
            logger.removeHandler(handler);
        }
    }

    @Test
    void clientWithoutCertificateIsRefused() throws Exception {
        // The client has trust material but no certificate to present.
        client(false);
        CompletableFuture.runAsync(() -> {
            try {
                // The handshake is driven from the client side, and its failure is expected, so
                // the exception is ignored.
                _client.startHandshake();
            } catch (Exception expected) {
            }
        });
        accept(null, 2000);
        // Any CORBA system exception is accepted, and the server must have closed its socket.
        assertThrows(SystemException.class, () -> read(1, 2000 * MS));
        assertTrue(_conn._socketClosed);
    }
}
