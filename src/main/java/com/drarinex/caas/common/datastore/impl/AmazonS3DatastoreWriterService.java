package com.drarinex.caas.common.datastore.impl;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.drarinex.caas.common.datastore.DatastoreServiceException;
import com.drarinex.caas.common.datastore.DatastoreWriterService;
import com.drarinex.caas.common.utils.InterruptibleInputStream;
import com.drarinex.caas.common.utils.NullProgressFeedback;
import com.drarinex.caas.common.utils.ProgressFeedback;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.slf4j.ILoggerFactory;
import org.slf4j.Marker;

/**
 * This class is an implementation of the <code>DatastoreWriterService</code> interface backed by an
 * Amazon S3 object store.
 */
public class AmazonS3DatastoreWriterService extends AbstractAmazonS3DatastoreService implements DatastoreWriterService {

    private Map<String, String> headers;

    /**
     * Constructs an <code>AmazonS3DatastoreWriterService</code> that writes objects to the given S3 bucket at the specified S3
     * endpoint using the given credentials.
     *
     * @param loggerFactory     A SLF4J <code>ILoggerFactory</code> implementation.
     * @param s3URL             The URL of the S3 instance.
     * @param bucket            The S3 bucket name to write objects to.
     * @param clientConfig      The HTTP settings to use for Amazon S3 requests
     * @param awsCredentials    The credentials to use for authentication with S3.
     * @param headers           The HTTP header information to use for AWS S3 requests entities.
     */
    public AmazonS3DatastoreWriterService(ILoggerFactory loggerFactory, String s3URL, String bucket, Map<String, String> headers,
                                          ClientConfiguration clientConfig, AWSCredentials awsCredentials) {
        super(loggerFactory, s3URL, bucket, clientConfig, awsCredentials);
        this.headers = headers;
    }

    /**
     * Constructs an <code>AmazonS3DatastoreWriterService</code> that writes objects to the given bucket at the specified S3
     * endpoint using the given credentials.
     *
     * @param loggerFactory     A SLF4J <code>ILoggerFactory</code> implementation.
     * @param marker            A context marker SLF4J will apply to all log messages our instance emits
     * @param s3URL             The URL of the S3 instance.
     * @param bucket            The S3 bucket name to write objects to.
     * @param clientConfig      The HTTP settings to use for Amazon S3 requests
     * @param awsCredentials    The credentials to use for authentication with S3.
     * @param headers           The HTTP header information to use for AWS S3 requests entities.
     */
    public AmazonS3DatastoreWriterService(ILoggerFactory loggerFactory, Marker marker, String s3URL, String bucket,
                                          Map<String, String> headers, ClientConfiguration clientConfig,
                                          AWSCredentials awsCredentials) {
        super(loggerFactory, marker, s3URL, bucket, clientConfig, awsCredentials);
        this.headers = headers;
    }

    /**
     * Constructs an <code>AmazonS3DatastoreWriterService</code> that writes objects to the given bucket using the given
     * S3 client and transfer manager.
     *
     * @param loggerFactory    A SLF4j <code>ILoggerFactory</code> implementation.
     * @param s3Client         An <code>AmazonS3Client</code> implementation object to perform S3 operations.
     * @param transferManager  A reference to our <code>TransferManager</code> instance.
     * @param bucket           An S3 bucket name.
     * @param headers          The HTTP header information to use for AWS S3 requests entities.
     */
    @VisibleForTesting
    protected AmazonS3DatastoreWriterService(ILoggerFactory loggerFactory, AmazonS3Client s3Client, TransferManager transferManager,
                                             String bucket, Map<String, String> headers) {
        super(loggerFactory, s3Client, transferManager, bucket);
        this.headers = headers;
    }

    @Override
    public void writeData(String objectKey, InputStream in, long bytesToRead) throws DatastoreServiceException {
        writeData(objectKey, in, bytesToRead, new NullProgressFeedback());
    }

