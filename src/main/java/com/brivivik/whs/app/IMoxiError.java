package com.brivivik.whs.app;

import android.content.Context;

import java.util.List;

/**
 * Error with a code, a description (a string or a string resource id) and format parameters.
 */
public interface IMoxiError {
    void setErrorDescription(int errorDescriptionResId);
    void setErrorDescription(String errorDescription);

    void setErrorCode(int errorCode);
    int getErrorCode();

    void addErrorParam(String param);
    void addErrorParamResId(int paramResId);
    List<Object> getErrorParams();

    /**
     * @return the value of the first Map.Entry parameter with this key, or null
     */
    String getErrorParam(String key);

    /**
     * @return the description formatted with the parameters, or null when there is none
     */
    String getErrorString();
    String getErrorString(Context context);
}
