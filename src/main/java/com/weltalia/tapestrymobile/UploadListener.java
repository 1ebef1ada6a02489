/*
 * Routes an upload task's result to UploadQueue: a success goes to onUploadResult, which still
 * checks the JSON status, and a failure goes to onUploadFailed without the output.
 */
package com.weltalia.tapestrymobile;

class UploadListener extends UploadTask.ResultCallback {
	final UploadQueue owner;

	UploadListener(UploadQueue uploadQueue) {
		owner = uploadQueue;
	}

	@Override
	public void onSuccess(UploadRequest request, org.json.simple.JSONObject output) {
		owner.onUploadResult(request, output);
	}
	
	@Override
	public void onFailure(UploadRequest request, org.json.simple.JSONObject output) {
		owner.onUploadFailed(request);
		
	}
}
