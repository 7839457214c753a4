/*
 * Handles one received datagram of the form "type,code[,data]". The thread's run only hands a task
 * to the shared executor. That task parses the packet, then either records a heartbeat and sends
 * cached data, or forwards data to another client. It answers the sender's address and port with
 * "receiveOK" or "ERROR".
 */
package server;

import dao.ServerDao;
import dao.ServerIdao;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.concurrent.ThreadPoolExecutor;

public class ServerThread extends Thread {
    private DatagramSocket socket;
    private ThreadPoolExecutor executor;
    private DatagramPacket packet;
    public static final int length = 10;
    public static final int len_ip = 16;
    public static final int HEART_BEAT = 1;
    public static final int TRANSMIT_DATA = 2;
    /**
     * Keeps a reference to this thread so the pooled task can interrupt it once the packet is
     * handled.
     */
    private Thread t = this;
    ServerIdao dao = new ServerDao();


    public ServerThread(DatagramSocket socket, ThreadPoolExecutor executor, DatagramPacket packet) {
        this.socket = socket;
        this.executor = executor;
        this.packet = packet;
    }

    @Override
    public void run() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only getLength() bytes are decoded, so leftover bytes in a reused buffer are
                    // ignored.
                    String s = new String(packet.getData(), 0, packet.getLength());
                    System.out.println(s);
                    StringTokenizer st = new StringTokenizer(s, ",");
                    int type = Integer.parseInt(st.nextToken());
                    InetAddress address = packet.getAddress();
                    int port = packet.getPort();
                    String code = st.nextToken();
                    System.out.println("code:" + code);
                    String result = "";
                    switch (type) {
                        case HEART_BEAT:
                            result = dao.receiveBeat(socket, code, address.toString().substring(1));
                            //返回确认包
                            byte[] pack = new byte[128];
                            // The 128-byte array is replaced, and the packet carries exactly the
                            // result bytes.
                            pack = result.getBytes();
                            DatagramPacket rPacket = new DatagramPacket(pack, 0, pack.length, address, port);
                            socket.send(rPacket);
                            pack = null;
                            System.out.println(result);
                            //检查缓存
                            dao.checkCache(socket, code);
                            break;
                        case TRANSMIT_DATA:
                            System.out.println("send");
                            //数据里可以有逗号，取余下的全部
                            String data = st.nextToken("").substring(1);
                            // This can block for up to about 15 s, three attempts of 5 s, before
                            // the sender gets its answer.
                            if (dao.transmitData(socket, data, code)) {
                                result = "receiveOK";
                            } else {
                                result = "ERROR";
                            }
                            //返回确认包
                            byte[] pack2 = new byte[128];
                            pack2 = result.getBytes();
                            DatagramPacket rPacket2 = new DatagramPacket(pack2, 0, pack2.length, address, port);
                            socket.send(rPacket2);
                            pack2 = null;
                            break;
                    }
                    socket = null;
                    t.interrupt();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
