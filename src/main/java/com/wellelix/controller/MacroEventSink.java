package com.wellelix.controller;

/**
 * The listener interface for a class to receive macro input events.
 */
public interface MacroEventSink
{
	/**
	 * Callback to execute when a key is pressed.
	 * 
	 * @param key
	 * 		The key code to press.
	 */
	void keyPressed(int key);
	/**
	 * Callback to execute when a key is released.
	 * 
	 * @param key
	 * 		The key code to release.
	 */
	void keyReleased(int key);
	/**
	 * Callback to execute when the mouse pointer is moved.
	 * 
	 * @param x
	 * 		The x-coordinate.
	 * @param y
	 * 		The y-coordinate.
	 */
	void mouseMoved(int x, int y);
	/**
	 * Callback to execute when a mouse button is pressed.
	 * 
	 * @param x
	 * 		The x-coordinate.
	 * @param y
	 * 		The y-coordinate.
	 * @param button
	 * 		The button to press.
	 */
	void mousePressed(int x, int y, int button);
	/**
	 * Callback to execute when a mouse button is released.
	 * 
	 * @param x
	 * 		The x-coordinate.
	 * @param y
	 * 		The y-coordinate.
	 * @param button
	 * 		The button to release.
	 */
	void mouseReleased(int x, int y, int button);
	/**
	 * Callback to execute for a character input (CI) command.
	 * 
	 * @param character
	 * 		The character code of the command.
	 */
	void charInput(int character);
	/**
	 * Callback to execute when the macro player has finished executing the list of commands.
	 */
	void onFinished();
}
