package com.batch.android.ads;

import com.batch.android.WebserviceLauncher;
import com.batch.android.event.ImpressionEvent;
import com.batch.android.lifecycle.LifecycleManager;
import com.batch.android.loader.ImpressionListener;
import com.batch.android.upload.UploadTask;
import com.batch.android.e.Webservice;

import java.util.List;

/**
 * Impression webservice task
 * Wrapper around the impression webservice
 */
public class ImpressionWebService extends UploadTask {
	
	/**
	 * Name of the webservice
	 */
	private static final String WEBSERVICE_NAME = "ba_impression_ws_finished";
	
	/**
	 * Constructor
	 * @param lifecycleManager SDK context
	 * @param listener task listener
	 */
	public ImpressionWebService(LifecycleManager lifecycleManager, UploadTask.Listener listener) {
		super(lifecycleManager, listener);
	}

	@Override
	protected String getWebserviceName() {
		// This name identifies which task finished once this impression upload ends.
		return WEBSERVICE_NAME;
	}

	@Override
	protected Webservice createWebservice(List<ImpressionEvent> toUpload, ImpressionListener impressionListener) {
		// Builds the webservice for this batch of items, passing the lifecycle manager and the
		// impression listener through to the factory unchanged.
		return WebserviceLauncher.createImpressionWebservice(lifecycleManager, toUpload, impressionListener);
	}
}
