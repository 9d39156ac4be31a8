package com.brivivik.whs.model.message;

/**
 * Parses the account part of a portal message.
 */
public interface IAccountDelegate {
}
