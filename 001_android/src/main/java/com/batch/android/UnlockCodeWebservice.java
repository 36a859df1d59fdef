/*
 * Submits a promo code to the server and reports either unlocked contents or a failure reason to
 * an UnlockCodeListener. run executes a single UnlockCodeRequest, records its start and finish
 * with WebserviceMetrics, and maps transport errors to FailReason values. A parsed response is
 * handled by status: ERROR and INVALID fail at once. CONDITIONAL starts a CodeCallbackWebservice
 * with the server's conditions, whose listener reports the final result later. Any other status
 * delivers the contents together with that status.
 */
package com.batch.android;

import android.content.Context;

import com.batch.android.core.CodeStatus;
import com.batch.android.e.Logger;
import com.batch.android.core.TaskExecutor;
import com.batch.android.e.Webservice;
import com.batch.android.e.WebserviceTask;
import com.batch.android.unlock.loader.CodeAssets;
import com.batch.android.unlock.loader.CodeCallbackListener;
import com.batch.android.unlock.loader.ConditionalCodeAssets;
import com.batch.android.unlock.loader.UnlockCodeListener;
import com.batch.android.webservice.Request;
import com.batch.android.webservice.ResponseType;
import com.batch.android.webservice.UnlockCodeRequest;
import com.batch.android.webservice.response.CodeResponse;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *	This webservice unlocks a promo code
 */
class UnlockCodeWebservice extends BaseWebservice implements WebserviceTask {
	
	// Code
	private String code;
	
	// Listener
	private UnlockCodeListener listener;
	
	/**
	 *	Constructor
	 *	@param context Context
	 *	@param code Promo code
	 *	@param listener Listener
	 */
	protected UnlockCodeWebservice(Context context, String code, UnlockCodeListener listener) throws MalformedURLException {
		// The code fills a placeholder of the two-placeholder URL pattern, as in the code callback
		// service.
		super(context, Webservice.RequestMethod.POST, "https://ws.batch.com/a/1.3.2/p/%s/%s", code);
		
		if (listener == null) { throw new NullPointerException("Null listener"); }
		
		this.code = code;
		this.listener = listener;
	}
	
	/** {@inheritDoc} */
	@Override
	protected List<Request> createRequests() {
		List<Request> requests = new ArrayList<Request>(1);
		requests.add(new UnlockCodeRequest(context, code, false));
		
		return requests;
	}
	
