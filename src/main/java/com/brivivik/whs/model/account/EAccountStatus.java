package com.brivivik.whs.model.account;

/**
 * State of an account as reported by MoxiAccount.getStatus().
 */
public enum EAccountStatus {
    ACCOUNT_STATUS_UNKNOWN,
    ACCOUNT_STATUS_AUTHENTICATING,
    ACCOUNT_STATUS_ACTIVE,
    ACCOUNT_STATUS_FAILED,
    ACCOUNT_STATUS_REMOVED
}
