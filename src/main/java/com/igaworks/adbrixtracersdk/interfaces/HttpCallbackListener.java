/*
 * A one-method callback, generic in the model type of the answer.
 */
package com.igaworks.adbrixtracersdk.interfaces;

/**
 * Receives the parsed answer of a request, or null when the answer could not be read.
 */
public interface HttpCallbackListener<T> {
    void callback(T result);
}
