package com.brivivik.whs.model.account;

/**
 * A named portal environment with the URLs used to reach its services.
 */
public interface IPortalEnvironment {
    String getName();
    String getMessagesURL();
    String getWebLoginURL();
    String getAppValidURL();
    String getProviderURL();
}
