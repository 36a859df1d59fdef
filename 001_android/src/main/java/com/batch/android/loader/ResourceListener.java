package com.batch.android.loader;

import com.batch.android.FailReason;
import com.batch.android.ads.Resource;
import com.batch.android.ads.ResourceDescriptor;

/**
 * Listener for resource downloads.
 */
public interface ResourceListener
{
	/**
	 * Method called after a resource download request came back.
	 * @param resource Remote resource
	 * @param descriptor Local resource descriptor
	 */
	void onLoaded(Resource resource, ResourceDescriptor descriptor);

	/**
	 * When a resource failed to be downloaded
	 * @param resource Remote resource
	 * @param descriptor Local resource descriptor
	 * @param reason Failure reason
	 */
	void onFailed(Resource resource, ResourceDescriptor descriptor, FailReason reason);
}
