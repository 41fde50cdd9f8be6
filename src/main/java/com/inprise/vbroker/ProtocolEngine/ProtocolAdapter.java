package com.inprise.vbroker.ProtocolEngine;

/**
 * The protocol machine that a connection serves.
 */
public interface ProtocolAdapter {
}
