/*
 * Holds one API call's result: the raw response text, the deserialized object and a numeric
 * response code. The setters are private, so values come only from the constructors and an
 * instance does not change after it is built.
 */
package com.synetro.android.responses;

public class ApiResponse {

    private String responseString;
    private Object deserializedResult;
    private int responseCode;

    public ApiResponse() {
    }

    /**
     * Leaves responseCode at the int default of 0, so a caller reading it cannot tell this apart
     * from a response that really carried 0.
     */
    public ApiResponse(String responseString, Object deserializedResult) {
        setDeserializedResult(deserializedResult);
        setResponseString(responseString);
    }

    public ApiResponse(String responseString, Object deserializedResult, int responseCode) {
        setDeserializedResult(deserializedResult);
        setResponseString(responseString);
        setResponseCode(responseCode);
    }

    public String getResponseString() {
        return responseString;
    }

    public Object getDeserializedResult() {
        return deserializedResult;
    }

    public int getResponseCode() {
        return responseCode;
    }

    private void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    private void setResponseString(String responseString) {
        this.responseString = responseString;
    }

    private void setDeserializedResult(Object deserializedResult) {
        this.deserializedResult = deserializedResult;
    }
}
