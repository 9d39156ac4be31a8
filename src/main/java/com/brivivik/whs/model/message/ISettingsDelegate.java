package com.brivivik.whs.model.message;

/**
 * Parses settings from a portal message into an account.
 */
public interface ISettingsDelegate {
}
