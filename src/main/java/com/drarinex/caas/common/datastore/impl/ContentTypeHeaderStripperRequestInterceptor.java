package com.drarinex.caas.common.datastore.impl;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * This class is used by the Amazon S3 datastore classes to strip out "Content-Type" headers from HTTP GET and
 * HEAD requests.
 */
public class ContentTypeHeaderStripperRequestInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
        if (( httpRequest.getRequestLine().getMethod().equalsIgnoreCase("get") ||
              httpRequest.getRequestLine().getMethod().equalsIgnoreCase("head")) &&
              httpRequest.containsHeader(HttpHeaders.CONTENT_TYPE)) {
            httpRequest.removeHeaders(HttpHeaders.CONTENT_TYPE);
        }
    }
}
