/*
 * Streams a file from a loopback MediaServer to two clients, one of which drops 30% of its
 * packets, and checks what each decoder writes. It then drives PlayerWindow's button over endless
 * silent MP3 frames. The @BeforeClass step sends the file and waits until the lossless buffer
 * holds all 300 files, so the read tests start only after that. Each client pipes its FECDecoder
 * output into a BufferedMediaStream, and the tests read from that stream.
 */
package mediaClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import mediaServer.MediaServer;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Await;
import support.MediaNet;

/**
 * Jobs 6 and 7: a MediaServer on loopback sends a file to two clients joined as
 * MediaClient.createClientNodes joins them, one of them dropping 30% of the packets.
 */
public class StreamTest {
	static final int FILES = 300;
	/**
	 * The content is 300 bytes short of 300 KiB, so the last 1024-byte file is padded with zeros;
	 * Arrays.copyOf below builds the same zero-padded copy to compare against.
	 */
	static byte[] content = new byte[FILES * 1024 - 300];
	static SynchronizedBuffer losslessBuffer = new SynchronizedBuffer(2);
	static BufferedMediaStream lossless, lossy;

	/**
	 * Joins a client on the given port, then starts a decoder that writes restored files into a
	 * pipe; the tests read the returned end of that pipe.
	 */
	static BufferedMediaStream client(int port, SynchronizedBuffer buffer, double dropProb) throws Exception {
		MediaNet.client(port, buffer, dropProb);
		PipedOutputStream po = new PipedOutputStream();
		BufferedMediaStream pi = new BufferedMediaStream(new PipedInputStream(po), 500 * 1024, 350000);
		PlayerWindow win = new PlayerWindow("localhost", "Muse Stream");
		win.setStream(pi);
		new FECDecoder(2, 4, 8, 512, buffer, po, win).start();
		return pi;
	}

	@BeforeClass
	public static void stream() throws Exception {
		MediaServer server = MediaNet.server();
		lossless = client(9001, losslessBuffer, 0);
		lossy = client(9002, new SynchronizedBuffer(2), 0.3);
		Thread.sleep(2000);
		// A fixed seed gives the same content on every run.
		new Random(7).nextBytes(content);
		File f = File.createTempFile("stream", ".bin");
		f.deleteOnExit();
		Files.write(f.toPath(), content);
		server.encodeFile(f.getPath());
		// the decoder throws out an incomplete first group, so read only once all has arrived
		assertTrue(Await.until(() -> losslessBuffer.bufferSize() == FILES, 60000));
		Thread.sleep(1000);
	}

