/*
 * Error response adding a message id, held as text, to the shared status fields.
 */
package com.ixnenor.gameflux.model;

public class ResponseError extends ResponseBase {
    public String message_id;
}
