/*
 * Collects every top-level key of a JSON object into a map of user id to user, for use as the
 * userMap in ClusterPost decoration.
 */
package com.synetro.android.models;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

public class ClusterUserMap {

	private HashMap<String, ClusterUser> clusterUsersMap = new HashMap<String, ClusterUser>();

	@JsonAnySetter
	public void add(String key, ClusterUser user) {
		clusterUsersMap.put(key, user);
	}

	@JsonAnyGetter
	public Map<String, ClusterUser> getClusterUsersMap() {
		return clusterUsersMap;
	}

}
