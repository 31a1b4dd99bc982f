/*
 * Counts messages. Each call to count that comes at least a minute after the last log writes the
 * messages since that log, the total in thousands, the rate and the heap use.
 */
package com.brarano.base.spring;

public class WaCounter {
	private static final WaLogger logger = new WaLogger(WaCounter.class);

	private long startTs;
	private long lastTs;
	private long messages = 0;
	private long lastMessages = 0;
	private String name;
	private Runtime runtime;
	private static final int mb = 1024*1024;
	
	public WaCounter(String name) {
		startTs = System.currentTimeMillis();
		lastTs = startTs;
		this.name = name;
		runtime = Runtime.getRuntime();
	}
	public void count() {
		messages++;
		long now = System.currentTimeMillis();
		long ms = now - lastTs; 
		// ms is at least 60000 here, so ms/1000 is never zero in the rate; e.g. 120000 messages in
		// 60 s gives 2000 msg/s.
		if (ms >= 60*1000) { //every minute
			long processed = messages - lastMessages;
			String memory = " MEM: " + (runtime.totalMemory() - runtime.freeMemory()) / mb + " of " + runtime.totalMemory() / mb + "/" + runtime.maxMemory() / mb + " MB heap used";
			logger.info("{}: {} of {}k messages processed in {} sec = {} msg/s" + memory,
						name, processed, messages/1000, ms/1000, processed / (ms/1000));
			lastTs = now;
			lastMessages = messages;
		} 
	}
	public long getMessagesPerMS() {
		// Long division truncates: 500 messages over 1000 ms give 0.
		return messages / (System.currentTimeMillis() - startTs);
	}
	public long getCount() {
		return messages;
	}
}
