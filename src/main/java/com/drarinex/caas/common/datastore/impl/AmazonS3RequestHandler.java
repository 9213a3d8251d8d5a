package com.drarinex.caas.common.datastore.impl;

import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.http.HttpResponse;
import com.google.common.base.Preconditions;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * An Amazon S3 specific request handler interceptor that provides diagnostic output for Amazon S3 request activity.
 */
public class AmazonS3RequestHandler extends RequestHandler2 {
    private final Logger logger;
    private final Marker marker;
    private final boolean authenticated;

    private final static String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Constructs an instance of this class for output to the given SLF4j <code>Logger</code> instance.
     *
     * @param logger         An SLF4j Logger instance.
     * @param authenticated  Indicates whether the intercepted S3 requests are authenticated.
     */
    public AmazonS3RequestHandler(Logger logger, boolean authenticated) {
        this.logger = Preconditions.checkNotNull(logger);
        this.marker = null;
        this.authenticated = authenticated;
    }

    /**
     * Constructs an instance of this class for output to the given SLF4j <code>Logger</code> instance.
     *
     * @param logger         An SLF4j Logger instance.
     * @param marker         An SLF4j Marker that will be applied to all Logger output.
     * @param authenticated  Indicates whether the intercepted S3 requests are authenticated.
     */
    public AmazonS3RequestHandler(Logger logger, Marker marker, boolean authenticated) {
        this.logger = Preconditions.checkNotNull(logger);
        this.marker = Preconditions.checkNotNull(marker);
        this.authenticated = authenticated;
    }

    @Override
    public void beforeRequest(Request<?> request) {
        if (authenticated) {
            logger.trace(marker, String.format("Issuing Amazon S3 %s request to %s/%s with credentials",
                request.getHttpMethod(), request.getEndpoint(), request.getResourcePath()));
        } else {
            logger.trace(marker, String.format("Issuing Amazon S3 %s request to %s/%s without credentials",
                request.getHttpMethod(), request.getEndpoint(), request.getResourcePath()));
        }
    }

    @Override
    public void afterResponse(Request<?> request, Response<?> response) {}

    @Override
    public void afterError(Request<?> request, Response<?> response, Exception e) {
        if (authenticated) {
            logger.error(marker, String.format("Error during Amazon S3 %s request to %s/%s with credentials. Response is %s",
                request.getHttpMethod(), request.getEndpoint(), request.getResourcePath(), responseToString(response)), e);
        } else {
            logger.error(marker, String.format("Error during Amazon S3 %s request to %s/%s without credentials. Response is %s",
                request.getHttpMethod(), request.getEndpoint(), request.getResourcePath(), responseToString(response)), e);
        }
    }

    private String responseToString(Response<?> resp) {
        StringBuilder sb = new StringBuilder();

        HttpResponse httpResponse = null;
        if (null != resp)
            httpResponse = resp.getHttpResponse();
        if (null == httpResponse) {
            sb.append("null");
        } else {
            sb.append(httpResponse.getStatusCode());
            sb.append(": ");
            sb.append(httpResponse.getStatusText());
            sb.append(LINE_SEPARATOR);
            for (Map.Entry<String, String> header : httpResponse.getHeaders().entrySet()) {
                sb.append(header.getKey());
                sb.append("->");
                sb.append(header.getValue());
                sb.append(LINE_SEPARATOR);
            }
        }

        return sb.toString();
    }
}
