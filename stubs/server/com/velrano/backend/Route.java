package com.velrano.backend;

import java.util.Map;

/**
 * Stand-in for the app's backend (one PHP route of its API): a loopback replacement server.
 * A route turns a request into the JSON object that BackendServer writes back.
 */
public interface Route {
    Map<String, Object> handle(Req req) throws Exception;
}
