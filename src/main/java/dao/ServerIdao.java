/*
 * Declares the heartbeat, forwarding and cache-check operations, each given the shared UDP socket.
 */
package dao;

import java.net.DatagramSocket;

public interface ServerIdao {
	String receiveBeat(DatagramSocket socket, String code, String ip);

	Boolean transmitData(DatagramSocket socket, String data, String to_code);

	void checkCache(DatagramSocket socket, String code);
}
