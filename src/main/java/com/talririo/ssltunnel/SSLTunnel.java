package com.talririo.ssltunnel;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Layers TLS over a connected socket to the gateway. The gateway's certificate is checked
 * against the platform's trust store (javax.net.ssl.trustStore where set) and must name host.
 */
public class SSLTunnel {

	public SSLTunnel() {
	}

	/** Returns the TLS socket after its handshake; autoClose closes sock with it. */
	public Socket createSocket(Socket sock, String host, int port, boolean autoClose)
			throws IOException {
		SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
				.createSocket(sock, host, port, autoClose);
		SSLParameters p = ssl.getSSLParameters();
		p.setEndpointIdentificationAlgorithm("HTTPS");
		ssl.setSSLParameters(p);
		try {
			ssl.startHandshake();
		} catch (IOException e) {
			ssl.close();
			throw e;
		}
		return ssl;
	}
}