	/**
	 *	Run the webservice	
	 */
	public void run() {
		try {
			Logger.info("unlock code webservice started for code : " + code);
			
			// Notify the Webservice Manager, to start a WS.
			WebserviceMetrics.getInstance().onWebserviceStarted(this);
			
			JSONObject decryptedJSONResponse = null;
			try {
				decryptedJSONResponse = executeRequest();
				
				WebserviceMetrics.getInstance().onWebserviceFinished(this, true);
            } catch (Webservice.WebserviceError wsException) {
            	Logger.error("Error on UnlockCodeWebservice : " + wsException.getErrorType().toString(), wsException.getCause());
            	
            	WebserviceMetrics.getInstance().onWebserviceFinished(this, false);
            	
                // Only network, invalid-key and deactivated-key errors keep their own reason, and
                // everything else becomes UNEXPECTED_ERROR. No server error info exists yet, so
                // null is passed.
                switch (wsException.getErrorType()) {
                    case NETWORK_ERROR:
                    	listener.onFailure(FailReason.NETWORK_ERROR, null);
                    	return;
					
                    case INVALID_API_KEY:
                    	listener.onFailure(FailReason.INVALID_API_KEY, null);
                    	return;

                    case DEACTIVATED_API_KEY:
                    	listener.onFailure(FailReason.DEACTIVATED_API_KEY, null);
                    	return;
                    default:
                    	listener.onFailure(FailReason.UNEXPECTED_ERROR, null);
                    	return;
                }
            }
			
			parseResponse(decryptedJSONResponse);
			CodeResponse codeResponse = getResponseFor(CodeResponse.class, ResponseType.CODE);
			
			// This is thrown on purpose so the outer catch reports UNEXPECTED_ERROR.
			if (codeResponse == null) {
				throw new NullPointerException("Missing code response");
			}
			
			// Any case of error
			if (codeResponse.getStatus() == CodeStatus.ERROR) {
				listener.onFailure(FailReason.UNEXPECTED_ERROR, codeResponse.getErrorInfo());
				return;
			}
			
			// Invalid code
			if (codeResponse.getStatus() == CodeStatus.INVALID) {
				// INVALID means the code itself was rejected, unlike the MISMATCH_CONDITIONS
				// reason the code callback service uses when conditions fail.
				listener.onFailure(FailReason.INVALID_CODE, codeResponse.getErrorInfo());
				return;
			}
			
			if (codeResponse.getStatus() == CodeStatus.CONDITIONAL) {
				// Conditional, perform callback ws
					
				if (!codeResponse.hasConditions()) {
					// A CONDITIONAL status without conditions leaves nothing to check, so it fails
					// at once with the response's error info instead of starting a callback.
					Logger.error("Unlockcode webservice didn't provide conditions for code : " + code + " with status " + codeResponse.getStatus().toString());
					listener.onFailure(FailReason.UNEXPECTED_ERROR, codeResponse.getErrorInfo());
					return;
				}
				// The callback runs with force-unlock off. Its success is rewrapped as CodeAssets
				// with SUCCESS status, and its failure drops the code string and forwards only the
				// reason and error info. A MalformedURLException from this constructor is caught
				// below as UNEXPECTED_ERROR.
				CodeCallbackWebservice callbackWebservice = new CodeCallbackWebservice(context, code, false, new CodeCallbackListener() {
					@Override
					public void onSuccess(ConditionalCodeAssets cAssets) {
						listener.onSuccess(new CodeAssets(cAssets.contents, CodeStatus.SUCCESS));
					}
					@Override
					public void onFailure(String errorCode, FailReason reason, CodeErrorInfo errorInfo) {
						listener.onFailure(reason, errorInfo);
					}
				}, codeResponse.getConditions());
				// The callback is submitted rather than run inline and run returns at once, so the
				// listener is notified from that task.
				TaskExecutor.getInstance(context).submit(callbackWebservice);
				return;
			}
			
			// Any remaining status must come with contents; an empty result throws to the outer
			// catch and ends as UNEXPECTED_ERROR with null error info.
			if (!codeResponse.hasContents()) {
				throw new IllegalStateException("A promo code must unlock at least 1 content");
			}
			Logger.info("unlock code webservice ended");
			listener.onSuccess(new CodeAssets(codeResponse.getContents(), codeResponse.getStatus()));
			
		} catch (Exception e) {
			//JSON, or unrecoverable error
			Logger.error("Error while reading UnlockCodeWebservice response", e);
			
			// Any parsing or unexpected exception, including one from the listener, ends here.
			listener.onFailure(FailReason.UNEXPECTED_ERROR, null);
		}
	}
	
	// ---------------------------------------->
	
	/** {@inheritDoc} */
	@Override
	public String getTrackerName() {
		// The code is appended to the tracker name; for example, code ABC gives
		// Batch/unlockcodews/ABC, so each code is tracked under its own name.
		return "Batch/unlockcodews/" + code;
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
        // The ws.code prefix keeps these settings apart from those of the two callback services.
        return "ws.code.property";
    }

    /** {@inheritDoc} */
    @Override
    protected String getPatternKey() {
        return "ws.code.pattern";
    }

    /** {@inheritDoc} */
    @Override
    protected String getGetCryptorTypeKey() {
        return "ws.code.getcryptor.type";
    }

    /** {@inheritDoc} */
    @Override
    protected String getGetCryptorModeKey() {
        return "ws.code.getcryptor.mode";
    }

    /** {@inheritDoc} */
    @Override
    protected String getPostCryptorTypeKey() {
        return "ws.code.postcryptor.type";
    }

    /** {@inheritDoc} */
    @Override
    protected String getReadCryptorTypeKey() {
        return "ws.code.readcryptor.type";
    }

    /** {@inheritDoc} */
    @Override
    protected String getConnectTimeoutKey() {
        return "ws.code.connect.timeout";
    }

    /** {@inheritDoc} */
    @Override
    protected String getReadTimeoutKey() {
        return "ws.code.read.timeout";
    }

    /** {@inheritDoc} */
    @Override
    protected String getRetryKey() {
        return "ws.code.retry";
    }

}
