/*
 * Downloads an S3 object from a signed URL into a file by driving AmazonHttpClient directly, using
 * the SDK's S3 response and error handlers and its request handler chain. getData hands a download
 * task to the SDK's retryable file-download helper, and each attempt calls getObject. getObject
 * builds a GET request from the URI, executes it, and wraps the body so bytes feed progress
 * events, the length is checked against the declared content length, and reading can be
 * interrupted. A single error-counting handler serves every attempt of one call, so restart
 * notifications report how many error responses have been seen.
 */
package com.drarinex.caas.common.datastore.impl;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.AmazonWebServiceResponse;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.event.ProgressListenerCallbackExecutor;
import com.amazonaws.event.ProgressReportingInputStream;
import com.amazonaws.handlers.HandlerChainFactory;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.http.AmazonHttpClient;
import com.amazonaws.http.ExecutionContext;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.http.HttpResponseHandler;
import com.amazonaws.services.s3.internal.Constants;
import com.amazonaws.services.s3.internal.S3ErrorResponseHandler;
import com.amazonaws.services.s3.internal.S3ObjectResponseHandler;
import com.amazonaws.services.s3.internal.ServiceUtils;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.util.ContentLengthValidationInputStream;
import com.drarinex.caas.common.datastore.DatastoreServiceException;
import com.drarinex.caas.common.datastore.URLDatastoreReaderService;
import com.drarinex.caas.common.utils.InterruptibleInputStream;
import com.drarinex.caas.common.utils.NullProgressFeedback;
import com.drarinex.caas.common.utils.ProgressFeedback;
import com.google.common.base.Preconditions;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.ILoggerFactory;
import org.slf4j.Marker;

