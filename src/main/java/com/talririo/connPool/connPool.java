/*
 * Keeps a small stock of pre-opened native SSL connections. initPool starts a background thread
 * that opens one more connection through rdpjni once per second while fewer than two are held.
 * getConnect hands the connections out oldest first. stopPool ends the loop, and the thread then
 * frees every handle it still holds. The list is guarded by this object's monitor.
 */
package com.talririo.connPool;

import com.api.talririo.Constants;

import java.util.ArrayList;

import rdp.android.androidRdp.rdpjni;

public class connPool {
	protected static final String TAG = "connPool";
	Thread t = null;
	volatile boolean stop = false;
	
	ArrayList<Integer> pool = new ArrayList<Integer>();
	/**
	 * Returns 0 when the list is empty, so callers must read 0 as "no connection ready".
	 */
	public synchronized int getConnect(){
		int ret = 0;
			try{
				if (pool.size() == 0) {
					ret = 0;
				}
				else{
					ret = pool.remove(0);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		return ret;
	}
	public void initPool() {
		try{
			final String serverHost = Constants.serverHost;
			final int sqdport = Integer.parseInt(Constants.callxmlpaser.mVPNVar.sqdport);
			// The port is fixed when initPool runs: if isunport is "1", Constants.serverPort is
			// used, otherwise the parsed sqdport.
			final boolean isunport = Constants.callxmlpaser.mVPNVar.isunport.equals("1");
			t = new Thread(){
				public void run(){
					while(!stop){
						if (pool.size() < 2) {
							int r = 0;
							if (isunport) {						
								r = rdpjni.sslPoolConnect(serverHost, Constants.serverPort, true,true);
							}
							else{						
								r = rdpjni.sslPoolConnect(serverHost, sqdport, true,true);
							}
							// Negative handles from sslPoolConnect are dropped, and the loop tries
							// again on its next pass.
							if ( r >= 0) {
								synchronized (connPool.this) { pool.add(new Integer(r)); }
							}
						}
						try{
							sleep(1000);
						}
						catch(Exception e){}
					}
					synchronized (connPool.this) {
						while(pool.size() != 0){
							int r = pool.remove(0);
							rdpjni.sslPoolFree(r);
						}
					}
				}
			};
			t.start();
		}
		catch(Exception e){	
			e.printStackTrace();
		}
	}
	public void stopPool(){
		stop = true;
		if (t != null) t.interrupt();
	}

}
