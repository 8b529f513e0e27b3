/*
 * Runs a subclass's request off the main thread and sends the outcome to onSuccess or onError when
 * it completes. doInBackground records the params, calls doRequest and turns failures into a
 * stored error. onPostExecute then reads that error to choose the callback and the response handed
 * to onError.
 */
package com.calbelio.decorationmate.app.commons.http;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.CalbeLioBusinessApplication;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.ForegroundUtils;
import com.calbelio.decorationmate.commons.async.BaseAsyncTask;

/**
 * Every exception from doRequest becomes an error. onPostExecute then calls exactly one
 * of onSuccess or onError.
 */
public abstract class HttpAsyncTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {

	private Params[] params;

	public Params[] getParams() { return params; }
	
	protected abstract void onSuccess(Result result);
	protected abstract Result doRequest(Params... params)  throws Exception;
	protected abstract void onError(HttpResponse<Result> response, Exception e);
	
	@Override
	protected final Result doInBackground(Params... params) {
		Result result = null;
		try {
			// Stored before the request runs, so getParams works in both callbacks, even after a
			// failure.
			this.params = params;
			result = doRequest(params);
		} catch(HttpResponseException e){
			AppLogger.logException("服务端异常, CODE="+e.getResponse().getCode(), e);
			sendError(100000, e);
		} catch(Exception e){
			AppLogger.logException("服务端异常", e);
			sendError(100000, e);
		}
		return result;
	}
	
	@Override
	protected final void onPostExecute(Result result) {
		if(hasError()){
			if(getError() != null && getError() instanceof HttpResponseException){
				HttpResponse<Result> response = ((HttpResponseException)getError()).getResponse();
				// Server errors in the 500–599 range are replaced by a generic localized message;
				// other codes keep the original exception.
				if(response.getCode() >= 500 && response.getCode() < 600){
					onError(response, new Exception(CalbeLioBusinessApplication.instance.getString(R.string.error_500)));
				} else {
					onError(response, getError());
				}
			} else {
				// Errors that carry no server response get a synthetic response whose code depends
				// on isAdminOnly.
				onError(new HttpResponse<Result>(isAdminOnly() ? 40103 : 40101, null, null, null, result), getError());
			}
		} else {
			onSuccess(result);
		}
	}

	@Override
	public boolean isAdminOnly() {
		return ForegroundUtils.isAdminRole() || super.isAdminOnly();
	}
}
