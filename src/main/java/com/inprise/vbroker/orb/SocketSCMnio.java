package com.inprise.vbroker.orb;

import java.nio.channels.SelectionKey;

/**
 * The server connection manager's side of a connection handed back after a request: its key is
 * selected for reads again.
 */
public class SocketSCMnio {

    public void addForSelection(SelectionKey key) {
        // Interest bits already set are kept; only OP_READ is added.
        key.interestOps(key.interestOps() | SelectionKey.OP_READ);
        // wakeup makes a thread already blocked in select see the new interest set.
        key.selector().wakeup();
    }
}
