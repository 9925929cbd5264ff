package com.synetro.android.api;

/** Asks for an archive of a space's posts; a link to it is mailed to the user. */
public class ArchiveClusterRequest extends ApiRequest {

    public ArchiveClusterRequest(String clusterId) {
        super("spaces/" + clusterId + "/archive", null);
    }
}
