/*
 * Opens a TLS connection that presents a client certificate, sends one request and returns the
 * reply as text. The key store comes from another installed package: InitJSSE and GetKs load its
 * factory class through that package's class loader and call its no-argument methods by
 * reflection. SslTest calls them in that order, then builds key managers from the store with the
 * given pin, trusts the server through ServerTrustManager, connects and handshakes. It writes the
 * request, reads at most 2048 bytes and decodes them as GBK.
 */
package com.api.talririo;

import android.content.Context;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class SdkeyCertInfo {
	public  void InitJSSE(Context context) throws Exception{
		// CONTEXT_INCLUDE_CODE is what lets this context load the other package's classes. An
		// absent package throws out to the caller.
		Context c = context.createPackageContext("com.netca.android.certmgr",  
				Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY); 
		Class clazz =null ;
		Method method = null;
		clazz=c.getClassLoader().loadClass("com.netca.android.mycerts.MyCertStoreFactory");
		method = clazz.getMethod("InitJSSE", new Class[0]);			
		method.invoke(clazz,new Object[0]);
		
	}						
	public  KeyStore GetKs(Context context) throws Exception{
		Context c = context.createPackageContext("com.netca.android.certmgr",  
				Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY); 
		Class clazz = null;
		Method method = null;		
		clazz=c.getClassLoader().loadClass("com.netca.android.mycerts.MyCertStoreFactory");
		method = clazz.getMethod("InstanceMyKeyStore", new Class[0]);			
		KeyStore ks = (KeyStore)method.invoke(clazz,new Object[0]);
		return ks;
	}
	public String SslTest(Context context,String svr, int port ,String pin ,String request ) throws Exception
	{

		InitJSSE(context);
		KeyStore ks = GetKs(context);
	
		String alg = KeyManagerFactory.getDefaultAlgorithm();
		
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(alg);

		// The pin unlocks the private keys in the store. A wrong pin makes init throw.
		kmf.init(ks, pin.toCharArray());
		KeyManager[] km =kmf.getKeyManagers();
		TrustManager[] tms = new TrustManager[1];
		tms[0] = new ServerTrustManager();		
		SSLContext sslContext = SSLContext.getInstance("TLS");

		Provider prv2= sslContext.getProvider();
		System.out.println(prv2);
		// A null random source makes the context use its default one.
		sslContext.init(km, tms, null);	
		SSLSocket cliSslSocket=( SSLSocket)sslContext.getSocketFactory().createSocket();
			
		InetSocketAddress remaddr = new InetSocketAddress(svr, port);
		cliSslSocket.connect(remaddr);
		cliSslSocket.startHandshake();
		OutputStream out = cliSslSocket.getOutputStream();														
		// The request is encoded with the platform default charset.
		out.write(request.getBytes());
		byte buff[] = new byte[2048];
		int len = 2048;								 
		int rcved =0;		
		// read until the peer stops sending or the buffer is full
		for(;;)
		{
			 // Example: reads of 1500 and then 548 bytes fill the buffer, the next read asks for 0
			 // bytes and returns 0, and the loop ends. End of stream returns -1 and ends it too.
			 int	rcv = cliSslSocket.getInputStream().read(buff, rcved,len-rcved);
			 if ( rcv<=0) break;
			 rcved += rcv;			 
		}
		cliSslSocket.close();
		return new String(buff,0,rcved,"GBK");
		
	}



}
