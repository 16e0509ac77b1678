/*
 * Lets one side ask for a stop that another side checks for.
 */
package com.galtenia.songs.fatnahits;

public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
