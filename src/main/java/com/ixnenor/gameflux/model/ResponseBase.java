/*
 * Shared response status fields; isSuccess is true only when status equals success, so null fails.
 */
package com.ixnenor.gameflux.model;

public class ResponseBase {
    public static final String STATUS_ERROR = "error";
    public static final String STATUS_SUCCESS = "success";

    public String status;
    public String status_text;

    public boolean isSuccess() { return status != null && status.contentEquals(STATUS_SUCCESS); }
}
