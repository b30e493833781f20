/*
 * Part of the stand-in for CloudWatch (not to be had here): what the stand-in measured for one VM
 * and one metric, in five-second slots grouped by minute, read back as one datapoint a minute.
 */
package standin.sipcloud;

import java.util.HashMap;
import java.util.Map;

class Meter {

	private static final int SLOTS = 12;
	private final Map<Long, double[]> minutes = new HashMap<Long, double[]>();

	private double[] slots(long millis) {
		return minutes.computeIfAbsent(millis / 60000, m -> new double[SLOTS]);
	}

	/** Adds an amount (bytes) to the current slot. */
	synchronized void add(double amount) {
		long now = System.currentTimeMillis();
		slots(now)[(int) (now / 5000 % SLOTS)] += amount;
	}

	/** Sets a sampled level (CPU percent) for the current slot. */
	synchronized void set(double level) {
		long now = System.currentTimeMillis();
		slots(now)[(int) (now / 5000 % SLOTS)] = level;
	}

	/**
	 * Average and maximum over the slots of the minute that starts at the given millis; the current
	 * minute counts only its elapsed slots.
	 */
	synchronized double[] minute(long minuteStart) {
		double[] s = minutes.getOrDefault(minuteStart / 60000, new double[SLOTS]);
		long now = System.currentTimeMillis();
		int count = now / 60000 == minuteStart / 60000 ? (int) (now / 5000 % SLOTS) + 1 : SLOTS;
		double sum = 0, max = 0;
		for (int i = 0; i < count; i++) {
			sum += s[i];
			max = Math.max(max, s[i]);
		}
		return new double[] { sum / count, max };
	}
}
