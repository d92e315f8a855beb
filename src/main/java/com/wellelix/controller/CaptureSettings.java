package com.wellelix.controller;

/**
 * This class holds the options chosen in
 * {@code SaveVideoDialog} for capturing video.
 */
final class CaptureSettings {
    /**
     * These fields have package access so SaveVideoDialog can fill them in.
     */
    String path = null;
    /**
     * Stays 0 and null until set. These are the values read back through the getters below.
     */
    int frameRate = 0;
    boolean emptyFrames = false;
    
    /**
     * Returns the name of the AVI file to capture to.
     * 
     * @return The file name.
     */
    public final String getFileName() {
        // Null until a path is set.
        return path;
    }
    
    /**
     * Returns the frame rate of the AVI file.
     * 
     * @return The frames per second.
     */
    public final int getFrameRate() {
        return frameRate;
    }
    
    /**
     * Reports whether skipped intervals are filled with
     * empty frames, which repeat the last frame.
     * 
     * @return True if empty frames are used, false otherwise.
     */
    public final boolean usesEmptyFrames() {
        return emptyFrames;
    }
}
