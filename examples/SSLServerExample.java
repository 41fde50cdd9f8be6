/*
 * Runs a TLS exchange and a CSIIOP marshalling round trip against one ORB. A client task started
 * by talk connects to an ephemeral loopback port and sends REQUEST, while the main thread accepts
 * the channel, wraps it in SSLConnectionNio, reads exactly REQUEST.length() bytes and writes
 * REPLY. The client's outcome is joined before the connection closes. The listening address then
 * goes into a TLS_SEC_TRANS, which is written to a CDR stream and to an Any, read back from each,
 * and printed.
 */
import com.borland.security.csiv2.SSLConnectionNio;
import com.inprise.vbroker.orb.ORB;
import com.inprise.vbroker.orb.SelectorPool;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.omg.CORBA.Any;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CSIIOP.Confidentiality;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.Integrity;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.CSIIOP.TransportAddress;

/**
 * Accepts one TLS client on 127.0.0.1 through SSLConnectionNio, answers its request, then
 * describes the listening address as a CSIIOP TLS_SEC_TRANS and marshals it. The key and trust
 * stores come from the javax.net.ssl system properties, for the server and the client alike.
 */
public class SSLServerExample {

    private static final String REQUEST = "hello from the client";

    private static final String REPLY = "hello from the server";

    public static void main(String[] args) throws Exception {
        // With null properties the ORB's PropertyManager falls back to the system properties, so
        // the server's key and trust stores come from the same javax.net.ssl settings the client
        // reads.
        ORB orb = (ORB) org.omg.CORBA.ORB.init(args, null);
        // Port 0 lets the system pick a free port; getLocalAddress then gives the actual one that
        // talk and the TransportAddress use.
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
            InetSocketAddress address = (InetSocketAddress) server.getLocalAddress();
            // The client must start before accept, which blocks until a connection arrives; it
            // runs on the common pool and handshakes on its first write.
            CompletableFuture<String> client = CompletableFuture.supplyAsync(() -> talk(address.getPort()));

            SocketChannel channel = server.accept();
            // The channel is made non-blocking before it is wrapped, in the same way the tests
            // hand a channel to SSLConnectionNio.
            channel.configureBlocking(false);
            SSLConnectionNio conn = new SSLConnectionNio(orb, channel.socket(), (short) 1, (short) 2, 5000, true,
                new String[] {"TLS_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"}, new SelectorPool(2));
            // 5000 ms times 10,000 units per millisecond is 50,000,000 units.
            long timeout = 5000 * 10_000L; // 5 s in units of 100 ns
            // Both strings are US-ASCII, so the character count is the byte count: 21 bytes for
            // the request.
            byte[] request = new byte[REQUEST.length()];
            conn.read(true, false, request, 0, request.length, timeout);
            System.out.println("server received: " + new String(request, StandardCharsets.US_ASCII));
            byte[] reply = REPLY.getBytes(StandardCharsets.US_ASCII);
            conn.write(true, false, reply, 0, reply.length, timeout);
            // Blocks until talk has read the whole reply; an exception in talk surfaces here as an
            // ExecutionException.
            System.out.println("client received: " + client.get());
            conn.close();

            // Target supports and target requires get the same three flag bits; the casts narrow
            // to the short fields of the IDL struct, and a port above 32767 is stored as a
            // negative short.
            TLS_SEC_TRANS tls = new TLS_SEC_TRANS(
                (short) (Integrity.value | Confidentiality.value | EstablishTrustInClient.value),
                (short) (Integrity.value | Confidentiality.value | EstablishTrustInClient.value),
                new TransportAddress[] {new TransportAddress(address.getHostString(), (short) address.getPort())});
            OutputStream out = orb.create_output_stream();
            // The same struct is decoded twice, once from this stream's input side and once from
            // an Any, so the two printed lines should match.
            TLS_SEC_TRANSHelper.write(out, tls);
            print("decoded from stream", TLS_SEC_TRANSHelper.read(out.create_input_stream()));
            // The ORB's create_any returns this product's Any, which keeps each inserted value in
            // marshalled form.
            Any any = orb.create_any();
            TLS_SEC_TRANSHelper.insert(any, tls);
            print("decoded from Any", TLS_SEC_TRANSHelper.extract(any));
        }
    }

    private static String talk(int port) {
        // The default factory takes its key and trust material from the javax.net.ssl system
        // properties.
        try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("127.0.0.1", port)) {
            socket.getOutputStream().write(REQUEST.getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            // readNBytes stops early only at end of stream, so a short string means the server
            // closed before replying in full.
            return new String(in.readNBytes(REPLY.length()), StandardCharsets.US_ASCII);
        } catch (Exception e) {
            // The checked exception is wrapped so the lambda given to supplyAsync compiles; the
            // caller sees it through client.get().
            throw new RuntimeException(e);
        }
    }

    private static void print(String how, TLS_SEC_TRANS tls) {
        // Only the first transport address is printed, and it must exist.
        TransportAddress a = tls.addresses[0];
        // Masking with 0xFFFF prints the short flag sets and the port as unsigned values, so a
        // port stored as a negative short still prints as 1 to 65535.
        System.out.println(how + ": TLS_SEC_TRANS supports=0x" + Integer.toHexString(tls.target_supports & 0xFFFF)
                           + " requires=0x" + Integer.toHexString(tls.target_requires & 0xFFFF)
                           + " address=" + a.host_name + ":" + (a.port & 0xFFFF));
    }
}
