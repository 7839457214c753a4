/*
 * Starts the real Server.main in a daemon thread and checks its replies and database rows; a
 * client socket on port 1996 records each datagram the server sends and, while ack is true,
 * answers receiveOK to port 1995. Messages are "1,code" for a heartbeat and "2,code,text" for
 * forwarding, which arrives as "3,text". The tests share got, ack and database rows, so each first
 * sends its own heartbeat.
 */
package server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import util.DBUtils;

//通过真正的启动类测试：服务器在 127.0.0.1:1997 监听
class ServerTest {
    //在1996端口收数据的客户端，ack为true时向1995端口回复receiveOK
    static final List<String> got = new CopyOnWriteArrayList<>();
    /**
     * Written by test threads and read by the receiver thread.
     */
    static volatile boolean ack;

    @BeforeAll
    static void start() throws Exception {
        DatagramSocket client = new DatagramSocket(1996);
        Thread receiver = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                    client.receive(packet);
                    got.add(new String(packet.getData(), 0, packet.getLength()));
                    if (ack) {
                        byte[] ok = "receiveOK".getBytes();
                        client.send(new DatagramPacket(ok, ok.length, InetAddress.getLoopbackAddress(), 1995));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        receiver.setDaemon(true);
        receiver.start();
        Thread server = new Thread(() -> {
            try {
                Server.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        // No readiness signal exists, so this waits for the server to bind its port before the
        // first request.
        Thread.sleep(1000);
    }

    /**
     * Sends from an ephemeral port and waits up to 30 seconds for a single reply, failing the test
     * on timeout.
     */
    static String ask(String message) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(30000);
            byte[] data = message.getBytes();
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), Server.PORT));
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            socket.receive(reply);
            return new String(reply.getData(), 0, reply.getLength());
        }
    }

    @Test
    void heartBeatRecordsIpAndTime() throws Exception {
        assertEquals("receiveOK", ask("1,alice"));
        try (Connection conn = DBUtils.getConnection();
             PreparedStatement ps = conn.prepareStatement("select IP,TIME from Heart_Beat where code=?")) {
            ps.setString(1, "alice");
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("127.0.0.1", rs.getString(1));
            // The stored time must fall within the last minute.
            assertTrue(System.currentTimeMillis() - rs.getTimestamp(2).getTime() < 60000);
        }
        // A repeat beat for a known code must still succeed.
        assertEquals("receiveOK", ask("1,alice"));
    }

    @Test
    void transmitReachesClientThatAcks() throws Exception {
        assertEquals("receiveOK", ask("1,alice"));
        got.clear();
        ack = true;
        assertEquals("receiveOK", ask("2,alice,hi, how are you"));
        // Only the first two commas split the message, so the text keeps its own comma.
        assertEquals(List.of("3,hi, how are you"), got);
    }

    @Test
    void transmitWithoutAckGivesErrorAndNextTransmitStillWorks() throws Exception {
        assertEquals("receiveOK", ask("1,alice"));
        got.clear();
        ack = false;
        assertEquals("ERROR", ask("2,alice,lost"));
        // The unacknowledged message reaches the client three times by the time ERROR is answered.
        assertEquals(3, got.size());
        ack = true;
        assertEquals("receiveOK", ask("2,alice,hello"));
    }

    @Test
    void offlineDataIsKeptAndDeliveredAtNextBeat() throws Exception {
        assertEquals("receiveOK", ask("1,bob"));
        try (Connection conn = DBUtils.getConnection();
             PreparedStatement ps = conn.prepareStatement("update Heart_Beat set TIME=? where code=?")) {
            // Backdating bob's last beat by six minutes makes him count as offline, so the next
            // two messages are held rather than delivered.
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 6 * 60000));
            ps.setString(2, "bob");
            ps.executeUpdate();
        }
        got.clear();
        ack = true;
        assertEquals("receiveOK", ask("2,bob,m1"));
        assertEquals("receiveOK", ask("2,bob,m2"));
        assertTrue(got.isEmpty());
        assertEquals("receiveOK", ask("1,bob"));
        // Held messages arrive after the beat reply, hence the pause; they come in sending order.
        Thread.sleep(1000);
        assertEquals(List.of("3,m1", "3,m2"), got);
        assertEquals("receiveOK", ask("1,bob"));
        Thread.sleep(1000);
        // A further beat delivers nothing, so delivered messages are not kept.
        assertEquals(List.of("3,m1", "3,m2"), got);
    }
}
