/*
 * Builds an AWS SDK ExecutionContext around the given request handlers and decides whether request
 * metrics are switched on for it. Metrics are on when the request's own collector is enabled, or
 * else the collector found on the HTTP client or SDK-wide, or when the runtime-profiling system
 * property is set.
 */
package com.drarinex.caas.common.datastore.impl;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.http.AmazonHttpClient;
import com.amazonaws.http.ExecutionContext;
import com.amazonaws.metrics.AwsSdkMetrics;
import com.amazonaws.metrics.RequestMetricCollector;

import java.util.List;

/**
 * Creates AWS <code>ExecutionContext</code> instances, enabling metrics when a request metric collector is
 * enabled or runtime profiling is turned on.
 */
public class ExecutionContextFactory {
    public ExecutionContext createExecutionContext(AmazonWebServiceRequest req, AmazonHttpClient amazonHttpClient,
                                                   List<RequestHandler2> requestHandler2s) {

        boolean isMetricsEnabled = isRequestMetricsEnabled(req, amazonHttpClient) || isProfilingEnabled();

        return new ExecutionContext(requestHandler2s, isMetricsEnabled, null);
    }

    private boolean isRequestMetricsEnabled(AmazonWebServiceRequest req, AmazonHttpClient amazonHttpClient) {
        RequestMetricCollector requestMetricCollector = req.getRequestMetricCollector();
        // A request-level collector that exists but is disabled does not turn metrics off; the
        // check then falls through to the client and SDK-wide collectors.
        if (requestMetricCollector != null && requestMetricCollector.isEnabled()) {
            return true;
        }
        return isRMCEnabledAtClientOrSdkLevel(amazonHttpClient);
    }

    private boolean isRMCEnabledAtClientOrSdkLevel(AmazonHttpClient amazonHttpClient) {
        RequestMetricCollector requestMetricCollector = requestMetricCollector(amazonHttpClient);
        return requestMetricCollector != null && requestMetricCollector.isEnabled();
    }

    private RequestMetricCollector requestMetricCollector(
        AmazonHttpClient amazonHttpClient) {
        RequestMetricCollector requestMetricCollector = amazonHttpClient.getRequestMetricCollector();
        // With no collector on the client, the SDK-wide collector from AwsSdkMetrics is used
        // instead.
        if (requestMetricCollector == null) {
            requestMetricCollector = AwsSdkMetrics.getRequestMetricCollector();
        }
        return requestMetricCollector;
    }

    private static boolean isProfilingEnabled() {
        // Only whether the property is present matters, not its value.
        return System.getProperty("com.amazonaws.sdk.enableRuntimeProfiling") != null;
    }
}
