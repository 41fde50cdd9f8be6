package com.inprise.vbroker.IIOP;

import com.inprise.vbroker.ProtocolEngine.ProtocolAdapter;

/**
 * The server side IIOP protocol machine.
 */
public interface ServerProtocolAdapter extends ProtocolAdapter {
}
