/*
 * Checks a promo code's conditions with the server and reports the result to a
 * CodeCallbackListener. The constructor validates and copies the code, the force-unlock flag and
 * the conditions, and createRequests sends them as one CodeCallbackRequest. run executes that
 * request and records its start and finish with WebserviceMetrics. It maps transport errors to
 * FailReason values, then decides by the returned status whether to fail or to deliver the
 * contents as ConditionalCodeAssets. Every listener call carries the code, so one listener can
 * tell results for different codes apart.
 */
package com.batch.android;

import android.content.Context;

import com.batch.android.core.CodeStatus;
import com.batch.android.core.Condition;
import com.batch.android.e.Logger;
import com.batch.android.e.Webservice;
import com.batch.android.e.WebserviceTask;
import com.batch.android.unlock.loader.CodeCallbackListener;
import com.batch.android.unlock.loader.ConditionalCodeAssets;
import com.batch.android.webservice.CodeCallbackRequest;
import com.batch.android.webservice.Request;
import com.batch.android.webservice.ResponseType;
import com.batch.android.webservice.response.CodeConditionalResponse;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *   This webservice checks the conditions of a promo code
 */
class CodeCallbackWebservice extends BaseWebservice implements WebserviceTask {

	// Listener
	private CodeCallbackListener listener;
	
	// Conditions
	private List<Condition> conditions = new ArrayList<Condition>();
	
	// Promo code
	private String code;
	
	// Force unlock
	private boolean forceUnlock;
	
	/**
	 *	Constructor
	 *	@param context Context
	 *	@param code code to unlock
	 *	@param forceUnlock Force unlock flag
	 *	@param listener Listener
	 *  @param conditions Conditions
	 */
	protected CodeCallbackWebservice(Context context, String code, boolean forceUnlock, CodeCallbackListener listener, List<Condition> conditions) throws MalformedURLException {
		// The promo code is passed as a format argument after a URL pattern that has two
		// placeholders.
		super(context, Webservice.RequestMethod.POST, "https://ws.batch.com/a/1.3.2/ap/%s/%s", code);
		
		if (listener == null) { throw new NullPointerException("Null listener"); }
		if (conditions == null) { throw new NullPointerException("Null conditions"); }
		if (code == null) { throw new NullPointerException("Null code"); }
		
		this.listener = listener;
		this.code = code;
		this.forceUnlock = forceUnlock;
		// The list is copied, so later edits to the caller's list do not affect the request.
		this.conditions.addAll(conditions);
	}
	
	/** {@inheritDoc} */
	@Override
	protected List<Request> createRequests() {
		
		List<Request> requests = new ArrayList<Request>(1);
		// The single request carries the conditions, the code and the force-unlock flag that were
		// given to the constructor.
		requests.add(new CodeCallbackRequest(context, this.conditions, this.code, this.forceUnlock));
		
		return requests;
	}
	
	/**
	 *	Run the webservice	
	 */
	public void run() {
		try {
			Logger.info("code callback webservice started");
			
			// Notify the Webservice Manager, to start a WS.
			WebserviceMetrics.getInstance().onWebserviceStarted(this);
		
			JSONObject decryptedJSONResponse = null;
			try {
				decryptedJSONResponse = executeRequest();
				
				WebserviceMetrics.getInstance().onWebserviceFinished(this, true);
			} catch (Webservice.WebserviceError wsException) {
				Logger.error("Error on CallbackWebservice : " + wsException.getErrorType().toString(), wsException.getCause());
				
				WebserviceMetrics.getInstance().onWebserviceFinished(this, false);
				
				// Transport errors map to the same reasons as in the plain callback service, but
				// each failure also carries the code and a null error info, since no server
				// response was read.
				switch (wsException.getErrorType()) {
	                case NETWORK_ERROR:
	                	listener.onFailure(code, FailReason.NETWORK_ERROR, null);
	                	return;
	
	                case INVALID_API_KEY:
	                	listener.onFailure(code, FailReason.INVALID_API_KEY, null);
	                	return;
	
	                case DEACTIVATED_API_KEY:
	                	listener.onFailure(code, FailReason.DEACTIVATED_API_KEY, null);
	                	return;
	                default:
	                	listener.onFailure(code, FailReason.UNEXPECTED_ERROR, null);
	                	return;
	            }
			}
			
			parseResponse(decryptedJSONResponse);
			CodeConditionalResponse codeConditionalResponse = getResponseFor(CodeConditionalResponse.class, ResponseType.CONDITIONAL_CODE);
			
			// A missing response is thrown on purpose so the outer catch reports UNEXPECTED_ERROR.
			if (codeConditionalResponse == null) { 
				throw new NullPointerException("Missing code conditional response");
			}
			
			// The status decides the outcome: INVALID means the conditions did not match, and any
			// status other than SUCCESS is unexpected; both pass the server's error info to the
			// listener.
			if (codeConditionalResponse.getStatus() == CodeStatus.INVALID) {
				listener.onFailure(code, FailReason.MISMATCH_CONDITIONS, codeConditionalResponse.getErrorInfo());
			} else if (codeConditionalResponse.getStatus() != CodeStatus.SUCCESS) {
				listener.onFailure(code, FailReason.UNEXPECTED_ERROR, codeConditionalResponse.getErrorInfo());
			} else {
				ConditionalCodeAssets cAssets = new ConditionalCodeAssets(code);
				
				// A SUCCESS status with no contents is treated as an error. The exception reaches
				// the outer catch, which reports UNEXPECTED_ERROR with null error info, so the
				// server's error info is not forwarded in that case.
				if (!codeConditionalResponse.hasContents()) { 
					throw new IllegalStateException("A promo code must unlock at least 1 content"); 
				}
				// The response's content list replaces the assets' contents rather than being
				// appended to them.
				cAssets.contents = codeConditionalResponse.getContents();
				Logger.info("code callback webservice ended");
				listener.onSuccess(cAssets);
			}
			
		} catch (Exception e) {
			//JSON, or unrecoverable error
			Logger.error("Error on CodeCallbackWebservice response reading", e);
			
			// Any parsing or unexpected exception, including one thrown by onSuccess, ends here
			// with a null error info.
			listener.onFailure(code, FailReason.UNEXPECTED_ERROR, null);
		}
	}
	
	// ---------------------------------------->
	
	/** {@inheritDoc} */
	@Override
	public String getTrackerName() {
		return "Batch/codecallbackws";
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
        // The ws.codecallback prefix keeps these settings apart from those of the plain callback
        // and unlock services.
        return "ws.codecallback.property";
    }

    /** {@inheritDoc} */
    @Override
    protected String getPatternKey() {
        return "ws.codecallback.pattern";
    }

    @Override
    protected String getGetCryptorTypeKey() {
        return "ws.codecallback.getcryptor.type";
    }

    @Override
    protected String getGetCryptorModeKey() {
        return "ws.codecallback.getcryptor.mode";
    }

    @Override
    protected String getPostCryptorTypeKey() {
        return "ws.codecallback.postcryptor.type";
    }

    @Override
    protected String getReadCryptorTypeKey() {
        return "ws.codecallback.readcryptor.type";
    }

    @Override
    protected String getConnectTimeoutKey() {
        return "ws.codecallback.connect.timeout";
    }

    @Override
    protected String getReadTimeoutKey() {
        return "ws.codecallback.read.timeout";
    }

    @Override
    protected String getRetryKey() {
        return "ws.codecallback.retry";
    }

}
