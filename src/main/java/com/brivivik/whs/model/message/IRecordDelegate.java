package com.brivivik.whs.model.message;

/**
 * Parses the reply to a DVR schedule request, including any conflicts.
 */
public interface IRecordDelegate {
}
