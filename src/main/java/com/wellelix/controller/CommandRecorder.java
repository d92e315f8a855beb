package com.wellelix.controller;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class provides a simple means for writing a sequence of
 * timestamped commands to a file. This is used for simple recording
 * of input events.
 */
final class CommandRecorder {
    /**
     * Every public method locks on this one private object, so recording calls coming from
     * different threads are written whole and never mixed.
     */
    private final Object lock = new Object();
    private BufferedWriter writer = null;
    private long lastWriteTime = 0;
    private IOException writeError = null;
    
    /**
     * Default constructor.
     */
    public CommandRecorder() {
    }
    
    /**
     * Opens this recorder and associates it with the
     * given file.
     * 
     * @param fileName The name of the file to associate with
     *  this recorder.
     */
    public final void open(String fileName) throws IOException {
        synchronized (lock) {
            if (fileName == null)
                throw new IllegalArgumentException();
            
            // Any file already open is closed first. Because close() also clears the stored error
            // and the time of the last write, each file starts afresh.
            close();
            
            writer = new BufferedWriter(new FileWriter(fileName));
        }
    }

    /**
     * Closes this recorder.
     */
    public final void close() {
        synchronized (lock) {
            try {
                // The NullPointerException thrown when nothing is open is caught here too, so
                // calling close() on a closed recorder does nothing.
                writer.close();
            } catch (Exception e) {
            } finally {
                writer = null;
                lastWriteTime = 0;
                writeError = null;
            }
        }
    }
    
    /**
     * Reports the open state of this recorder.
     * 
     * @return True if this recorder is open, false otherwise.
     */
    public final boolean isOpen() {
        synchronized (lock) {
            return (writer != null);
        }
    }
    
    /**
     * Writes a key press command to this recorder's file.
     * 
     * @param keyCode The code of the key.
     */
    public final void writeKeyPress(int keyCode) throws IOException {
        synchronized (lock) {
            writeLine("KP " + keyCode);
        }
    }
    
    /**
     * Writes a key released command to this recorder's file.
     * 
     * @param keyCode The code of the key.
     */
    public final void writeKeyRelease(int keyCode) throws IOException {
        synchronized (lock) {
            writeLine("KR " + keyCode);
        }
    }
    
    /**
     * Writes a mouse move command to this recorder's file.
     * 
     * @param x The x-coordinate of the move.
     * @param y The y-coordinate of the move.
     */
    public final void writeMouseMove(int x, int y) throws IOException {        
        synchronized (lock) {
            writeLine("MM " + x + " " + y);
        }
    }
    
    /**
     * Writes a mouse button press command to this recorder's file.
     * 
     * @param btnNo The number of the button pressed.
     * @param x The x-coordinate of the press.
     * @param y The y-coordinate of the press.
     */
    public final void writeButtonPress(int btnNo, int x, int y) throws IOException {
        synchronized (lock) {
            writeLine("BP " + btnNo + " " + x + " " + y);
        }
    }
    
    /**
     * Writes a mouse button release command to this recorder's file.
     * 
     * @param btnNo The number of the button released.
     * @param x The x-coordinate of the release.
     * @param y The y-coordinate of the release.
     */
    public final void writeButtonRelease(int btnNo, int x, int y) throws IOException {
        synchronized (lock) {
            writeLine("BR " + btnNo + " " + x + " " + y);
        }
    }
    
    /**
     * Writes a 'char input' command to this recorder's file.
     * This indicates that the specified character was entered.
     * 
     * @param c The character that was entered.
     */
    public final void writeCharInput(int c) throws IOException {
        synchronized (lock) {
            writeLine("CI " + c);
        }
    }
    
    /**
     * Writes the specified line to this recorder's file. If
     * any time has elapsed since the last line was written,
     * the 'wait' command is used to add a delay to the file's
     * timeline.
     * 
     * @param line The line to write to the file.
     */
    private void writeLine(String line) throws IOException {
        // Once a write has failed, the same exception is thrown again on every later write until
        // close() or open() resets it, so a broken file gets no more lines.
        if (writeError != null)
            throw writeError;
        
        // Writing to a closed recorder is quietly skipped.
        if (writer == null)
            return;
        
        /*
         * Write wait command to add delay. This is only done if
         * time has elapsed since the last time data was written
         * to the file.
         */
        
        try {
            long time = System.currentTimeMillis();
            long diff = 0;
            
            // A value of 0 means nothing has been written yet, so the first line gets no wait
            // before it.
            if (lastWriteTime > 0) {
                diff = time - lastWriteTime;
            }
            
            lastWriteTime = time;
            
            // A wait line comes before a command only when at least one millisecond has passed.
            // For example, lines written 250 ms apart give "W 250" followed by the command.
            if (diff > 0) {
                writer.write("W " + diff);
                writer.newLine();
            }
            
            writer.write(line);
            writer.newLine();
        } catch (IOException e) {
            writeError = e;
            throw e;
        }
    }
}
