/*
 * Maps each request parameter to the JSON key the backend expects; toString returns that key, so
 * AUTH_PARAM gives "auth_token".
 */
package com.torvitro.hitmeup.api;

/**
 * Names of the request parameters as the backend reads them.
 */
public enum RequestParam {
    AUTH_PARAM("auth_token"),
    ID("id"),
    USER_ID("user_id"),
    SENDER_ID("sender_id"),
    RECIEVER_ID("reciever_id"),
    RECEIVER_USER_ID("receiver_user_id"),
    BLOCKED_USER_ID("blocked_user_id"),
    MESSAGE("message"),
    PICTURE("picture"),
    REASON("reason"),
    LAST_DATETIME("last_datetime"),
    REGISTER_ID("register_id"),
    APP_TYPE("app_type");

    private String name;

    RequestParam(String name) {
        this.name = name;
    }

    /**
     * Callers use toString, not name(), to get the key.
     */
    public String toString() {
        return this.name;
    }
}
