/*
 * Operations that bound clients call on the heartbeat service's binder.
 */
package com.api.talririo;

public interface IHeartbeatService {
	
	int getStatusCode();
	
	void startSendHeartbeat();
	
	void stopSendHeartbeat();
	
}
