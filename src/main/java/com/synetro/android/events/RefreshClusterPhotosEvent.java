/*
 * Immutable event naming a cluster; ActivityFeedFragment refetches its feed on any such event.
 */
package com.synetro.android.events;

public class RefreshClusterPhotosEvent {

	private String clusterId;
	
	public RefreshClusterPhotosEvent(String clusterId) {
		super();
		this.clusterId = clusterId;
	}

	public String getClusterId() {
		return clusterId;
	}
	
}
