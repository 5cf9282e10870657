/*
 * The kinds of player; STREAM is the only value.
 */
package com.almerel.menyentuhqolbi;

public enum PlayerType {
    STREAM
}
