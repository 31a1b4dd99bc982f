/*
 * An alert event carrying a numeric alert type, built either directly from timestamp, meter and
 * type or from a parsed tuple whose "type" key supplies the type.
 */
package com.brarano.base.event;

import java.util.Map;

public class AlertEvent extends Event {

	public final static String ALRT = "ALRT";
	public final static long ALERT_TYPE_MISSING_DATA = 1L;

	public AlertEvent(long ts, long meter, long alertType) {

		super(ALRT, ts, meter);

		this.alertType = alertType;
	}

	public AlertEvent(String cid) {
		super(cid);
	}

	@Override
	public void setValues(Map<String, Object> tuple) {
		super.setValues(tuple);
		this.alertType = getLong(tuple.get("type"));
	}

	@Override
	public Event newInstance() {
		return new AlertEvent(ALRT);
	}

	@Override
	public String getJson() {
		return null;
	}

	private long alertType;

	public long getType() {
		return alertType;
	}

	@Override
	public String toString() {

		String s = super.toString();

		// Only ALERT_TYPE_MISSING_DATA has a name; any other type prints as INVALID plus its
		// number, e.g. type 2 gives " INVALID: 2".
		return s
				+ (this.getType() == ALERT_TYPE_MISSING_DATA ? " missingData"
						: " INVALID: " + this.getType());
	}
}
