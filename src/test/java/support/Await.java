package support;

import java.util.function.BooleanSupplier;

/** Polls a condition until it holds or the time runs out. */
public class Await {
	public static boolean until(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
		return true;
	}
}