    @Override
    public void writeData(String objectKey, InputStream in, long bytesToRead, ProgressFeedback progressFeedback)
        throws DatastoreServiceException {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(bytesToRead);

        if (null != headers) {
            for (Map.Entry<String,String> keyValuePair : headers.entrySet()) {
                metadata.setHeader(keyValuePair.getKey(), keyValuePair.getValue());
            }
        }

        ProgressListener awsProgressUpdateAdapter = new AmazonHttpClientProgressListener((null == progressFeedback) ?
                new NullProgressFeedback() : progressFeedback, bytesToRead, maxRetries);

        // The given InputStream is wrapped in an InterruptibleInputStream so that a TransferManager
        // upload request can be cancelled while reading.
        InterruptibleInputStream ins = new InterruptibleInputStream(in);

        PutObjectRequest putRequest = new PutObjectRequest(bucket, objectKey, ins, metadata)
            .withGeneralProgressListener(awsProgressUpdateAdapter);

        try {
            Upload upload = transferManager.upload(putRequest);
            upload.waitForCompletion();
        } catch (AmazonServiceException e) {
            DatastoreServiceException.ErrorType errorType = DatastoreServiceException.ErrorType.UNKNOWN;
            if (null != e.getErrorType()) {
                switch (e.getErrorType()) {
                    case Client:
                        errorType = DatastoreServiceException.ErrorType.CLIENT;
                        break;
                    case Service:
                        errorType = DatastoreServiceException.ErrorType.SERVICE;
                        break;
                    default:
                        errorType = DatastoreServiceException.ErrorType.UNKNOWN;
                        break;
                }
            }

            DatastoreServiceException.ErrorReason errorReason = DatastoreServiceException.ErrorReason.UNKNOWN;
            if (e.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN &&
                (null != e.getErrorCode() && (e.getErrorCode().equals("AccessDenied") ||
                    e.getErrorCode().equals("InvalidSecurity"))))
            {
                errorReason = DatastoreServiceException.ErrorReason.PERMISSION_DENIED;
            }

            throw new DatastoreServiceException(
                String.format("An error occurred while writing data for object to bucket '%s' with key '%s' to the data store. - %s",
                    bucket, objectKey, e.getMessage()), e, errorType, errorReason);
        } catch (AmazonClientException e) {
            throw new DatastoreServiceException(
                String.format("An error occurred while writing data for object to bucket '%s' with key '%s' to the data store. - %s",
                    bucket, objectKey, e.getMessage()), e);
        } catch (InterruptedException e) {
            throw new DatastoreServiceException(
                String.format("Interrupted while writing data for object to bucket '%s' with key '%s' to the data store. - %s",
                    bucket, objectKey, e.getMessage()), e);
        }
    }

    @Override
    public void writeFile(String objectKey, File file) throws DatastoreServiceException {
        writeFile(objectKey, file, new NullProgressFeedback());
    }

    @Override
    public void writeFile(String objectKey, File file, ProgressFeedback progressFeedback) throws DatastoreServiceException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            writeData(objectKey, fis, file.length(), progressFeedback);
        } catch (IOException e){
            throw new DatastoreServiceException(
                String.format("An error occurred while writing data for file '%s' " +
                    "to bucket '%s' with key '%s' to the data store. - %s",
                    file.getAbsolutePath(), bucket, objectKey, e.getMessage()), e);
        }  finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException ignore) {}
            }
        }
    }

    @Override
    public void writeFile(String keyPrefix, String pathToBeStripped, File file) throws DatastoreServiceException {
        writeFile(keyPrefix, pathToBeStripped, file, new NullProgressFeedback());
    }

    @Override
    public void writeFile(String keyPrefix, String pathToBeStripped, File file, ProgressFeedback progressFeedback)
        throws DatastoreServiceException {
        String key = getFileKey(keyPrefix, pathToBeStripped, file);
        writeFile(key, file, progressFeedback);
    }

    /**
     * Calculates the key for the given file by applying the following transformation:
     * <ol>
     * <li> addPrefix(stripPrefix(file.getAbsolutePath()))</li>
     * <li> replaceSeparatorChar('/')</li>
     * </ol>
     * If <code>file.getAbsolutePath()</code> does not start with the value of <code>stripPrefix</code>, no stripping is done.
     *
     * @param keyPrefix    A prefix to prepend to the key
     * @param stripPrefix  A prefix to be stripped off from <code>file.getAbsolutePath()</code>
     * @param file         File to calculate the key of.
     * @return             The key for the given file.
     */
    protected String getFileKey(String keyPrefix, String stripPrefix, File file) {
        String newFilePrefix = file.getAbsolutePath();

        if (newFilePrefix.startsWith(stripPrefix) && (stripPrefix.length() < newFilePrefix.length())) {
            /* We need to strip the root portion of the directory path so what we persist into S3 will be a clean
             * prefix path.
             */
            newFilePrefix = newFilePrefix.substring(stripPrefix.length());
        }

        /* S3 conventions suggest to use a '/' to separate prefix levels, so let's swap the path separator
         * character, if necessary.
         */
        newFilePrefix = newFilePrefix.replace(File.separatorChar, '/');

        /* Now we add a prefix to the prefix to indicate where they should all be persisted to in S3 */
        return keyPrefix + ((newFilePrefix.startsWith("/")) ? "" : "/")
            + newFilePrefix;
    }
}
