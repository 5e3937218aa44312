/*
 * Keeps a log of train orders in a SQLite table keyed by date and train number, using the SQLDroid
 * JDBC driver. The trainclass column holds the class name followed by any booking numbers, each
 * prefixed with '@'. The public entry points (writeOrderInfo, updateRecord, deleteRecord and
 * readHistoryLog) each open their own connection to orderDBFile and close it in finally.
 * createTable and insertRecord instead work on a connection the caller passes in. writeOrderInfo
 * calls createTable before insertRecord, so the table exists before the first insert.
 */
package com.calretro.busquerysystem.traininfo;

import com.calretro.busquerysystem.Config;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class WriteOrderLog {
	public static String orderDBFile=Config.rootPath+"/TrainOrder.db";
	/**
	 * Returns null when the driver or the connection fails, so a caller's first use of the result
	 * throws, and its catch block prints the error.
	 */
	public static Connection connection_sqlite(String localFile) {
		Connection dpConn;
		long beginTime=System.currentTimeMillis();
		try {
			DriverManager.registerDriver((Driver)Class.forName("org.sqldroid.SQLDroidDriver").newInstance());
			String dbURL="jdbc:sqldroid:"+localFile;
			dpConn = DriverManager.getConnection(dbURL);
			// With auto-commit on, each update is committed as it runs, and the getAutoCommit
			// checks in the callers skip their explicit commit.
			dpConn.setAutoCommit(true);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			return null;
		}
		return dpConn;		
	}
	public static void createTable(Connection dbConn) {
		try {
			Statement stmt=dbConn.createStatement();
			// IF NOT EXISTS makes repeated calls harmless; the key (traindate, trainno) is what
			// the replace and every where clause match on.
			String sql="CREATE TABLE IF NOT EXISTS  trainorder ("+
			  "  trainno varchar(24) NOT NULL,"+
			  "  fromstation varchar(64) NOT NULL,"+
			  "  tostation varchar(64) NOT NULL,"+
			  "  trainclass varchar(64) NOT NULL,"+
			  "  departuretime varchar(24) NOT NULL,"+
			  "  arrivaltime varchar(24) NOT NULL,"+
			  "traindate varchar(24) NOT NULL,"+
			  "trailtype varchar(24) NOT NULL,"+
			  "language varchar(24) NOT NULL,"+
			  "PRIMARY KEY (traindate,trainno))"+
			 "  ";
			stmt.executeUpdate(sql);	
			stmt.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	public static void insertRecord(Connection dbConn,String orderDate,TrainStation trainStation,String trailType,String language) {
		try {
			// Replace on the key (traindate, trainno) overwrites an earlier order for the same
			// date and train; booking numbers appended to it are carried over.
			String bookings="";
			PreparedStatement query=dbConn.prepareStatement("select trainclass from trainorder where traindate=? and trainno=?");
			query.setString(1,String.valueOf(orderDate));
			query.setString(2,String.valueOf(trainStation.trainId));
			ResultSet rs=query.executeQuery();
			// Example: a stored class "First@B1@B2" has its first '@' at index 5, so bookings
			// becomes "@B1@B2" and a new class "Second" is stored as "Second@B1@B2".
			if (rs.next()) {
				String oldClass=rs.getString("trainclass");
				int at=oldClass.indexOf('@');
				if (at>=0) bookings=oldClass.substring(at);
			}
			rs.close();
			query.close();
			// Replace removes any row with the same key before inserting, so without the lookup
			// above, earlier booking numbers would be lost.
			String sql="replace into trainorder (trainno,fromstation,tostation,trainclass,departuretime,arrivaltime,traindate,trailtype,language) "
					+ "values (?,?,?,?,?,?,?,?,?)";
			PreparedStatement stmt=dbConn.prepareStatement(sql);
			stmt.setString(1,String.valueOf(trainStation.trainId));
			stmt.setString(2,String.valueOf(trainStation.startStation));
			stmt.setString(3,String.valueOf(trainStation.endStation));
			stmt.setString(4,String.valueOf(trainStation.trainClassName)+bookings);
			stmt.setString(5,String.valueOf(trainStation.departureTime));
			stmt.setString(6,String.valueOf(trainStation.arrivalTime));
			stmt.setString(7,String.valueOf(orderDate));
			stmt.setString(8,String.valueOf(trailType));
			stmt.setString(9,String.valueOf(language));
			stmt.executeUpdate();
			stmt.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void updateRecord(String traindate, String trainNo,String bookingNo) {
		Connection dbConn=null;		
		try {
			dbConn=connection_sqlite(orderDBFile);
			// Only trainNo is trimmed; traindate must already match the stored text exactly.
			trainNo=trainNo.trim();
			String sql="select * from trainorder where traindate=? and trainno=?";
			PreparedStatement stmt=dbConn.prepareStatement(sql);
			stmt.setString(1,traindate);
			stmt.setString(2,trainNo);
			ResultSet rs=stmt.executeQuery();
			if(rs.next()){
				String trainClass=rs.getString("trainclass");
				// A booking number is skipped only when it is already stored as one of the
				// appended values.
				if (!hasBookingNo(trainClass, bookingNo)){
					sql="update trainorder set trainclass=? where traindate=? and trainno=?";
					PreparedStatement updateStmt=dbConn.prepareStatement(sql);
					// Example: "First@B1" with booking "B2" becomes "First@B1@B2"; if no row
					// matches the key, nothing is written.
					updateStmt.setString(1,trainClass+"@"+bookingNo);
					updateStmt.setString(2,traindate);
					updateStmt.setString(3,trainNo);
					updateStmt.executeUpdate();
					updateStmt.close();
				}
			}
			rs.close();			
			stmt.close();
			if (!dbConn.getAutoCommit()) dbConn.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if (dbConn!=null) dbConn.close();
			}catch(Exception e1) {}												
		}		
	}
	private static boolean hasBookingNo(String trainClass, String bookingNo) {
		// An empty booking number counts as present, so no bare '@' is ever appended.
		if (bookingNo.isEmpty()) return true;
		// The limit of -1 keeps trailing empty pieces, and index 0 is the class name, so only
		// appended values are compared; "First@B1@B2" gives ["First","B1","B2"].
		String[] parts=trainClass.split("@", -1);
		for (int i=1;i<parts.length;i++) {
			if (parts[i].equals(bookingNo)) return true;
		}
		return false;
	}
	public static void deleteRecord(String traindate, String trainNo) {
		Connection dbConn=null;		
		try {
			dbConn=connection_sqlite(orderDBFile);
			
			String sql="delete from trainorder where traindate=? and trainno=?";
			PreparedStatement stmt=dbConn.prepareStatement(sql);
			stmt.setString(1,traindate);
			stmt.setString(2,trainNo);
			stmt.executeUpdate();
			stmt.close();
			if (!dbConn.getAutoCommit()) dbConn.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if (dbConn!=null) dbConn.close();
			}catch(Exception e1) {}												
		}		
	}
	public static void writeOrderInfo(String orderDate,TrainStation trainStation,String trailType,String language) {
		Connection dbConn=null;
		try {
			dbConn=connection_sqlite(orderDBFile);
			createTable(dbConn);
			insertRecord(dbConn, orderDate, trainStation,trailType,language);
			if (!dbConn.getAutoCommit()) dbConn.commit();
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if (dbConn!=null) dbConn.close();
			}catch(Exception e1) {}			
		}
		
	}
	
	public static ArrayList<HistoryLogInfo> readHistoryLog(String trailType,String language,int maxRecords){
		
		ArrayList<HistoryLogInfo> hlList=new ArrayList<>();
		Connection dbConn=null;
		
		try {
			dbConn=connection_sqlite(orderDBFile);
			// Dates are compared as text, so "desc" means descending string order of traindate.
			String sql="select * from trainorder where language=? and trailtype=? order by traindate desc";
			PreparedStatement stmt=dbConn.prepareStatement(sql);
			stmt.setString(1,language);
			stmt.setString(2,trailType);
			ResultSet rs=stmt.executeQuery();
			int nRecord=0;
			while(rs.next()) {
				String date=rs.getString("traindate");
				String trainno=rs.getString("trainno");
				String fromStation=rs.getString("fromstation");
				String toStation=rs.getString("tostation");
				String trainClass=rs.getString("trainclass");
				String departureTime=rs.getString("departuretime");
				String arrivalTime=rs.getString("arrivaltime");
				// Fields not stored in the table are filled with zero or empty values.
				TrainStation ts=new TrainStation(fromStation, toStation, trainno, trainClass, 0, 0, departureTime, arrivalTime, "", 0);
				HistoryLogInfo hl=new HistoryLogInfo(ts,date);
				hlList.add(hl);
				nRecord++;
				// The limit is checked after a row is added, so a maxRecords of zero or less still
				// returns one row when any match.
				if (nRecord >=maxRecords) break;
			}
			rs.close();
			stmt.close();			
		} catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if (dbConn!=null) dbConn.close();
			}catch(Exception e1) {}												
		}
		// On an error, the rows collected so far are returned, possibly none.
		return hlList;
	}
}
