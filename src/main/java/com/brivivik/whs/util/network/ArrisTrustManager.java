/*
 * Validates a server's certificate chain in three stages: it rejects null or empty chains and
 * non-RSA auth types, then requires each default system trust manager to accept the chain, and
 * finally pins the leaf certificate's public key. The leaf key's encoding is turned into a hex
 * string and compared case-insensitively with ARRIS_PUB_KEY, or failing that with a key stored
 * under mso_pubkey_override in MoxiSharedPreferences. Client certificates are not checked and no
 * accepted issuers are reported.
 */
package com.brivivik.whs.util.network;

import android.annotation.SuppressLint;
import android.os.Build;

import com.brivivik.whs.app.MoxiSharedPreferences;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@SuppressLint("TrulyRandom")
public final class ArrisTrustManager implements X509TrustManager {

	/**
	 * Hex string in exactly the form getEncodedPublicKey produces, so the two can be compared as
	 * strings.
	 */
	private static final String ARRIS_PUB_KEY = "30820122300d06092a864886f70d01010105000382010f003082010a02820101009a91e855e6f1"
		  		+ "32102fadb0cd2b6dfd11f642f3f9de7bd1340fb806b66299e5a1d9485e23e4156acf7e4a"
		  		+ "2cc8acf563d64fe5f4be6011300181b1ada7b0ce10b1029b682393ccf65a1ed217a858fb"
		  		+ "5dfab9208857198bca1f7b0042e9123cd8426dac14104dc7eee21657ebe1cc11651977ab"
		  		+ "bd30795d7cabc199cf9bba07ab5be81b2dec023904b1be0677ea7f25d96b6111c5450dce"
		  		+ "203a6c5e817b07173baccd6c1bf62b8d5d5ac646aa178122fa78cd5bd3d40fc5249311"
		  		+ "db842c0d6f6083e0794a7cce068d8d7da0b4adfdea4e722b603740ca06e18041be396b91"
		  		+ "c819ab909a8b38b79f9c77ebba9d4c32ce2489b43e999fa6c22d0d67fa0e7eb2334bc702"
		  		+ "03010001";
	
	
	@Override
	@SuppressLint("DefaultLocale")
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// do nothing
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// first test that the parameters are ok
		if (chain == null) {
			// Bad input raises IllegalArgumentException rather than CertificateException, so code
			// catching only CertificateException will not catch it.
			throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
		}

		if (!(chain.length > 0)) {
			throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
		}

		// on API 19+ only plain RSA is accepted; older versions also accept *_RSA auth types
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			if (!(null != authType && authType.equalsIgnoreCase("RSA"))) {
				throw new CertificateException("checkServerTrusted: AuthType is not RSA authType: " + authType);
			}
		} else {
			// Example: an authType of "ECDHE_RSA" passes here below API 19 but is rejected by the
			// stricter branch above on API 19 and later.
			if (!(null != authType && (authType.equalsIgnoreCase("RSA") || authType.toUpperCase().endsWith("_RSA")))) {
				throw new CertificateException("checkServerTrusted: AuthType is not any RSA authType: " + authType);
			}
		}

		try {
			TrustManagerFactory tmfx = TrustManagerFactory.getInstance("X509");
			// A null KeyStore loads the platform's default trusted CAs, so the chain must pass
			// normal CA validation before the pin is even checked.
			tmfx.init((KeyStore) null);
			
			for (TrustManager trustManager : tmfx.getTrustManagers()) {
				((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
			}
		} catch (CertificateExpiredException e) {
			// Expiry is rethrown with its own type so callers can tell it apart; every other
			// failure is wrapped in a plain CertificateException.
			throw new CertificateExpiredException("Certificate has expired");
		} catch (Exception e) {
			throw new CertificateException(e);
		}

		// extract the public key
		String key = getEncodedPublicKey(chain[0]);

		// check the pinned public key from the cert chain
		boolean trusted = ARRIS_PUB_KEY.equalsIgnoreCase(key);
	
		if (!trusted) {
			// perhaps the MSO publishes their own cert
			if (!msoCertificateMatches(key)) {
				throw new CertificateException("checkServerTrusted: key[0] does not match pinned value");
			}
		}
		
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	private boolean msoCertificateMatches(String key) {
		String trustedMSOKey = MoxiSharedPreferences.getInstance().getString("mso_pubkey_override", null); //pin this certificate
		// A missing preference yields null, which means no override key and so no match.
		return trustedMSOKey != null && trustedMSOKey.equalsIgnoreCase(key);
	}

	private String getEncodedPublicKey(X509Certificate cert) {
		RSAPublicKey key = (RSAPublicKey) cert.getPublicKey();
		// Signum 1 reads the bytes as a positive number; toString(16) drops leading zero digits,
		// so pinned strings must be stored in this same form. Example: encoded bytes 0x30 0x82
		// give "3082".
		return new BigInteger(1, key.getEncoded()).toString(16); // encode the key
	}
}
