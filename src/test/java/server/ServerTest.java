package server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import util.DBUtils;

//通过真正的启动类测试：服务器在 127.0.0.1:1997 监听
class ServerTest {
    @BeforeAll
    static void start() throws Exception {
        Thread server = new Thread(() -> {
            try {
                Server.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        Thread.sleep(1000);
    }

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
            assertTrue(System.currentTimeMillis() - rs.getTimestamp(2).getTime() < 60000);
        }
        assertEquals("receiveOK", ask("1,alice"));
    }
}
