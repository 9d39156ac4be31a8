/*
 * Adapts the Apache HTTP client's SSLSocketFactory so that its sockets come from a platform
 * javax.net.ssl factory whose only trust manager is ArrisTrustManager. The constructor picks that
 * platform factory by SDK level, and the createSocket overrides delegate to it, while
 * connectSocket is unsupported. getDefault wraps construction and returns null instead of
 * throwing, so callers must check the result.
 */
package com.brivivik.whs.util.network;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

public class ArrisSSLSocketFactory extends SSLSocketFactory {
	private static final String TAG = ArrisSSLSocketFactory.class.getSimpleName();

    /**
     * Underlying SSL socket factory
     */
    private final javax.net.ssl.SSLSocketFactory mSocketFactory;
    
    public static SSLSocketFactory getDefault(int handshakeTimeMillis) {
    	SSLSocketFactory result = null;
    	try {
    		result = new ArrisSSLSocketFactory(handshakeTimeMillis);
    	} catch (Exception e) {
    		// Any constructor failure is logged here and turned into a null result.
    		Log.e(TAG, "failed to create Arris SSL Socket Factory", e);
    	} 
    	return result;
    }

    /**
     * Constructs a new {@link ArrisSSLSocketFactory}
     * 
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.KeyStoreException
     * @throws java.security.KeyManagementException
     * @throws java.security.UnrecoverableKeyException
     */
    public ArrisSSLSocketFactory(int handshakeTimeout)
      throws NoSuchAlgorithmException, KeyManagementException,
             KeyStoreException, UnrecoverableKeyException {
      // The superclass is built with a null trust store; the overridden createSocket methods
      // bypass it and use mSocketFactory instead.
      super((KeyStore) null);
      TrustManager[] managers = { new ArrisTrustManager() };
   	
      if (Build.VERSION.SDK_INT > 14) {
    	  // when SDK > 14, use SSLCertificateSocketFactory, which supports making SSL connections with a custom timeout
    	  SSLCertificateSocketFactory tmpFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(handshakeTimeout);
    	  // Replaces the default certificate checks of this factory with ArrisTrustManager, so
    	  // every handshake runs its RSA, CA and key-pin checks.
    	  tmpFactory.setTrustManagers(managers);
    	  mSocketFactory = tmpFactory;
      } else {
	      // otherwise, use SSLSocketFactory from SSLContext
	      SSLContext sslContext = SSLContext.getInstance(TLS);
	      sslContext.init(null, managers, null);
	      mSocketFactory = sslContext.getSocketFactory();
      }
    }
    
    @Override
    public Socket connectSocket(Socket sock, String host, int port,
 		   InetAddress localAddress, int localPort, HttpParams params)
 		   throws IOException {
    	// Callers must get sockets through createSocket, since this entry point always throws.
    	throw new UnsupportedOperationException();
    }

 	@Override
 	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
 		   throws IOException, UnknownHostException {
 	  // Layers TLS over an existing connected socket; autoClose decides whether closing the TLS
 	  // socket also closes the wrapped one.
 	  return mSocketFactory.createSocket(socket, host, port, autoClose);
 	}
    
    @Override
    public Socket createSocket() throws IOException {
      return mSocketFactory.createSocket();
    }
}
