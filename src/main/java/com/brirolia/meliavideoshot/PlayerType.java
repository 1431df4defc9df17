package com.brirolia.meliavideoshot;

/** How the audio screens play their tracks; the PLAYER_TYPE extras carry the ordinal. */
public enum PlayerType {
    STREAM
}
