/*
 * Holds the backend's endpoint paths as enum constants whose toString yields the path; for
 * example, TYPE_USER_LIST gives "/users/list". Callers pass that string to ApiClient, which puts
 * the base URL in front of it.
 */
package com.torvitro.hitmeup.api;

/**
 * Paths of the backend's endpoints; ApiClient puts the base URL from the settings before them.
 */
public class ApiEndpoint {

    /**
     * Constants are grouped by path prefix: users, devices, favorites, blocks, reports, chats and
     * greetings.
     */
    public enum EndpointType {
        TYPE_REGISTRATION("/users/sign_up"),
        TYPE_MYSELF("/users/myself"),
        TYPE_FIND_BY_ID("/users/find_by_id"),
        TYPE_USER_LIST("/users/list"),
        TYPE_PROFILE("/users/profile"),
        TYPE_UPDATE_PROFILE_IMAGE("/users/avatar"),
        TYPE_GET_NOTIFICATION_OPTION("/users/notification_option"),
        TYPE_REASON("/users/withdraw_reason"),
        TYPE_DESTROY("/users/destroy"),
        TYPE_ADD_REGISTER("/devices/register"),
        TYPE_FAVORITE_LIST("/favorites/list"),
        TYPE_ADD_FAVORITE("/favorites/add"),
        TYPE_DELETE_FAVORITE("/favorites/delete"),
        TYPE_BLOCKED_USER_LIST("/blocks/list"),
        TYPE_ADD_BLOCK_USER("/blocks/add"),
        TYPE_DELETE_BLOCK_USER("/blocks/delete"),
        TYPE_REPORT_USER("/reports/add"),
        TYPE_CHAT("/chats/send"),
        TYPE_HISTORY_CHAT("/chats/history"),
        TYPE_PICTURES("/chats/picture"),
        TYPE_GREETING("/greetings/send"),
        TYPE_RANDOM_GREETING("/greetings/random");

        private String path;

        EndpointType(String path) {
            this.path = path;
        }

        /**
         * name() still gives the constant's name while toString gives the path, so code that
         * builds URLs must use toString.
         */
        public String toString() {
            return this.path;
        }
    }
}
