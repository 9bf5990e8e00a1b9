/*
 * Reads one input stream line by line on its own thread and logs each line: lines on Channel out
 * at info, lines on Channel err at error. Reading stops only when the stream reports its end, so
 * the thread runs until the producing side closes it.
 */
package de.bravania.starter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread zum Loggen von Out-/Errorstreams der verschiedenen Ausfuehrungszweige
 */
public class StreamReaderThread extends Thread {
	public static enum Channel{out,err};
	final private static Logger LOG = LoggerFactory.getLogger(StreamReaderThread.class);
	private BufferedReader in;
	private Channel channel;
	
	
	public StreamReaderThread(InputStream in,Channel channel) {
		super("IOReader: " + channel);
		// No charset is given, so bytes are decoded with the platform default charset.
		this.in = new BufferedReader(new InputStreamReader(in));
		this.channel = channel;
	}
	
	@Override
	public void run() {
		LOG.trace(channel + ": Lesezyklus des Streams gestartet");
		
		String line=null;
		try {
			// Loggen des InputStreams auf der entsprechenden Loglevelstufe (info bzw. error)
			switch(channel){
				case out :
					while((line=in.readLine())!=null)
						LOG.info(line);
					break;
				case err:
					while((line=in.readLine())!=null)
						LOG.error(line);
					break;
				default:
					while((line=in.readLine())!=null)
						LOG.warn(channel + ": " + line);
			}
		} catch (IOException e) {
			// A read failure ends the loop; it is logged rather than rethrown, so the thread
			// simply finishes.
			LOG.error(channel + ": Stream unerwartet beendet: " + e.getLocalizedMessage(), e);
		}
		LOG.trace(channel + ": Lesezyklus des Streams beendet");
		
	}

}
