/*
 * Wraps the platform's default X509 trust manager and forwards every check to it unchanged.
 * cert.SendCertToServer installs it in its TLS context and turns on HTTPS endpoint identification,
 * so the socket overloads are the ones that also compare the certificate with the host name.
 */
package com.api.talririo;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Checks the gateway's certificate chain against the platform's trust store (the one that
 * javax.net.ssl.trustStore names, where set). The socket and engine checks also match the host
 * name when the connection asks for endpoint identification.
 */
public class ServerTrustManager extends X509ExtendedTrustManager {
	private final X509ExtendedTrustManager trust;

	public ServerTrustManager() throws GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the default system trust store.
		tmf.init((KeyStore) null);
		X509ExtendedTrustManager found = null;
		// The first extended X509 manager is taken; without one the constructor throws, so no
		// instance exists with a null delegate.
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509ExtendedTrustManager) {
				found = (X509ExtendedTrustManager) tm;
				break;
			}
		}
		if (found == null)
			throw new GeneralSecurityException("no X509 trust manager");
		trust = found;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		trust.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		trust.checkServerTrusted(chain, authType);
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
			throws CertificateException {
		trust.checkClientTrusted(chain, authType, socket);
	}

	/**
	 * The TLS socket calls this overload during its handshake; a chain or host name that fails
	 * throws CertificateException, and the handshake is aborted.
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
			throws CertificateException {
		trust.checkServerTrusted(chain, authType, socket);
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
			throws CertificateException {
		trust.checkClientTrusted(chain, authType, engine);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
			throws CertificateException {
		trust.checkServerTrusted(chain, authType, engine);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return trust.getAcceptedIssuers();
	}
}
