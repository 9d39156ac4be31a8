package com.brivivik.whs.util.network;

/**
 * A request delegate that keeps the response body in memory.
 */
public interface IURLDataDelegate extends IURLRequestDelegate {
    byte[] getBuffer();
}
