package com.zenrolio.chitbox.interfaces;

/**
 * 
 * Callback interface for final transmission of asynchronous request result
 * 
 *
 * @param <T> Model Object
 */
public interface ResponseListener<T> {

    /**
     * call when the response of async request received and parsing completed
     * 
     * @param response
     */
    public void onDataResponse(T response);

    /**
     * response error, during parsing or any other errors
     * 
     * @param error
     */
    public void onErrorResponse(Error error);
}
