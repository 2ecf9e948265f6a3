/*
 * Checks how SynchronizedBuffer groups FEC packets by file and hands them out, and which groups
 * FECDecoder refuses. The first test traces a buffer with k = 2 through packet arrivals and two
 * getNext calls. The second encodes 104 random files, corrupts three of them, and checks that the
 * decoder writes exactly the other files, in order, through a pipe into a BufferedMediaStream.
 */
package mediaClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.LinkedList;
import java.util.Random;

import messages.FECMessage;

import org.junit.Test;

import com.onionnetworks.fec.DefaultFECCodeFactory;
import com.onionnetworks.fec.FECCode;
import com.onionnetworks.util.Buffer;

/** The rules the stream rests on: SynchronizedBuffer's groups and FECDecoder's rejections. */
public class BufferRulesTest {

	static FECMessage packet(int file, int index) {
		return new FECMessage(file, index, new byte[512]);
	}

	@Test
	public void bufferKeepsKPacketsAFileAndHandsOutCompleteGroupsInOrder() {
		SynchronizedBuffer b = new SynchronizedBuffer(2);
		b.addObject(packet(1, 0));
		b.addObject(packet(1, 3));
		// File 1 already holds its k = 2 packets, indices 0 and 3, so packet 2 is not kept; the
		// group's second entry below is still index 3.
		b.addObject(packet(1, 2));
		b.addObject(packet(0, 1));
		assertEquals(1, b.bufferSize());
		b.addObject(packet(2, 0));
		b.addObject(packet(2, 1));
		b.addObject(packet(3, 1));
		b.addObject(packet(4, 0));
		b.addObject(packet(4, 2));
		assertEquals(3, b.bufferSize());

		// the incomplete first group (file 0) is thrown out; reading stops at file 3
		LinkedList<LinkedList<FECMessage>> groups = b.getNext();
		assertEquals(2, groups.size());
		assertEquals(1, groups.get(0).getFirst().getFileIndex());
		assertEquals(2, groups.get(0).size());
		assertEquals(3, groups.get(0).get(1).getFecIndex());
		assertEquals(2, groups.get(1).getFirst().getFileIndex());

		// packets of files already handed out or thrown away start no new group
		b.addObject(packet(0, 2));
		b.addObject(packet(0, 3));
		b.addObject(packet(2, 2));
		b.addObject(packet(2, 3));
		assertEquals(3, b.bufferSize());
		// File 3 is now the first group and still incomplete, so it is thrown out as file 0 was,
		// leaving file 4 as the only group handed out.
		groups = b.getNext();
		assertEquals(1, groups.size());
		assertEquals(4, groups.get(0).getFirst().getFileIndex());
		// With every group handed out or thrown away, getNext returns an empty list.
		assertEquals(0, b.getNext().size());
	}

	@Test
	public void decoderRestoresFilesAndSkipsBadGroups() throws Exception {
		// A k = 2, n = 4 code: each 1024-byte file is split into two 512-byte sources and encoded
		// into four 512-byte packets, any two of which restore it.
		FECCode code = DefaultFECCodeFactory.getDefault(8).createFECCode(2, 4);
		Random r = new Random(3);
		SynchronizedBuffer buffer = new SynchronizedBuffer(2);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		for (int file = 0; file < 104; file++) {
			byte[] src = new byte[1024];
			r.nextBytes(src);
			byte[] enc = new byte[4 * 512];
			Buffer[] repair = new Buffer[4];
			for (int i = 0; i < 4; i++)
				repair[i] = new Buffer(enc, i * 512, 512);
			code.encode(new Buffer[] { new Buffer(src, 0, 512), new Buffer(src, 512, 512) }, repair,
					new int[] { 0, 1, 2, 3 });
			// The second index is offset from the first by 1 to 3, so the pair never repeats an
			// index; for file 5, first is 1 and second is (1 + 1 + 1) % 4 = 3.
			int first = file % 4, second = (first + 1 + file / 4 % 3) % 4;
			byte[] data = repair[second].getBytes();
			// Files 10, 20 and 30 get a repeated index, 100-byte data and index 4, which is
			// outside 0 to 3; none of them is written to expected, so the decoder must skip all
			// three.
			if (file == 10)
				second = first;
			else if (file == 20)
				data = new byte[100];
			else if (file == 30)
				second = 4;
			else
				expected.write(src);
			buffer.addObject(new FECMessage(file, first, repair[first].getBytes()));
			buffer.addObject(new FECMessage(file, second, data));
		}
		PipedOutputStream po = new PipedOutputStream();
		BufferedMediaStream pi = new BufferedMediaStream(new PipedInputStream(po), 500 * 1024, 350000);
		PlayerWindow win = new PlayerWindow("localhost", "test");
		win.setStream(pi);
		FECDecoder decoder = new FECDecoder(2, 4, 8, 512, buffer, po, win);
		decoder.start();
		byte[] got = new byte[expected.size()];
		// read may return fewer bytes than asked for, so the loop keeps reading until all of the
		// expected bytes are in.
		for (int off = 0; off < got.length;)
			off += pi.read(got, off, got.length - off);
		decoder.killThread();
		assertArrayEquals(expected.toByteArray(), got);
		// After the pause, no bytes are waiting, so the skipped groups wrote nothing past the
		// expected data.
		Thread.sleep(300);
		assertTrue(pi.available() == 0);
	}
}
