/*
 * Thread that decodes voice packets with an IVoiceCodec and writes the PCM to an AudioTrack. run
 * busy-polls a queue of Base64 strings filled by writeData(String). process instead blocks on a
 * bounded queue of byte packets filled by writeData(byte[]) and recycles the holder objects.
 * codec, audioTrack and the queues must be set before start; stopCallback interrupts, joins and
 * clears the string queue.
 */
package com.zalleria.powwow.android.voice;

import android.media.AudioTrack;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StreamPlayer extends Thread {

	public final static int sampleRate = 44100;
	public static final int bytesPerSample = 2;
	public static final int nChannels = 1;

	private IVoiceCodec codec;

	private byte[] decodedData;
	private AudioTrack audioTrack;

	volatile boolean running;
	private static String logTag = "StreamPlayer";
	public ConcurrentLinkedQueue<String> streamPackets;
	private ArrayBlockingQueue<QueuedPacket> packetQueue;
	private LinkedBlockingQueue<QueuedPacket> recyclePool;

	private class QueuedPacket {
		byte[] data;
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		audioTrack.play();
		running = true;

		int availableSize = 0;
		while (!isInterrupted()) {
			availableSize = streamPackets.size();
			String onePacket = streamPackets.poll();
			if(onePacket != null) {
				try
				{
					byte[] rawPacket = Base64.decode(onePacket, Base64.DEFAULT);
					this.decodedData = codec.decode(rawPacket);
					if(decodedData != null) {
						audioTrack.write(decodedData, 0, decodedData.length);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// Logs the backlog only when the pending count is a nonzero multiple of 1000, e.g.
			// 2000.
			if(availableSize > 0 && (availableSize % 1000) == 0) {
				Log.e(logTag, "Remains Packet Size : " + availableSize);
			}
		}

		audioTrack.stop();
		audioTrack.release();
	}

	public void process(){
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		audioTrack.play();
		QueuedPacket packet = null;
		while (!isInterrupted()) {
			try {
				packet = packetQueue.take();
			} catch (InterruptedException ignore) {
				// take clears the interrupt flag when it throws; setting it again ends the loop.
				this.interrupt();
				continue;
			}
			this.decodedData = codec.decode(packet.data);
			recyclePool.add(packet);
			if(decodedData != null) {
				audioTrack.write(decodedData, 0, decodedData.length);
			}
		}

		audioTrack.stop();
		audioTrack.release();
	}

	public void writeData(String audioData) {
		// Strings are dropped until run has set running.
		if(running) {
			try {
				streamPackets.add(audioData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void writeData(byte[] playRecordData) {
		QueuedPacket packet = recyclePool.poll();
		if(packet == null) {
			packet = new QueuedPacket();
		}
		// Stores the caller's array itself, so the caller must not overwrite it before it is
		// decoded.
		packet.data = playRecordData;
		try {
			// Waits at most 10 ms for room; if none frees up, this PCM packet is dropped.
			if(!packetQueue.offer(packet, 10, TimeUnit.MILLISECONDS)) {
				// queue full, return the packet to the pool
				recyclePool.add(packet);
			}
		} catch (InterruptedException ignore) {
			// keep the calling thread's interrupt status
			Thread.currentThread().interrupt();
		}
	}

	public void startCallback() {
		start();
	}

	public void stopCallback() {
		try {
			this.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.streamPackets.clear();
	}
	

}
