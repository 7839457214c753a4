/*
 * Receives datagrams on UDP port 1997 forever, starting a new ServerThread for each with the
 * shared socket and pool.
 */
package server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Server {
    public static final int PORT = 1997;

    public static void main(String[] args) throws IOException {
        DatagramSocket socket = new DatagramSocket(PORT);
        // The unbounded queue makes tasks beyond ten threads wait rather than be rejected.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        System.out.println("listening on UDP " + PORT);
        while (true) {
            // A fresh buffer per packet, as the packet passes to another thread; datagrams over
            // 1024 bytes are truncated.
            byte[] data = new byte[1024];
            DatagramPacket packet = new DatagramPacket(data, data.length);
            socket.receive(packet);
            new ServerThread(socket, executor, packet).start();
        }
    }
}
