/*
 * Error value carrying a numeric code, a description given either as literal text or as a string
 * resource id, and an ordered list of parameters. The two description forms exclude each other:
 * every constructor and setter fills one and clears the other. getErrorString turns the
 * description into text and fills its format placeholders from the parameters, while getErrorParam
 * finds a parameter stored as a Map.Entry by its key.
 */
package com.brivivik.whs.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MoxiError implements IMoxiError {

  /**
   * Codes run consecutively from 7000 to 7017.
   */
  public static final int ERROR_FILE_ACCESS = 7000;
  public static final int ERROR_FILE_DECRYPTION = 7001;
  public static final int ERROR_NO_NETWORK = 7002;
  public static final int ERROR_NO_ENCRYPTION_KEYS = 7003;
  public static final int ERROR_FAILED_DECOMPRESSION = 7004;
  public static final int ERROR_ACCOUNT_PARSING_FAILURE = 7005;
  public static final int ERROR_ACCOUNT_INVALID = 7006;
  public static final int ERROR_REQUEST_TIMEOUT = 7007;
  public static final int ERROR_REQUEST_CANCELLED = 7008;
  public static final int ERROR_BLOB_LOADING_CANCELLED = 7009;
  public static final int ERROR_BLOB_PARSING_FAILURE = 7010;
  public static final int ERROR_DVR_DELETE_INVALID = 7011;
  public static final int ERROR_DVR_DELETE_BEING_WATCHED = 7012;
  public static final int ERROR_DVR_DELETE_NOT_FOUND = 7013;
  public static final int ERROR_NETWORK_LOST = 7014;
  public static final int ERROR_SSL_HANDSHAKE = 7015;
  public static final int ERROR_CERTIFICATE_EXPIRED = 7016;
  public static final int ERROR_ROOTED_DEVICE = 7017;

  public static final String kUserInfoProgram = "user_program_title";

  private String _errorDescription;
  private int _errorDescriptionResId;
  private int _errorCode;
  private List<Object> _params;

  public MoxiError(int errorCode, int errorDescription, Object... params) {
    _errorCode = errorCode;
    _errorDescription = null;
    _errorDescriptionResId = errorDescription;
    // Varargs are copied into a mutable list so addErrorParam and addErrorParamResId can append
    // later; a null array yields an empty list.
    if ( params != null)
      _params = new ArrayList<Object>(Arrays.asList(params));
    else  _params = new ArrayList<Object>();
  }

  public MoxiError(int errorCode, String errorDescription, Object... params) {
    _errorCode = errorCode;
    _errorDescription = errorDescription;
    _errorDescriptionResId = 0;
    if ( params != null)
      _params = new ArrayList<Object>(Arrays.asList(params));
    else  _params = new ArrayList<Object>();
  }

  @Override
  public void setErrorDescription( int errorDescriptionResId) {
    _errorDescription = null;
    _errorDescriptionResId = errorDescriptionResId;
  }

  @Override
  public void setErrorDescription(String errorDescription) {
    _errorDescription = errorDescription;
    _errorDescriptionResId = 0;
  }

  @Override
  public void setErrorCode(int errorCode) {
    _errorCode = errorCode;
  }

  @Override
  public int getErrorCode() {
    return _errorCode;
  }

  @Override
  public void addErrorParam( String param) {
    _params.add(param);
  }

  @Override
  public void addErrorParamResId( int paramResId) {
    // Stored as an Integer, which getErrorString later resolves as a string resource id.
    _params.add(paramResId);
  }

  @Override
  public List<Object> getErrorParams() {
    return _params;
  }

  @Override
  public String getErrorParam( String key) {
    String value = null;
    // The first entry with a matching key wins; non-entry parameters are skipped, and null means
    // no match.
    for( Object param : _params) {
      if ( param instanceof Map.Entry) {
        Map.Entry<?,?> entry = (Map.Entry<?,?>) param;
        String entryKey = (String)entry.getKey();
        if ( entryKey.contentEquals( key)) {
          value = (String)entry.getValue();
          break;
        }
      }
    }
    return value;
  }

  @Override
  public String getErrorString() {
    return getErrorString(BaseApplication.getAppContext());
  }

  @Override
  public String getErrorString(Context context) {
    String resultErrorString = null;

    // Literal text takes precedence over the resource id; with neither, the method returns null
    // and the parameters are not used.
    if ( _errorDescription != null)
      resultErrorString = _errorDescription;
    else if ( _errorDescriptionResId != 0)
      resultErrorString = context.getString(_errorDescriptionResId);

    if ( resultErrorString != null) {
      List<String> paramsString = new ArrayList<String>();
      // Parameters are mapped in order, and any of another type, or an entry whose value is not a
      // String, is dropped, shifting later ones down.
      for( Object param : _params) {
        if ( param instanceof String) {
          paramsString.add((String)param);
        } else if( param instanceof Integer) {
          paramsString.add(context.getString((Integer) param));
        } else if ( param instanceof Map.Entry) {
          Map.Entry<?,?> entry = (Map.Entry<?,?>) param;
          Object entryValue = entry.getValue();
          if ( entryValue instanceof String)
            paramsString.add((String)entryValue);
        }
      }
      // Example: description "%s at %s" with parameters "Show" and an entry whose value is "8pm"
      // gives "Show at 8pm".
      resultErrorString = String.format(resultErrorString, paramsString.toArray());
    }
    return resultErrorString;
  }

}
