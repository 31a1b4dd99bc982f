/*
 * Pairs a meter id with its connection status in a mutable bean that has a no-argument constructor
 * and setters.
 */
package com.brarano.base.spring.pv;

public class HubMeterStatus {
    private long meterId;
	private ConnectionStatus status;

    public HubMeterStatus() {
    }

    public HubMeterStatus(long meterId, ConnectionStatus status) {
		this.status = status;
        this.meterId = meterId;
	}

    public ConnectionStatus getStatus() {
        return status;
    }

    public void setStatus(ConnectionStatus status) {
        this.status = status;
    }

    public long getMeterId() {
        return meterId;
    }

    public void setMeterId(long meterId) {
        this.meterId = meterId;
    }

}
