/*
 * Runs SplitStreamTestNode's main while standard error goes into a byte buffer, then checks the
 * captured report: no " missed " text, and exactly 240 lines reporting an item 1 to 8 received.
 */
package splitstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import test.SplitStreamTestNode;

/** Job 3: SplitStreamTestNode's run as its users start it, judged by the report it prints. */
public class SplitStreamTest {

	@Test
	public void everyNodeReportsEveryItemReceived() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		System.setErr(new PrintStream(report, true));
		try {
			SplitStreamTestNode.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		String printed = report.toString();
		int received = 0;
		// \R matches any line break, so each report line counts once, and " received 9" would not
		// match.
		for (Matcher m = Pattern.compile(" received [1-8]\\R").matcher(printed); m.find();)
			received++;
		assertFalse("an item was missed", printed.contains(" missed "));
		assertEquals("30 nodes x 8 items received", 240, received);
	}
}
