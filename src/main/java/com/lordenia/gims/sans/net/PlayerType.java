/*
 * Holds a single player kind, STREAM.
 */
package com.lordenia.gims.sans.net;

enum PlayerType {
    STREAM
}
