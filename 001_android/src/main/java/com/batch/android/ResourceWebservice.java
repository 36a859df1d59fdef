package com.batch.android;

import android.content.Context;

import com.batch.android.ads.AdCache;
import com.batch.android.ads.Resource;
import com.batch.android.ads.ResourceDescriptor;
import com.batch.android.e.FileUtils;
import com.batch.android.e.Logger;
import com.batch.android.e.Md5;
import com.batch.android.e.Webservice;
import com.batch.android.e.WebserviceTask;
import com.batch.android.handler.ResponseHandler;
import com.batch.android.loader.ResourceListener;

import java.io.File;
import java.net.MalformedURLException;

/**
 * Resource download webservice
 */
public class ResourceWebservice extends Webservice implements WebserviceTask {

    /**
     * The resource
     */
    private Resource resource;

    /**
     * The resource descriptor
     */
    private ResourceDescriptor descriptor;

    /**
     * The resource listener
     */
    private ResourceListener listener;

    /**
     * Constructor
     *
     * @param context      the context
     * @param resource     the resource
     * @param descriptor   the resource descriptor
     * @param listener     the webservice listener
     * @throws MalformedURLException
     */
    protected ResourceWebservice(Context context, Resource resource, ResourceDescriptor descriptor, ResourceListener listener)
            throws MalformedURLException {
        // The descriptor is dereferenced here before any check, so a null descriptor throws
        // NullPointerException from this line rather than from a named check.
        super(context, RequestMethod.GET, descriptor.getUrl());

        if (listener == null) {
            throw new NullPointerException("listener==null");
        }

        if (resource == null) {
            throw new NullPointerException("resource==null");
        }

        this.resource = resource;
        this.listener = listener;
        this.descriptor = descriptor;
    }

    /*
     * WEBSERVICE TASK IMPLEMENTATION
     */

    @Override
    public void run() {
        try {
            Logger.debug("Resource webservice started [" + resource.getId() + "]");
            byte[] data = executeRawRequest();
            // A null body is reported as a network failure and nothing in the cache is touched.
            if (data == null) {
                Logger.error("Error while reading resource webservice response [" + resource.getId() + "]");
                listener.onFailed(resource, descriptor, FailReason.NETWORK_ERROR);
                return;
            }

            String md5 = Md5.hash(data);
            // The data is written only after its MD5 matches the descriptor, so a corrupt or
            // partial download never replaces the cached resource.
            if (!descriptor.getMd5().equals(md5)) {
                Logger.error("Error while comparing MD5 for resource [" + resource.getId() + "]");
                listener.onFailed(resource, descriptor, FailReason.NETWORK_ERROR);
                return;
            }

            // The old copy is deleted before writing, so if the write fails below the resource is
            // missing rather than mixed with old metadata. Two downloads of one resource write in
            // turn.
            synchronized (ResourceWebservice.class) {
                AdCache.deleteResource(context, resource);
                File resourceFile = new File(AdCache.getResourcePath(context, resource.getId()));
                FileUtils.unzipToFolder(data, resourceFile);

                // The MD5 and date are written after the file, so their presence marks a completed
                // write.
                AdCache.writeMd5(context, resource, descriptor);
                AdCache.writeDate(context, resource);
            }

            Logger.debug("Resource webservice ended [" + resource.getId() + "]");
            listener.onLoaded(resource, descriptor);
        } catch (Throwable exception) {
            Logger.error("Error while storing resource [" + resource.getId() + "]", exception);
            listener.onFailed(resource, descriptor, FailReason.UNEXPECTED_ERROR);
        }
    }


    /*
     * TRACKABLE IMPLEMENTATION
     */

    @Override
    public String getTrackerName() {
        return "Relay/resdlws[" + resource.getId() + "]";
    }

    /*
     * END
     */


    /*
     * WEBSERVICE IMPLEMENTATION
     */

    @Override
    public Category getCategory() {
        return Category.ADS;
    }

    @Override
    protected ResponseHandler<?> getResponseHandler() {
        // No handler is supplied because the body is read as raw bytes through executeRawRequest
        // and never parsed.
        return null;
    }

    @Override
    protected String getPatternKey() {
        return "ws.resource.pattern";
    }

    @Override
    protected String getGetCryptorTypeKey() {
        return "ws.resource.getcryptor.type";
    }

    @Override
    protected String getGetCryptorModeKey() {
        return "ws.resource.getcryptor.mode";
    }

    @Override
    protected String getPostCryptorTypeKey() {
        return "ws.resource.postcryptor.type";
    }

    @Override
    protected String getReadCryptorTypeKey() {
        return "ws.resource.readcryptor.type";
    }

    @Override
    protected String getConnectTimeoutKey() {
        return "ws.resource.connect.timeout";
    }

    @Override
    protected String getReadTimeoutKey() {
        return "ws.resource.read.timeout";
    }

    @Override
    protected String getRetryKey() {
        return "ws.resource.retry";
    }


    /*
     * END WEBSERVICE IMPLEMENTATION
     */
}
