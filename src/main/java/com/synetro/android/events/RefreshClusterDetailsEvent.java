/*
 * Immutable event naming a cluster whose details subscribers should reload.
 */
package com.synetro.android.events;

public class RefreshClusterDetailsEvent {

	private String clusterId;
	
	public RefreshClusterDetailsEvent(String clusterId) {
		super();
		this.clusterId = clusterId;
	}

	public String getClusterId() {
		return clusterId;
	}
	
}
