/*
 * Pumps packets between a UDP socket and a TCP socket carrying WebSocket-style frames, using
 * shared WebRouteClient state. Type 0 reads datagrams, records the sender as remote, forwards each
 * as a binary frame and sends periodic pings. The default type reads frames and sends binary
 * payloads to remote. It answers pings and ignores pongs, and it reconnects with a growing delay
 * when the socket is closed or missing. Both loops stop once closed is set.
 */
package adblock;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

import f.WsFrame;
import kotlin.jvm.internal.Intrinsics;

public final class PumpTask implements Runnable {
	public final int type;
	public final WebRouteClient client;

	public PumpTask(final WebRouteClient client, final int n) {
		this.type = n;
		this.client = client;
	}

	@Override
	public final void run() {
		switch (this.type) {
		default: {
			final WebRouteClient client = this.client;
			while (true) {
				// The delay resets to 1000 ms only after a successful connect breaks out of the
				// inner loop.
				long n = 1000L;
				while (true) {
					if (!client.closed) {
						final Socket socket = client.socket;
						if (socket != null && !socket.isClosed()) {
							try {
								final InputStream inputStream = socket.getInputStream();
								Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
								final WsFrame readFrame = AppUtils.readFrame(inputStream);
								final int opcode = readFrame.opcode;
								// Opcode 2 (binary) is forwarded, 9 (ping) is answered, and 10
								// (pong) is skipped. Any other opcode, including close, throws,
								// which closes the socket and leads to a reconnect.
								if (opcode != 2) {
									if (opcode != 9) {
										if (opcode != 10) {
											throw new IOException("closed");
										}
										continue;
									}
									// answer a ping with a pong
									client.sendFrame(10, (byte[]) readFrame.payload);
									continue;
								}
								final SocketAddress remote = client.remote;
								// Until a datagram has arrived, remote is null and binary payloads
								// are dropped.
								if (remote != null) {
									final byte[] payload = (byte[]) readFrame.payload;
									client.udp.send(new DatagramPacket(payload, payload.length, remote));
								}
								continue;
							}
							catch (final IOException ex2) {
								try {
									// Closing the socket makes the next pass see isClosed and go
									// to the reconnect branch.
									socket.close();
								}
								catch (final Throwable ignored) {}
								continue;
							}
						}
						// reconnect, doubling the delay after each failure up to 30 seconds
						try {
							Thread.sleep(n);
							// If closed was set during the sleep, control falls through to the
							// final close and return. An InterruptedException during the sleep
							// ends the pump the same way.
							if (!client.closed) {
								client.socket = client.connect();
								break;
							}
						}
						catch (final InterruptedException ex) {}
						catch (final Exception ex3) {
							// Consecutive failed connects wait 1000, 2000, 4000, 8000 and 16000
							// ms. The next doubling gives 32000, which is capped to 30000 ms.
							n *= 2L;
							if (n > 30000L) {
								n = 30000L;
							}
							continue;
						}
					}
					try {
						final Socket socket = client.socket;
						if (socket != null) {
							socket.close();
						}
					}
					catch (final Throwable ignored) {}
					return;
				}
			}
		}
		case 0: {
			final WebRouteClient client = this.client;
			// The buffer is one byte larger than the 2048 limit. A datagram that fills all 2049
			// bytes is treated as oversized and dropped, not forwarded truncated.
			final byte[] array = new byte[2049];
			while (!client.closed) {
				final DatagramPacket datagramPacket = new DatagramPacket(array, array.length);
				try {
					client.udp.receive(datagramPacket);
				}
				catch (final IOException ex4) {
					// A receive error ends this loop for good.
					return;
				}
				if (datagramPacket.getLength() <= 2048) {
					client.remote = datagramPacket.getSocketAddress();
					final byte[] copy = Arrays.copyOf(array, datagramPacket.getLength());
					Intrinsics.checkNotNullExpressionValue(copy, "copyOf(...)");
					client.sendFrame(2, copy);
					// Milliseconds from System.nanoTime. Pings are only checked after forwarding a
					// datagram, so an idle link sends none.
					final long n2 = System.nanoTime() / 1000000;
					// send a ping at most every 30 seconds
					if (n2 - client.lastPingMillis > 30000L) {
						client.lastPingMillis = n2;
						client.sendFrame(9, new byte[0]);
					}
				}
			}
		}
		}
	}
}
