package com.dorrinia.workspace.filestore.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.google.common.io.InputSupplier;
import com.dorrinia.cloud.zoolib.ConfigKeyReader;
import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.workspace.filestore.FileStore;
import com.dorrinia.workspace.filestore.FileStoreInfo;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.filestore.FileStoreTmpItem;
import com.dorrinia.workspace.filestore.params.DeleteParams;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.stats.StatsCollector;
import com.dorrinia.workspace.utils.ContentTypes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Keeps items as objects of one bucket, keyed <tenant id>/<params' path>, with their MIME type.
 * The bucket, its endpoint and credentials are the Zook keys s3/bucket, s3/endpoint (empty for
 * AWS itself), s3/region and s3/accessKey, s3/secretKey. Content is written to, and read more
 * than once from, temporary files in tempDir.
 */
public class S3FileStore implements FileStore {

    /**
     * Zook config subtree that holds the bucket, endpoint, region and key settings read in the
     * constructor.
     */
    private static final String CONFIG_ROOT = "s3";
    /**
     * Used when s3/region is empty, both for AWS itself and as the signing region passed with a
     * custom endpoint.
     */
    private static final String DEFAULT_REGION = "us-east-1";

    /**
     * Shared by every method here and by the save hook and input supplier this class hands out
     * inside items.
     */
    private final AmazonS3 s3;
    private final String bucket;
    private final File tempDir;
    /**
     * Gets one call per get, getInfo and stored object; an upload that throws is not recorded,
     * because each record call comes after the putObject call.
     */
    private final StatsCollector statsCollector;

