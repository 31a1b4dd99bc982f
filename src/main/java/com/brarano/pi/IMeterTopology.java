/*
 * Contract for starting and stopping meter reading, with no arguments or results.
 */
package com.brarano.pi;

public interface IMeterTopology {

	public void startReading();
	
	public void stopReading();
}
