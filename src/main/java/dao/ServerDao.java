/*
 * Stores client heartbeats and relays data between clients over UDP. receiveBeat writes each
 * client's code, IP and time to the Heart_Beat table. transmitData makes up to three sendData
 * attempts. Each attempt asks getIP for the recipient's address: a fresh row yields the IP, a row
 * older than five minutes yields "timeOut", and a missing row or a query error yields an empty
 * string. A stale recipient's data goes into Cache instead of being sent, and checkCache sends it
 * again after that client's next heartbeat.
 */
package dao;

import cache.Cache;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import util.DBUtils;

public class ServerDao implements ServerIdao {
	/**
	 * 1000*60*5 = 300000 ms. A heartbeat older than this counts as offline.
	 */
	private static final long DURATION=1000*60*5;//超时时间 5分钟

	@Override
	public String receiveBeat(DatagramSocket socket, String code, String ip) {
		Connection conn=DBUtils.getConnection();
		PreparedStatement ps=null;
		String insertSql="replace into Heart_Beat values(?,?,?)";
		int count=0;
		try {
			ps=conn.prepareStatement(insertSql);
			ps.setString(1,code.trim());
			ps.setString(2, ip);
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			count+=ps.executeUpdate();
			// REPLACE reports 1 when it inserts a new row and 2 when it deletes an old row and
			// inserts again, so either count means the beat was stored.
			if(count==1||count==2){return "receiveOK";}
		} catch (SQLException e) {
			e.printStackTrace();
			return "ERROR";
		}finally{DBUtils.closeAll(conn, ps, null);}
		return "ERROR";
	}

	private String getIP(String code){
		Connection conn=DBUtils.getConnection();
		PreparedStatement ps=null;
		ResultSet rs=null;
		String sql="select IP,TIME from Heart_Beat where code=?";
		String ip="";
		try {
			ps=conn.prepareStatement(sql);
			ps.setString(1,code);
			rs=ps.executeQuery();

			if(rs.next()){
				ip= rs.getString(1);
				Timestamp t=rs.getTimestamp(2);
				// A beat 240000 ms old is below 300000, so the IP is returned. A beat 360000 ms
				// old falls through to "timeOut".
				if(System.currentTimeMillis()-t.getTime()<DURATION){
					return ip;
				}
			}else{
				return ip;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return ip;
		}finally{DBUtils.closeAll(conn, ps, rs);}
		return "timeOut";
	}

	//需要确认，尝试多次仍失败则返回false
	@Override
	public Boolean transmitData(final DatagramSocket socket, final String data,final String to_code) {
		//尝试3次
		for(int count=0;count<3;count++){
			if(sendData(socket, data, to_code)){
				return true;
			}
		}
		return false;
	}

	private boolean sendData(final DatagramSocket socket, final String data,final String to_code){
		//每次尝试有自己的结果和确认端口，超时后仍在运行的线程不影响下一次尝试
		final AtomicBoolean flag=new AtomicBoolean();
		// The 4500 ms deadline bounds the ack wait, so the wait ends before the 5000 ms join and
		// the interrupter thread.
		final long end=System.currentTimeMillis()+4500;
		final Thread worker=new Thread(new Runnable(){
			@Override
			public void run() {
				DatagramSocket socket2=null;
				// The "3," prefix tells the receiving client this is relayed data.
				byte[] datas=("3,"+data).getBytes();
				try{
					String ip=getIP(to_code);
					if(ip.equals("timeOut")){
						// Queuing counts as success, so transmitData reports OK even though
						// nothing was delivered yet.
						Cache.addData(to_code, data);
						flag.set(true);
						return;
					}
					//没有心跳记录或查询出错，没有地址，本次尝试失败
					if(ip.isEmpty()){return;}
					InetAddress address=InetAddress.getByName(ip);
					DatagramPacket packet=new DatagramPacket(datas, 0, datas.length, address, 1996);
					//在1995端口接收确认包
					socket2 = new DatagramSocket(1995);
					//先绑定再发送，等待确认不超过本次尝试的5秒
					socket2.setSoTimeout((int)Math.max(1, end-System.currentTimeMillis()));
					// The packet leaves through the shared server socket, but the ack is read only
					// on the separate port 1995.
					socket.send(packet);
					byte[] data2=new byte[1024];
					DatagramPacket packet2 = new DatagramPacket(data2, data2.length);
					socket2.receive(packet2);
					// The whole 1024-byte buffer is decoded, including trailing zero bytes.
					// contains still finds the marker.
					String s=new String(packet2.getData());
					System.out.println("ack :"+s);
					//判断确认包，是否丢弃
					if(s.contains("receiveOK")){flag.set(true);return;}
					// Any reply without "receiveOK" leaves this attempt failed.
					flag.set(false);
				}catch(Exception e){
					System.out.println(e.toString());}
				finally{
					if(socket2!=null){
						socket2.close();
					}
				}
			}
		});
		worker.start();
		//超时控制线程
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(5000);
					worker.interrupt();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		try {
			// The caller waits at most 5 s. It then returns whatever flag holds at that moment.
			worker.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return flag.get();
	}

	@Override
	public void checkCache(DatagramSocket socket, String code) {
		ArrayList<String> list=Cache.getList(code);
		// A null list means nothing is queued for this code.
		if(list!=null){
			for(int i=0;i<list.size();i++){
				String data=list.get(i);
				//如果发送不成功就什么都不做，相当于在这里再尝试3次
				for(int count=0;count<3;count++){
					if(this.sendData(socket, data, code)){
						Cache.RemoveData(code, data);
						break;
					}
				}
			}
		}
	}

}
