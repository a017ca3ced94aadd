// Stand-in for the Facebook Android SDK (not available here): the HTTP method of a Graph request.
package com.facebook;

public enum HttpMethod {
    GET
}
