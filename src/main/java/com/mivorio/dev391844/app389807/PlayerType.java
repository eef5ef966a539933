/*
 * Player kinds stored by name in preferences; STREAM is the only one.
 */
package com.mivorio.dev391844.app389807;

public enum PlayerType {
    STREAM
}
