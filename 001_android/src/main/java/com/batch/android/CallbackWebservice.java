/*
 * Posts a list of conditions to the server and reports either the unlocked contents or a failure
 * reason to a CallbackListener. The constructor validates and copies the conditions, and
 * createRequests wraps them in a single CallbackRequest. run executes that request and records its
 * start and finish with WebserviceMetrics. It maps transport error types to FailReason values,
 * then parses the reply and moves the conditional response's contents into an Assets object passed
 * to onSuccess. The remaining overrides supply a tracker name, a category and configuration key
 * names.
 */
package com.batch.android;

import android.content.Context;

import com.batch.android.core.Condition;
import com.batch.android.e.Logger;
import com.batch.android.e.Webservice;
import com.batch.android.e.WebserviceTask;
import com.batch.android.unlock.loader.Assets;
import com.batch.android.unlock.loader.CallbackListener;
import com.batch.android.webservice.CallbackRequest;
import com.batch.android.webservice.Request;
import com.batch.android.webservice.ResponseType;
import com.batch.android.webservice.response.ConditionalResponse;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *   This webservice checks the given conditions
 */
class CallbackWebservice extends BaseWebservice implements WebserviceTask {

	// Listener
	private CallbackListener listener;
	
	// Conditions
	private List<Condition> conditions = new ArrayList<Condition>();
	
	/**
	 *	Constructor
	 *	@param context Context
	 *	@param listener Listener
	 *  @param conditions Conditions
	 */
	protected CallbackWebservice(Context context, CallbackListener listener, List<Condition> conditions) throws MalformedURLException {
		// Unlike the two promo-code services, no format argument follows the URL pattern here.
		super(context, Webservice.RequestMethod.POST, "https://ws.batch.com/a/1.3.2/a/%s");
		
		if (listener == null) { throw new NullPointerException("Null listener"); }
		if (conditions == null) { throw new NullPointerException("Null conditions"); }
		
		this.listener = listener;
		// The conditions are copied into this object's own list, so later changes to the caller's
		// list do not change what is sent; the Condition objects themselves are shared.
		this.conditions.addAll(conditions);
	}
	
	/** {@inheritDoc} */
	@Override
	protected List<Request> createRequests() {
		
		List<Request> requests = new ArrayList<Request>(1);
		requests.add(new CallbackRequest(context, this.conditions));
		
		return requests;
	}
	
	/**
	 *	Run the webservice	
	 */
	public void run() {
		try {
			Logger.info("callback webservice started");
			
			// Notify the Webservice Manager, to start a WS.
			WebserviceMetrics.getInstance().onWebserviceStarted(this);
		
			// This stays null only when executeRequest throws, and every branch of that catch
			// returns before the response is parsed.
			JSONObject decryptedJSONResponse = null;
			try {
				decryptedJSONResponse = executeRequest();
				
				WebserviceMetrics.getInstance().onWebserviceFinished(this, true);
			} catch (Webservice.WebserviceError wsException) {
				Logger.error("Error on CallbackWebservice : " + wsException.getErrorType().toString(), wsException.getCause());
				
				WebserviceMetrics.getInstance().onWebserviceFinished(this, false);
				
				// Only network, invalid-key and deactivated-key errors keep their own reason;
				// every other error type is reported as UNEXPECTED_ERROR.
				switch (wsException.getErrorType()) {
	                case NETWORK_ERROR:
	                	listener.onFailure(FailReason.NETWORK_ERROR);
	                	return;
	
	                case INVALID_API_KEY:
	                	listener.onFailure(FailReason.INVALID_API_KEY);
	                	return;
	
	                case DEACTIVATED_API_KEY:
	                	listener.onFailure(FailReason.DEACTIVATED_API_KEY);
	                	return;
	                default:
	                	listener.onFailure(FailReason.UNEXPECTED_ERROR);
	                	return;
	            }
			}
			
			// parseResponse is called first, before getResponseFor looks up the CONDITIONAL
			// response.
			parseResponse(decryptedJSONResponse);
			Assets assets = new Assets();
			ConditionalResponse conditionalResponse = getResponseFor(ConditionalResponse.class, ResponseType.CONDITIONAL);
			
			// A missing conditional response is turned into an exception on purpose, so the outer
			// catch logs it and reports UNEXPECTED_ERROR.
			if (conditionalResponse == null) { 
				throw new NullPointerException("Missing conditional response");
			}
			
			// The contents are appended without a size check, so an empty list still leads to
			// onSuccess with no contents.
			assets.contents.addAll(conditionalResponse.getContents());
			
			Logger.info("callback webservice ended");
			
			listener.onSuccess(assets);
		} catch (Exception e) {
			//JSON, or unrecoverable error
			Logger.error("Error on CallbackWebservice response reading", e);
			
			// Any exception after the request lands here as UNEXPECTED_ERROR, including one from
			// parsing or from the listener's own onSuccess.
			listener.onFailure(FailReason.UNEXPECTED_ERROR);
		}
	}
	
	// ---------------------------------------->
	
	/** {@inheritDoc} */
	@Override
	public String getTrackerName() {
		return "Batch/callbackws";
	}
	
	// ---------------------------------------->
	
	/** {@inheritDoc} */
	@Override
	public Webservice.Category getCategory() {
		return Webservice.Category.GENERAL;
	}

    /** {@inheritDoc} */
    @Override
    protected String getPropertyKey() {
        // Every configuration key of this service starts with ws.callback, which keeps its
        // settings apart from the ws.codecallback and ws.code keys of the promo-code services.
        return "ws.callback.property";
    }

    /** {@inheritDoc} */
    @Override
    protected String getPatternKey() {
        return "ws.callback.pattern";
    }

    /** {@inheritDoc} */
    @Override
    protected String getGetCryptorTypeKey() {
        return "ws.callback.getcryptor.type";
    }

    /** {@inheritDoc} */
    @Override
    protected String getGetCryptorModeKey() {
        return "ws.callback.getcryptor.mode";
    }

    /** {@inheritDoc} */
    @Override
    protected String getPostCryptorTypeKey() {
        return "ws.callback.postcryptor.type";
    }

    /** {@inheritDoc} */
    @Override
    protected String getReadCryptorTypeKey() {
        return "ws.callback.readcryptor.type";
    }

    /** {@inheritDoc} */
    @Override
    protected String getConnectTimeoutKey() {
        return "ws.callback.connect.timeout";
    }

    /** {@inheritDoc} */
    @Override
    protected String getReadTimeoutKey() {
        return "ws.callback.read.timeout";
    }

    /** {@inheritDoc} */
    @Override
    protected String getRetryKey() {
        return "ws.callback.retry";
    }

}
