/*
 * HTTP verbs for RequestHelper.reqMethod; only GET and POST send anything.
 */
package com.velrano.util.net;

public enum METHOD {
	GET, POST, PUT, DELETE
}
