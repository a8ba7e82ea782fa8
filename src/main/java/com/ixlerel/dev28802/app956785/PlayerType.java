/*
 * Names the one way the player screens play: streaming.
 */
package com.ixlerel.dev28802.app956785;

/**
 * How the player screens play their lists: streamed by the player service.
 */
public enum PlayerType {
    STREAM
}
