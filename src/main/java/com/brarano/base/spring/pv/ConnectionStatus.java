/*
 * Three-level connection status with no behaviour: GREEN, YELLOW or RED.
 */
package com.brarano.base.spring.pv;

public enum ConnectionStatus {
	GREEN,YELLOW, RED
}
