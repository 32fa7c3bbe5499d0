/*
 * Action result; success means the success field is non-null, whatever its value.
 */
package com.ixnenor.gameflux.model;

public class ResponseAction {
    public String location;
    public String error;
    public String success;

    public boolean isSuccess() { return success != null; };
}
