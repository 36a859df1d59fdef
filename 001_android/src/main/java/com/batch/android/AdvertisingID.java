package com.batch.android;

import android.content.Context;

import com.batch.android.core.DeviceInfo;
import com.batch.android.core.GooglePlayServicesHelper;
import com.batch.android.e.Logger;

/**
 * This class can be used to get the Advertising ID.
 */
public final class AdvertisingID {

	private String fallbackId;
	private volatile boolean ready = false;
	
	private String advertisingId;
	private boolean limitAdTracking;
	
	
	private static AdvertisingID instance;
	
	/**
	 *	Private constructor, use getInstance.
	 *	@param context any context, its application context is used.
	 */
	private AdvertisingID(Context context) {
		if (context == null) { throw new NullPointerException("Null context"); }
		
		// Only the application context is kept, so this long-lived singleton never holds an
		// Activity.
		context = context.getApplicationContext();
		
		// The fallback ID is computed synchronously, so it can be read before the instance is
		// ready.
		fallbackId = DeviceInfo.getFallbackId(context);
		retrieveAdvertisingId(context);
	}
	
	/**
	 *	This method handles the advertisingId retrieval
	 * 	@param context
	 */
	private void retrieveAdvertisingId(Context context) {

		// Google Play Services availability check
		if (GooglePlayServicesHelper.getLibraryVersion(context) == null) {
			// No GooglePlayServices, we're ready
			ready = true;
			return;
		}
		
		// When the ID is unavailable, the instance becomes ready at once with a null ID and
		// limitAdTracking set to false.
		if (!GooglePlayServicesHelper.isAdvertisingIdAvailable(context)) {
			Logger.warning("GooglePlayServices Advertising ID seems to be unavailable.");
			ready = true;
			return;
		}

		// The listener may run later. Until then ready stays false and both getters throw. onError
		// still marks the instance ready, leaving the ID null.
		GooglePlayServicesHelper.getAdvertisingId(context, new GooglePlayServicesHelper.AdvertisingIdListener() {
			@Override
			public void onSuccess(String advertisingId, boolean limitAdTracking) {
				AdvertisingID.this.advertisingId = advertisingId;
				AdvertisingID.this.limitAdTracking = limitAdTracking;
				// ready is set after the two fields are stored.
				AdvertisingID.this.ready = true;
				Logger.info("Advertising ID retrieved");
			}					
			
			@Override
			public void onError(Exception exception) {
                Logger.error("Error while retreiving Advertising ID", exception);
				AdvertisingID.this.ready = true;
			}
		});
	}
	
	/**
	 * @return The fallback ID.
	 */
	public String getFallbackId() {
		return fallbackId;
	}
	
	/**
	 *	@return true when the Advertising ID API finished retrieving the Advertising ID, the SDK doesn't need to wait anymore.
	 */
	public boolean isReady() {
		return ready;
	}
	
	/**
	 *	The Advertising ID.
	 *	@return the Advertising ID Google Play Services returned. Could be null.
	 *	@throws IllegalStateException if the Advertising ID is not ready yet.
	 */
	public String getAdvertisingId() throws IllegalStateException {
		if (!ready) {
			throw new IllegalStateException("AdvertinsingID is not ready yet");
		}
		
		return advertisingId;
	}
	
	/**
	 *	Get the "limit ad tracking" flag from GooglePlayServices.
	 *	@return true if GooglePlayServices asked to limit ad tracking.
	 *	@throws IllegalStateException if the Advertising ID is not ready yet.
	 */
	public boolean isLimitAdTrackingEnabled() throws IllegalStateException {
		if (!ready) {
			throw new IllegalStateException("AdvertisingID is not ready yet");
		}
		
		return limitAdTracking;
	}
	
	/**
	 *	Get the Advertising Id instance, or create a new one.
	 *	@param ctx
	 *	@return the AdvertisingID, which may not be ready yet.
	 */
	public synchronized static AdvertisingID getInstance(Context ctx) {
		// Only the first call's context is used; later calls return the same instance and ignore
		// ctx. A null context on the first call throws.
		if (instance == null) {
			instance = new AdvertisingID(ctx);
		}
		
		return instance;
	}
	
	/**
	 *	Reset the state of the object
	 */
	public static void reset() {
		// After a reset, the next getInstance builds a new instance and retrieves the ID again.
		instance = null;
	}
}