    public S3FileStore(Zook zook, File tempDir, StatsCollector statsCollector) {
        // The reader is closed in finally whether or not reading the keys or building the client
        // throws.
        ConfigKeyReader config = zook.newConfigKeyReader(CONFIG_ROOT);
        try {
            bucket = config.getValueAsString("bucket");
            // emptyToNull turns an empty setting into null, which selects the plain AWS region
            // branch below.
            String endpoint = Strings.emptyToNull(config.getValueAsString("endpoint"));
            String region = Strings.emptyToNull(config.getValueAsString("region"));
            if (region == null) {
                region = DEFAULT_REGION;
            }
            AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                            config.getValueAsString("accessKey"), config.getValueAsString("secretKey"))));
            // Example: an empty endpoint and an empty region give an AWS client for us-east-1.
            // When an endpoint is set, the region is passed only as the signing region of the
            // EndpointConfiguration.
            if (endpoint == null) {
                builder.withRegion(region);
            } else {
                // S3-compatible servers are addressed by path, not by a bucket host name, and not all
                // of them take aws-chunked uploads
                builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region)).withPathStyleAccessEnabled(true)
                        .disableChunkedEncoding();
            }
            s3 = builder.build();
        } finally {
            config.close();
        }
        this.tempDir = tempDir;
        this.statsCollector = statsCollector;
    }

    @Override
    public FileStoreItem get(String tenantId, FileItemParams params) throws IOException {
        // Uncached form: the content is fetched from S3 on each read rather than downloaded up
        // front.
        return get(tenantId, params, false);
    }

    /**
     * @param cached true to download the content once to a temporary file, which the item deletes
     * on close; otherwise each getInput() reads the object
     */
    @Override
    public FileStoreItem get(String tenantId, FileItemParams params, boolean cached) throws IOException {
        FileStoreItem item = getItem(tenantId, params, cached);
        // A missing object still reaches this call, because getItem returns an item for a 404
        // instead of throwing.
        statsCollector.recordGet(params, item.getContentLength());
        return item;
    }

    @Override
    public FileStoreItem getInfo(String tenantId, FileItemParams params) throws IOException {
        // Always uncached, so only the metadata request is made here; content is fetched only if
        // the caller reads the item.
        FileStoreItem item = getItem(tenantId, params, false);
        statsCollector.recordGetInfo(params);
        return item;
    }

    /**
     * A stream of known length (FileItemParams.withLength) goes straight to S3; otherwise it is
     * written to a temporary file first, since S3 wants the length before the content.
     */
    @Override
    public void put(String tenantId, FileItemParams params, InputStream stream) throws IOException {
        // A negative length marks an unknown size; such a stream is buffered through a temp item,
        // whose file length becomes the declared length in save().
        if (params.getLength() < 0) {
            FileStoreTmpItem tmpItem = null;
            try {
                tmpItem = put(tenantId, params);
                // setSaveOnClose comes after the copy, so it is not reached when copying throws.
                ByteStreams.copy(stream, tmpItem);
                tmpItem.setSaveOnClose();
            } finally {
                // The caller's stream is closed in both branches, so the caller must not reuse it
                // after put.
                Closeables.closeQuietly(stream);
                if (tmpItem != null) {
                    tmpItem.close();
                }
            }
            return;
        }
        try {
            // The upload reads from this wrapper, the same one the content type detection reads
            // from when params give no type.
            InputStream in = new BufferedInputStream(stream);
            ObjectMetadata metadata = new ObjectMetadata();
            // The declared length comes from params, not from the stream; with it set, the SDK can
            // send the stream without first reading it all to learn its size.
            metadata.setContentLength(params.getLength());
            metadata.setContentType(params.getContentType() != null ? params.getContentType() : ContentTypes.getTypeByContent(in));
            s3.putObject(new PutObjectRequest(bucket, getKey(tenantId, params), in, metadata));
            // Records the declared length, not a count of the bytes actually sent.
            statsCollector.recordPut(params, params.getLength());
        } catch (AmazonClientException ex) {
            // AmazonClientException also covers AmazonServiceException, so callers see only
            // IOException for both service and client-side failures.
            throw new IOException("Cannot store " + getPath(tenantId, params), ex);
        } finally {
            Closeables.closeQuietly(stream);
        }
    }

    @Override
    public FileStoreTmpItem put(final String tenantId, FileItemParams params) throws IOException {
        // forceMkdir does nothing when the directory already exists and throws if it cannot be
        // created.
        FileUtils.forceMkdir(tempDir);
        // Temp files are named s3-<random>.tmp inside tempDir; the save hook below uploads the
        // finished file.
        return new FileStoreTmpItem(params, File.createTempFile("s3-", ".tmp", tempDir)) {
            @Override
            protected void save(FileItemParams params, File content) throws IOException {
                ObjectMetadata metadata = new ObjectMetadata();
                // The length is taken from the finished file, so the unknown-length case of
                // put(stream) gets an exact value here.
                metadata.setContentLength(content.length());
                String contentType = params.getContentType();
                if (contentType == null) {
                    // Opens the temp file a separate time, only to detect a type when none was
                    // given; it is closed in finally before the upload reads the file.
                    InputStream in = new BufferedInputStream(new FileInputStream(content));
                    try {
                        contentType = ContentTypes.getTypeByContent(in);
                    } finally {
                        in.close();
                    }
                }
                metadata.setContentType(contentType);
                try {
                    // With a file-based request the SDK reads the file itself; withMetadata
                    // attaches the length and type set above.
                    s3.putObject(new PutObjectRequest(bucket, getKey(tenantId, params), content).withMetadata(metadata));
                } catch (AmazonClientException ex) {
                    throw new IOException("Cannot store " + getPath(tenantId, params), ex);
                }
                // Skipped when putObject throws, so only stored objects are counted.
                statsCollector.recordPut(params, content.length());
            }
        };
    }

    @Override
    public String getPath(String tenantId, FileItemParams params) {
        return "s3://" + bucket + "/" + getKey(tenantId, params);
    }

    @Override
    public boolean delete(String tenantId, FileItemParams params) throws IOException {
        try {
            // Returns true even when no object had the key, because an S3 delete of an absent key
            // succeeds.
            s3.deleteObject(bucket, getKey(tenantId, params));
            return true;
        } catch (AmazonClientException ex) {
            throw new IOException("Cannot delete " + getPath(tenantId, params), ex);
        }
    }

    /**
     * Deletes the objects under the params' folder, a listing page at a time.
     */
    @Override
    public boolean deleteAll(String tenantId, DeleteParams params) throws IOException {
        try {
            // The trailing slash stops folder a from also matching keys under ab/. Example: tenant
            // t1 and folder docs list the prefix t1/docs/.
            ObjectListing listing = s3.listObjects(bucket, getKey(tenantId, params) + "/");
            while (true) {
                // A fresh list per page; an S3 listing page holds at most 1000 keys, which is also
                // the limit of one multi-object delete.
                List<KeyVersion> keys = new ArrayList<KeyVersion>();
                for (S3ObjectSummary summary : listing.getObjectSummaries()) {
                    keys.add(new KeyVersion(summary.getKey()));
                }
                // Skips the request for an empty page, such as a folder with no objects; the
                // method still returns true then.
                if (!keys.isEmpty()) {
                    s3.deleteObjects(new DeleteObjectsRequest(bucket).withKeys(keys));
                }
                if (!listing.isTruncated()) {
                    return true;
                }
                // Fetches the page after the last key of the previous listing.
                listing = s3.listNextBatchOfObjects(listing);
            }
        } catch (AmazonClientException ex) {
            throw new IOException("Cannot delete " + getPath(tenantId, params), ex);
        }
    }

    /**
     * A bucket doesn't run out of space, and what the tenants use is counted from their licences.
     */
    @Override
    public FileStoreInfo getFileStoreInfo() {
        return new FileStoreInfo(Long.MAX_VALUE, null);
    }

    private String getKey(String tenantId, FileItemParams params) {
        // A null tenant gives the bare path as the key, at the bucket root beside the tenant
        // folders. Example: tenant t1 and path x.pdf give t1/x.pdf, a null tenant gives x.pdf.
        return tenantId == null ? params.getPath() : tenantId + "/" + params.getPath();
    }

    private FileStoreItem getItem(String tenantId, FileItemParams params, boolean cached) throws IOException {
        final String key = getKey(tenantId, params);
        String path = getPath(tenantId, params);
        try {
            ObjectMetadata metadata;
            try {
                // Metadata comes first, so a missing object is found without a download, and the
                // length, type and ETag are known even for uncached items.
                metadata = s3.getObjectMetadata(bucket, key);
            } catch (AmazonServiceException ex) {
                // Only a 404 means missing; any other service error, such as a 403, is rethrown
                // and then wrapped by the outer catch as a read failure.
                if (ex.getStatusCode() == 404) {
                    return new FileStoreItem(path);
                }
                throw ex;
            }
            // A content type given in params overrides the one stored with the object.
            String contentType = params.getContentType() != null ? params.getContentType() : metadata.getContentType();
            if (cached) {
                FileUtils.forceMkdir(tempDir);
                File copy = File.createTempFile("s3-", ".tmp", tempDir);
                try {
                    s3.getObject(new GetObjectRequest(bucket, key), copy);
                } catch (AmazonClientException ex) {
                    // Removes the partial download before the outer catch wraps the error.
                    copy.delete();
                    throw ex;
                }
                // The length comes from the downloaded file rather than from the metadata, so it
                // matches what reads of the copy return even if the object changed between the two
                // requests.
                return new FileStoreItem(path, copy.length(), contentType, metadata.getETag(), Files.newInputStreamSupplier(copy), copy);
            }
            // No temp file here, hence the null last argument; each getInput opens a new GET
            // stream, which the caller must close.
            return new FileStoreItem(path, metadata.getContentLength(), contentType, metadata.getETag(), new InputSupplier<InputStream>() {
                @Override
                public InputStream getInput() throws IOException {
                    try {
                        return s3.getObject(bucket, key).getObjectContent();
                    } catch (AmazonClientException ex) {
                        throw new IOException("Cannot read " + key, ex);
                    }
                }
            }, null);
        } catch (AmazonClientException ex) {
            // Wraps both a rethrown non-404 metadata error and a failed cached download.
            throw new IOException("Cannot read " + path, ex);
        }
    }
}
