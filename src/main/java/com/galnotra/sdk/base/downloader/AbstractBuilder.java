/*
 * Declares a builder that produces a value of type T.
 */
package com.galnotra.sdk.base.downloader;

public interface AbstractBuilder<T> {
    T build();
}