	/** Reads until nothing more comes for two seconds; blocking reads let the decoder write on. */
	static byte[] readAll(final BufferedMediaStream in) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The reader is a daemon thread, so a read that blocks after the last byte cannot keep the
		// JVM alive.
		Thread reader = new Thread(() -> {
			byte[] b = new byte[4096];
			try {
				// Reading stops when read returns 0 or -1, or when it throws.
				for (int n; (n = in.read(b)) > 0;)
					out.write(b, 0, n);
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// Size starts at -1, so there is at least one two-second wait; the loop ends when a whole
		// wait adds no bytes.
		for (int size = -1; size != out.size();) {
			size = out.size();
			Thread.sleep(2000);
		}
		return out.toByteArray();
	}

	@Test
	public void theClientGetsTheFileOnce() throws Exception {
		// Without drops, the output must equal the padded content exactly, so no file is missing
		// or repeated.
		assertArrayEquals(Arrays.copyOf(content, FILES * 1024), readAll(lossless));
	}

	@Test
	public void withDropsEveryRestoredFileIsExactAndOnce() throws Exception {
		byte[] padded = Arrays.copyOf(content, FILES * 1024);
		// Maps each 1024-byte chunk of the padded content to its file number; ByteBuffer equality
		// compares contents, so a received chunk looks up its file.
		Map<ByteBuffer, Integer> index = new HashMap<ByteBuffer, Integer>();
		for (int i = 0; i < FILES; i++)
			index.put(ByteBuffer.wrap(padded, i * 1024, 1024).slice(), i);
		byte[] got = readAll(lossy);
		assertEquals(0, got.length % 1024);
		int previous = -1;
		// Each chunk must be a known file with a higher number than the one before, so files come
		// in order and none is repeated.
		for (int off = 0; off < got.length; off += 1024) {
			Integer i = index.get(ByteBuffer.wrap(got, off, 1024).slice());
			assertTrue("chunk at " + off + " is a file, after the one before", i != null && i > previous);
			previous = i;
		}
		// a file is lost only when three of its four packets are dropped: about 8% of them
		assertTrue("most files restored, not all: " + got.length / 1024,
				got.length / 1024 > FILES * 3 / 4 && got.length / 1024 < FILES);
	}

	/** An MPEG-1 layer III frame of silence: 128 kbit/s at 44.1 kHz, 417 bytes. */
	static final byte[] FRAME = Arrays.copyOf(new byte[] { (byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64 }, 417);

	/**
	 * Takes the first JButton in the window's content pane, which the tests click to stop and
	 * start playback.
	 */
	static JButton button(PlayerWindow win) {
		return (JButton) Arrays.stream(win.getContentPane().getComponents())
				.filter(c -> c instanceof JButton).findFirst().get();
	}

	@Test
	public void stopEndsPlaybackAndPlayGoesOnWithTheStream() throws Exception {
		// endless silent frames, written into a pipe from another thread as MediaClient's
		// decoder writes
		final AtomicLong written = new AtomicLong();
		// po.write blocks while the pipe is full, so written grows only as fast as the player
		// reads.
		final PipedOutputStream po = new PipedOutputStream();
		PipedInputStream pi = new PipedInputStream(po);
		Thread writer = new Thread(() -> {
			try {
				while (true) {
					po.write(FRAME);
					written.addAndGet(FRAME.length);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		writer.setDaemon(true);
		PlayerWindow win = new PlayerWindow("localhost", "Muse Stream");
		win.setStream(new BufferedMediaStream(pi, 4096, 4096));
		win.play();
		writer.start();
		// More than 100000 bytes written shows that playback is consuming the stream.
		assertTrue("playing", Await.until(() -> written.get() > 100000, 10000));
		final JButton button = button(win);
		SwingUtilities.invokeAndWait(button::doClick);
		Thread.sleep(1500);
		// After a 1.5-second settle, the counter must stay still for another 1.5 seconds while
		// playback is stopped.
		final long stopped = written.get();
		Thread.sleep(1500);
		assertEquals("nothing read once stopped", stopped, written.get());
		// An IOException would end the writer's loop, so a live writer means it is blocked waiting
		// rather than failed.
		assertTrue("the decoder's writes wait while stopped", writer.isAlive());
		SwingUtilities.invokeAndWait(button::doClick);
		assertTrue("playing again", Await.until(() -> written.get() > stopped + 100000, 10000));
	}

	@Test
	public void afterAFailedPlaybackPlayStartsItAgain() throws Exception {
		// silent frames read directly; one read fails once 20000 bytes are read
		final AtomicLong read = new AtomicLong();
		final AtomicBoolean failed = new AtomicBoolean();
		// The stream cycles through FRAME's bytes forever; compareAndSet makes the bulk read throw
		// only once, the first time past 20000 bytes.
		InputStream frames = new InputStream() {
			@Override
			public int read() {
				return FRAME[(int) (read.getAndIncrement() % FRAME.length)] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (read.get() > 20000 && failed.compareAndSet(false, true))
					throw new IOException("broken frame");
				for (int i = 0; i < len; i++)
					b[off + i] = (byte) read();
				return len;
			}
		};
		PlayerWindow win = new PlayerWindow("localhost", "Muse Stream");
		win.setStream(new BufferedMediaStream(frames, 4096, 4096));
		final JButton button = button(win);
		win.play();
		// Once the failure has been handled, the button's text is back to Play.
		assertTrue("failed", Await.until(() -> failed.get() && button.getText().equals("Play"), 10000));
		SwingUtilities.invokeAndWait(button::doClick);
		assertTrue("playing again", Await.until(() -> read.get() > 100000, 10000));
	}
}
