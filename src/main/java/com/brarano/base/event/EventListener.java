/*
 * Single callback receiving each Event as it arrives.
 */
package com.brarano.base.event;

public interface EventListener {

	void eventArrived(Event e);

}