public class AmazonHttpClientS3URLDatastoreReaderService
        implements URLDatastoreReaderService {

    private final AmazonHttpClient amazonHttpClient;
    private final ClientConfiguration clientConfiguration;
    private final ExecutionContextFactory executionContextFactory;
    /**
     * Loaded once from the SDK's S3 handler resource lists and passed to each execution context
     * that getObject creates.
     */
    private final List<RequestHandler2> requestHandler2s;

    public AmazonHttpClientS3URLDatastoreReaderService(
            ILoggerFactory loggerFactory,
            AmazonHttpClient amazonHttpClient,
            ClientConfiguration clientConfiguration,
            ExecutionContextFactory executionContextFactory) {
        this.amazonHttpClient =
                Preconditions.checkNotNull(amazonHttpClient);
        this.clientConfiguration =
                Preconditions.checkNotNull(clientConfiguration);
        this.executionContextFactory =
                Preconditions.checkNotNull(executionContextFactory);
        // Disables strict host name verification
        this.amazonHttpClient.disableStrictHostnameVerification();
        this.requestHandler2s = new CopyOnWriteArrayList<RequestHandler2>();
        HandlerChainFactory chainFactory = new HandlerChainFactory();
        // Entries from the request.handlers resource come before those from request.handler2s, and
        // the list keeps that order.
        requestHandler2s.addAll(chainFactory.newRequestHandlerChain(
                                "/com/amazonaws/services/s3/request.handlers"));
        requestHandler2s.addAll(chainFactory.newRequestHandler2Chain(
                "/com/amazonaws/services/s3/request.handler2s"));
    }

    public AmazonHttpClientS3URLDatastoreReaderService(
            ILoggerFactory loggerFactory, Marker marker,
            AmazonHttpClient amazonHttpClient,
            ClientConfiguration clientConfiguration,
            ExecutionContextFactory executionContextFactory) {
        this.amazonHttpClient =
                Preconditions.checkNotNull(amazonHttpClient);
        this.clientConfiguration =
                Preconditions.checkNotNull(clientConfiguration);
        this.executionContextFactory =
                Preconditions.checkNotNull(executionContextFactory);
        // Disables strict host name verification
        this.amazonHttpClient.disableStrictHostnameVerification();
        this.requestHandler2s = new CopyOnWriteArrayList<RequestHandler2>();
        HandlerChainFactory chainFactory = new HandlerChainFactory();
        requestHandler2s.addAll(chainFactory.newRequestHandlerChain(
                                "/com/amazonaws/services/s3/request.handlers"));
        requestHandler2s.addAll(chainFactory.newRequestHandler2Chain(
                "/com/amazonaws/services/s3/request.handler2s"));
    }

    @Override
    public void getData(URI uri, File output, ProgressFeedback feedback)
            throws DatastoreServiceException {
        // Used only for reporting here, as the ceiling shown by restart callbacks and the progress
        // listener; the SDK's retry policy decides how many retries actually happen.
        final int maxRetries =
                AmazonDatastoreUtils
                .calculateMaxNumberOfRetries(clientConfiguration);
        // Created once per getData call and shared by every attempt, so its count accumulates
        // across retries instead of resetting.
        final ErrorCountingResponseHandler errorCountingResponseHandler =
                new ErrorCountingResponseHandler();
        // A null feedback becomes a NullProgressFeedback, so later callbacks need no null checks.
        final ProgressFeedback actualProgressFeedback = null == feedback
                ? new NullProgressFeedback() : feedback;
        try {
            ServiceUtils.retryableDownloadS3ObjectToFile(
                    output, new ServiceUtils.RetryableS3DownloadTask() {
                        // False only during the first attempt; it flips on the first call, so the
                        // initial download reports no restart.
                        private boolean retry = false;
                        @Override
                        public S3Object getS3ObjectStream() {
                            if (retry) {
                                // Example: after one attempt that ended in an error response, the
                                // second call reports onRestarted(1, maxRetries); a failure with
                                // no error response leaves the count unchanged.
                                actualProgressFeedback.onRestarted(
                                        errorCountingResponseHandler
                                        .getErrorCount(), maxRetries);
                            }
                            if (!retry) {
                                retry = true;
                            }
                            // Each attempt issues a fresh GET with a new progress listener, so a
                            // retried download counts from its first byte again.
                            return
                                    AmazonHttpClientS3URLDatastoreReaderService
                                    .this.getObject(uri, actualProgressFeedback,
                                            maxRetries,
                                            errorCountingResponseHandler);
                        }
                        @Override
                        public boolean needIntegrityCheck() {
                            // Returning true asks the download helper to check the integrity of
                            // the downloaded file.
                            return true;
                        }
                    });
        } catch (AmazonClientException e) {
            // AmazonServiceException extends AmazonClientException, so both transport failures and
            // S3 error responses end up here, with the SDK message appended.
            throw new DatastoreServiceException(String.format("An error occurred while reading the data from the datastore. - %s", e.getMessage()), e);
        }
    }

    private S3Object getObject(URI uri, ProgressFeedback progressFeedback,
            int maxRetries,
            HttpResponseHandler<AmazonServiceException> errorResponseHandler) {
        GetObjectUsingSignedURLRequest getObjectUsingSignedURLRequest =
                new GetObjectUsingSignedURLRequest();
        Request<GetObjectUsingSignedURLRequest> request =
                new DefaultRequest(getObjectUsingSignedURLRequest,
                        Constants.S3_SERVICE_NAME);
        try {
            request.setEndpoint(new URI(uri.getScheme(), uri.getAuthority(),
                    null, null, null));
            request.setResourcePath(uri.getPath());
            request.setHttpMethod(HttpMethodName.GET);
            // Query parameters are URL-decoded before being added, so the request stores their
            // values unencoded.
            AmazonDatastoreUtils.addQueryParamsToRequest(uri, request);
            HttpResponseHandler<AmazonWebServiceResponse<S3Object>>
            responseHandler = new S3ObjectResponseHandler();
            ExecutionContext executionContext =
                    executionContextFactory.createExecutionContext(
                            getObjectUsingSignedURLRequest, amazonHttpClient,
                            requestHandler2s);
            // Error responses go through the shared counting handler, which increments its count
            // before delegating to the S3 error parser.
            Response<S3Object> response = amazonHttpClient.execute(request,
                    responseHandler, errorResponseHandler, executionContext);
            S3Object s3Object = response.getAwsResponse();
            // The declared content length drives both the percentage in the listener and the
            // length check on the wrapped stream.
            long totalBytesToTransfer =
                    s3Object.getObjectMetadata().getContentLength();
            // Progress listener
            ProgressListener progressListener =
                    new AmazonHttpClientProgressListener(progressFeedback,
                            totalBytesToTransfer, maxRetries);
            ProgressListenerCallbackExecutor
            progressListenerCallbackExecutor =
                    new SynchronousProgressListenerCallbackExecutor(
                            progressListener);
            S3ObjectInputStream s3ObjectInputStream =
                    s3Object.getObjectContent();
            // Count the inbound bytes for the progress listener.
            ProgressReportingInputStream progressReportingInputStream =
                    new ProgressReportingInputStream(
                            s3ObjectInputStream,
                            progressListenerCallbackExecutor);
            // Enables a COMPLETED event at end of stream, which is what makes the listener call
            // onFinished.
            progressReportingInputStream.setFireCompletedEvent(true);
            // Check input stream content length against expected size
            S3ObjectInputStream wrappedS3ObjectInputStream =
                    new S3ObjectInputStream(
                            new InterruptibleInputStream(
                                    new ContentLengthValidationInputStream(
                                            progressReportingInputStream,
                                            totalBytesToTransfer)),
                            s3ObjectInputStream.getHttpRequest());
            // Fire first progress event
            fireProgressEvent(progressListenerCallbackExecutor, ProgressEvent.STARTED_EVENT_CODE);
            // Wrapping order from inside out is raw body, progress counting, length validation,
            // then interruption; the outer S3ObjectInputStream keeps the original HTTP request so
            // the stream can still be aborted or closed through it.
            s3Object.setObjectContent(wrappedS3ObjectInputStream);
            return s3Object;
        } catch (URISyntaxException e) {
            // A malformed endpoint is rethrown unchecked, so the AmazonClientException handler in
            // getData does not convert it.
            throw new RuntimeException(e);
        }
    }

    private static void fireProgressEvent(
            ProgressListenerCallbackExecutor progressListenerCallbackExecutor,
            int eventType) {
        // Zero bytes, so the listener's running total is unchanged, though the listener still
        // makes a zero-byte onProgress call after onStarted.
        ProgressEvent event = new ProgressEvent(0L);
        event.setEventCode(eventType);
        progressListenerCallbackExecutor.progressChanged(event);
    }


    /**
     * Empty request type serving as the original request object for DefaultRequest and the
     * execution context; it carries no parameters of its own.
     */
    private static class GetObjectUsingSignedURLRequest
            extends AmazonWebServiceRequest {
    }

    private static class ErrorCountingResponseHandler
                                extends S3ErrorResponseHandler {
        private int errorCount = 0;

        @Override
        public AmazonServiceException handle(HttpResponse errorResponse)
                throws Exception {
            // Counts only HTTP error responses that reach this handler; exceptions raised before
            // any response arrives are not counted.
            errorCount++;
            return super.handle(errorResponse);
        }

        public int getErrorCount() {
            return errorCount;
        }
    }

}
