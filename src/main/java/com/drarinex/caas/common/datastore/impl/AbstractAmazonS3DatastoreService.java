/*
 * Shared base for S3 datastore services. The two public constructors validate the endpoint URL and
 * bucket, build an AmazonS3Client aimed at that endpoint with a logging request handler, and wrap
 * it in a TransferManager. They also derive the retry ceiling from the client configuration.
 * Subclasses use the protected fields directly, and client and transferManager sit on the same
 * underlying client. A test-only constructor takes prebuilt collaborators instead.
 */
package com.drarinex.caas.common.datastore.impl;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.Marker;

public abstract class AbstractAmazonS3DatastoreService {
    /** logger */
    protected final Logger logger;
    /** Marker for log messages */
    protected final Marker marker;
    /** AWS S3 bucket name to use */
    protected final String bucket;
    /** {@link AmazonS3Client} to use */
    protected final AmazonS3Client client;
    /** {@link TransferManager} to use */
    protected final TransferManager transferManager;
    /** The max number of retries that Amazon might do */
    protected final int maxRetries;

    public AbstractAmazonS3DatastoreService(ILoggerFactory loggerFactory,
            String s3URL, String bucket,
            ClientConfiguration clientConfiguration,
            AWSCredentials awsCredentials) {
        this.logger = loggerFactory.getLogger(getClass().getName());
        this.marker = null;
        // Empty strings are rejected too, with an IllegalArgumentException thrown before any
        // client is created.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(s3URL),
                "Amazon S3 URL cannot be null or empty.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(bucket),
                "Amazon S3 bucket cannot be null or empty.");
        if (null == awsCredentials) {
            // The cast on null picks the constructor overload taking AWSCredentials, so the call
            // resolves unambiguously.
            this.client = new AmazonS3Client((AWSCredentials)null,
                    clientConfiguration);
        } else {
            this.client = new AmazonS3Client(awsCredentials,
                    clientConfiguration);
        }
        // Replaces the SDK's default endpoint with the given URL, so every request made through
        // client or transferManager goes there.
        client.setEndpoint(s3URL);
        client.addRequestHandler(
                new AmazonS3RequestHandler(logger, false));
        this.transferManager = new TransferManager(client);
        this.bucket = bucket;
        // Example: a configuration whose maxErrorRetry of 3 is honored by its policy gives 3; a
        // negative value falls back to the retry policy's own count.
        this.maxRetries = AmazonDatastoreUtils.calculateMaxNumberOfRetries(
                clientConfiguration);
    }

    public AbstractAmazonS3DatastoreService(ILoggerFactory loggerFactory,
            Marker marker, String s3URL, String bucket,
            ClientConfiguration clientConfiguration,
            AWSCredentials awsCredentials) {
        this.logger = loggerFactory.getLogger(getClass().getName());
        // Unlike the first constructor, a null marker fails here, and the marker is also passed to
        // the request handler.
        this.marker = Preconditions.checkNotNull(marker);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(s3URL),
                "Amazon S3 URL cannot be null or empty.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(bucket),
                "Amazon S3 bucket cannot be null or empty.");
        if (null == awsCredentials) {
            this.client = new AmazonS3Client((AWSCredentials)null,
                    clientConfiguration);
        } else {
            this.client = new AmazonS3Client(awsCredentials,
                    clientConfiguration);
        }
        client.setEndpoint(s3URL);
        client.addRequestHandler(
                new AmazonS3RequestHandler(logger, this.marker, false));
        this.transferManager = new TransferManager(client);
        this.bucket = bucket;
        this.maxRetries = AmazonDatastoreUtils.calculateMaxNumberOfRetries(
                clientConfiguration);
    }

    /**
     * Skips the URL and bucket checks, the endpoint and the request handler, and fixes maxRetries
     * at 1 regardless of the injected client.
     */
    @VisibleForTesting
    protected AbstractAmazonS3DatastoreService(ILoggerFactory loggerFactory,
            AmazonS3Client client, TransferManager transferManager,
            String bucket) {
        this.logger = loggerFactory.getLogger(getClass().getName());
        this.marker = null;
        this.client = client;
        this.transferManager = transferManager;
        this.bucket = bucket;
        this.maxRetries = 1;
    }

}
