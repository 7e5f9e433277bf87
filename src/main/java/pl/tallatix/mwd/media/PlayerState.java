/*
 * Names three playback states: playing, paused and stopped.
 */
package pl.tallatix.mwd.media;

public enum PlayerState {
    PLAYING, PAUSED, STOPPED;
}
