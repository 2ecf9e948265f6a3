package mediaClient;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.JavaSoundAudioDeviceFactory;
import javazoom.jl.player.NullAudioDevice;
import javazoom.jl.player.advanced.AdvancedPlayer;
import javazoom.jl.player.advanced.PlaybackEvent;
import javazoom.jl.player.advanced.PlaybackListener;

/**
 * A Player window for viewing a stream.
 */
public class PlayerWindow extends JFrame implements ActionListener, Runnable {
	private JLabel server;
	private JLabel title;
	private JButton play;
	private JLabel status;
	private JPanel test;
	private int[] visualSize = {76,15};

	private volatile boolean playState;

	private AdvancedPlayer player = null;
	private BufferedMediaStream in = null;
	private Thread thread = null;

	public PlayerWindow(String hostname, String topic){
		super("SplitStream Media Player");
		Container c = getContentPane();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		c.setLayout(layout);

		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.gridwidth = 2;
		
		try {
			server = new JLabel(InetAddress.getLocalHost().getCanonicalHostName() + " Connected to server (" + hostname + ")");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			server = new JLabel("error...");
		}
		c.add(server, constraints);
		constraints.gridy++;

		title = new JLabel("Streaming " + topic);
		c.add(title, constraints);
		constraints.gridy++;

		play = new JButton("Play");
		play.addActionListener(this);
		c.add(play, constraints);
		constraints.gridx = 0; 
		constraints.gridy++;

		status = new JLabel("Press play to begin stream");
		c.add(status, constraints);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy++;
		// The panel spans four columns and stretches horizontally, unlike the two-column rows
		// above.
		constraints.gridwidth = 4;

		test = new JPanel();
		test.setPreferredSize(new Dimension(256,128));
		test.setLayout(new BorderLayout());
		c.add(test, constraints);
		
		pack();

		playState = false;
	}

	public void actionPerformed(ActionEvent e){
		if( e.getSource() == play ){
			if(playState){
				// stop: the playback thread waits in its stream, so the decoder's writes wait too
				play.setText("Play");
				setStatus("Stopped");
				playState = false;
			}
			else {
				// A press while stopped plays on from where the stream was left.
				play();
			}
		}
	}

	/**
	 * Sets stream.
	 */
	public void setStream(BufferedMediaStream in){
		this.in = in;
	}

	/**
	 * Sets status message.
	 */
	public void setStatus(String stat){
		status.setText(stat);
	}

	/**
	 * Returns true if there is still enough data in the buffer, returns false otherwise
	 */
	public boolean bufferFilled(){
		// Needs setStream to have been called first; the decoder polls this to decide whether to
		// decode more.
		return in.bufferFilled();	
	}


	/**
	 * Plays the file input stream
	 */
	public void play(){
		// Playback blocks until the stream ends, so it runs on its own thread rather than the
		// Swing event thread.
		// playState is set here, so a second press already finds it set; a stopped playback
		// thread waits in its stream and goes on, and only without one is a new one started.
		synchronized(this){
			playState = true;
			notifyAll();
		}
		if(thread == null || !thread.isAlive()){
			thread = new Thread(this);
			thread.start();
		}
		play.setText("Stop");
	}

	/** Plays the stream on an audio device, falling back to a silent one. */
	public void run() {
		JavaSoundAudioDeviceFactory factory = new JavaSoundAudioDeviceFactory();
		AudioDevice device = null;
		try {
			device = factory.createAudioDevice();
		} catch (JavaLayerException e) {
			// Without a sound device the stream is still read, silently, so the decoder keeps
			// being drained.
			device = new NullAudioDevice();
		}
		try {
			setStatus("Buffering ...");
			// Reads wait while stopped; the player's close leaves in open.
			player = new AdvancedPlayer(new FilterInputStream(in) {
				public int read(byte[] b, int off, int len) throws IOException {
					synchronized(PlayerWindow.this){
						while(!playState){
							try {
								PlayerWindow.this.wait();
							} catch (InterruptedException e) {
								throw new InterruptedIOException();
							}
						}
					}
					return super.read(b, off, len);
				}

				public void close() {}
			}, device);
			// play() blocks until the stream ends or fails, so the listener below is attached only
			// afterwards.
			player.play();
		} catch (JavaLayerException e) {
			System.out.println(e.getMessage());
			// a failed thread is no longer one that play() could wake
			thread = null;
			if(playState){
				// shown unless the user stopped playback; Play starts it again
				setStatus("Playback failed: " + e.getMessage());
				play.setText("Play");
				playState = false;
			}
		}
		
		if(player != null) player.setPlayBackListener(new PlaybackHandler());
	}

	private class PlaybackHandler extends PlaybackListener {
		public void playbackStarted(PlaybackEvent e) {
		}

		public void playbackFinished(PlaybackEvent e) {
		}
	}

	
}
