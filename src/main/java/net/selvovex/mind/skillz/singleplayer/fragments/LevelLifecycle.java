package net.selvovex.mind.skillz.singleplayer.fragments;

/**
 * Callbacks for pausing, releasing and stopping a level.
 */
public interface LevelLifecycle {
    /**
     * Called instead of pausing when the level cannot be paused.
     */
    void onPauseBlocked();
    void onRelease();
    void onLevelStop();
}
