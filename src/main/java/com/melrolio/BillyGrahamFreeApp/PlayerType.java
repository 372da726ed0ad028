package com.melrolio.BillyGrahamFreeApp;

/**
 * How an episode is played: streamed from its URL, or downloaded into the cache first and then
 * played from the file. The preference DEFAULT_PLAY_MODE stores the name.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
