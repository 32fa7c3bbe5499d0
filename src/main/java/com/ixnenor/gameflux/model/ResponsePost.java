/*
 * Post response carrying numeric message, topic and board ids plus their URLs.
 */
package com.ixnenor.gameflux.model;

public class ResponsePost extends ResponseBase {
    public long message_id;
    public long topic_id;
    public long board_id;
    public String topic_url;
    public String message_url;
}
