/*
 * Callbacks that Serial and I2C run just before and after writing a request.
 */
package ru.p5277.controller.base.local.interfaces;

public interface DirectionHandler {
	
	public void beforeSend();
	public void afterSend();
	
}
