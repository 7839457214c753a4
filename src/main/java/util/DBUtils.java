/*
 * Opens JDBC connections from the url, user and password in the classpath file db.properties, read
 * once when the class loads, and closes JDBC resources.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class DBUtils {
	private static final Properties PROPS=new Properties();//数据库连接设置，见 db.properties

	static{
		try(InputStream in=DBUtils.class.getResourceAsStream("/db.properties")){
			PROPS.load(in);
		}catch(IOException e){
			// A read failure aborts class initialization, so DBUtils becomes unusable.
			throw new ExceptionInInitializerError(e);
		}
	}

	public static Connection getConnection(){
		try {
			return DriverManager.getConnection(PROPS.getProperty("url"), PROPS.getProperty("user"), PROPS.getProperty("password"));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Closes in reverse order of opening; any null argument is skipped.
	 */
	public static void closeAll(Connection conn, Statement ps, ResultSet rs){
		try {
			if(rs!=null){rs.close();}
			if(ps!=null){ps.close();}
			if(conn!=null){conn.close();}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
