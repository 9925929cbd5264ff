package com.synetro.android.responses;

import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The failure body of SignUpUserRequest: error messages by the name of the field they are about.
 */
public class AuthenticatedUserResponse {

    @JsonProperty("errorsMap")
    private Map<String, ArrayList<String>> errorsMap;

    public Map<String, ArrayList<String>> getErrorsMap() {
        return errorsMap;
    }
}
