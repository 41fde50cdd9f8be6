package com.inprise.vbroker.ProtocolEngine;

import com.inprise.vbroker.orb.SocketSCMnio;

import java.nio.channels.Selector;

/**
 * A connection over a non-blocking channel, as the server connection manager drives it.
 */
public interface NIOConnection {

    /**
     * This only checks whether data is waiting and consumes nothing; SSLConnectionNioTest calls it
     * twice in a row and gets true both times.
     */
    boolean nextMessageAvailable(int timeout);

    void setProtocolAdapter(ProtocolAdapter pa);

    void setSocketSCM(SocketSCMnio scm);

    void setSCMSelector(Selector selector);

    /**
     * This hands the connection back so the manager selects it for reads again.
     */
    void reregisterForRead();

    void incrementBusyCount();

    void decrementBusyCount();

    int getBusyCount();
}
