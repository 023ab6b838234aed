/*
 * Lists the ways a podcast episode can be played.
 */
package com.prineRo;

/**
 * How podcast episodes are played; STREAM plays them from their URL unless they were downloaded.
 */
public enum PlayerType {
    STREAM
}
