/*
 * Immutable event naming the cluster whose cover photo has just changed.
 */
package com.synetro.android.events;

public class ClusterCoverChangedEvent {

	private String clusterId;

	public ClusterCoverChangedEvent(String clusterId) {
		super();
		this.clusterId = clusterId;
	}

	public String getClusterId() {
		return clusterId;
	}
	
}
