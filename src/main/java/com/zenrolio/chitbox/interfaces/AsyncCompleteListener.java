/*
 * Callbacks for a background task's start, its success with a result, and its failure with a
 * description, each carrying a response code.
 */
package com.zenrolio.chitbox.interfaces;

public interface AsyncCompleteListener{
	public void onTaskStarted();
	public void onTaskSuccess(String response_code, String result);
	public void onTaskFailure(String response_code, String description);
}
