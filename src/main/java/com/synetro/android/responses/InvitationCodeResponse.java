package com.synetro.android.responses;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Returned by GetInvitationCodeRequest: a cluster's invitation code, found by its id.
 */
public class InvitationCodeResponse {

    @JsonProperty("invitationCode")
    private InvitationCode invitationCode;

    public InvitationCode getInvitationCode() {
        return invitationCode;
    }

    /**
     * The code people type, or open as a link, to join the cluster.
     */
    public static class InvitationCode {

        @JsonProperty("code")
        private String code;

        public String getCode() {
            return code;
        }
    }
}
