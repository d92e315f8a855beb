package com.wellelix.controller;

/**
 * The listener interface for a class to receive the connection, capture and macro events of a {@link RemoteDesktopPanel}.
 */
public interface ControllerListener
{
	/**
	 * Callback to execute when the connection ends without a call to disconnect.
	 */
	void onConnectionLost();
	/**
	 * Callback to execute when the connection is made.
	 */
	void onConnected();
	/**
	 * Callback to execute when the connection is closed or fails to open.
	 */
	void onDisconnected();
	/**
	 * Callback to execute when the capture to an AVI file has stopped.
	 */
	void onCaptureStopped();
	/**
	 * Callback to execute when the macro playback is stopped by hand.
	 */
	void onPlaybackCancelled();
	/**
	 * Callback to execute when the macro playback has ended.
	 */
	void onPlaybackStopped();
	/**
	 * Callback to execute when the macro recording file is closed.
	 */
	void onRecordingClosed();
	/**
	 * Callback to execute when the macro recording has ended.
	 */
	void onRecordingStopped();
	/**
	 * Callback to execute while a frame is received.
	 * 
	 * @param value
	 * 		The percentage of the frame received.
	 */
	void setProgress(int value);
}
