/*
 * Keeps session state both in the inherited in-memory store and in one database table, writing
 * each change to the table before passing it to the superclass. The constructor loads the driver,
 * opens a single connection, creates the table and copies every row into memory. store and remove
 * are synchronized, so only one caller at a time uses the connection.
 */
package com.melnotec.ejb;

import com.melnotec.services.cluster.SessionPersistenceDataObject;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.framework.ServiceEventListener;
import com.melnotec.util.messages.PLogger;

import java.rmi.RemoteException;
import java.sql.*;

/**
 * Keeps the stateful session state of a clustered node in the table EJB_SESSIONS of the
 * cluster's database (made if missing), read back into memory when the manager starts;
 * the connection is closed when the kernel stops.
 */
public class DBSessionPersistenceManager extends InMemorySessionPersistenceManager implements ServiceEventListener {

	private Connection con;

	public DBSessionPersistenceManager(SessionPersistenceDataObject data, PoolManager poolManager, ServiceContext context)
			throws Exception {
		super(poolManager, context);
		Class.forName(data.getDriver());
		con = DriverManager.getConnection(data.getUrl(), data.getUser(), data.getPassword());
		try {
			Statement st = con.createStatement();
			st.execute("CREATE TABLE IF NOT EXISTS EJB_SESSIONS (SKEY VARCHAR(1024) PRIMARY KEY, STATE BLOB, TIMEOUT BIGINT)");
			ResultSet rs = st.executeQuery("SELECT SKEY, STATE, TIMEOUT FROM EJB_SESSIONS");
			// This calls super.store, not this.store, so rows just read go into memory without
			// being merged back into the table.
			while (rs.next())
				super.store(rs.getString(1), rs.getBytes(2), rs.getLong(3));
			st.close();
		} catch (SQLException e) {
			// Closing here keeps a failed constructor from leaving the connection open. The
			// listener is registered only after loading succeeds.
			con.close();
			throw e;
		}
		context.registerServiceEventListener("AllServices", this);
	}

	public void serviceEvent(String serviceName, int event) {
		try {
			// Only event code 3 closes the connection; a failed close is logged, not thrown.
			if (event == 3)
				con.close();
		} catch (SQLException e) {
			PLogger.getLogger(getClass().getName()).logMessage("CLUSTER0001", e);
		}
	}

	public synchronized void store(String key, byte[] state, long timeOut) throws RemoteException {
		// The table is written first, so when that throws, the in-memory copy stays unchanged.
		update("MERGE INTO EJB_SESSIONS KEY(SKEY) VALUES(?, ?, ?)", key, state, timeOut);
		super.store(key, state, timeOut);
	}

	public synchronized void remove(String key) throws RemoteException {
		update("DELETE FROM EJB_SESSIONS WHERE SKEY = ?", key, null, 0);
		super.remove(key);
	}

	private void update(String sql, String key, byte[] state, long timeOut) throws RemoteException {
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			try {
				ps.setString(1, key);
				// A null state means the statement binds only the key, as the DELETE does.
				if (state != null) {
					ps.setBytes(2, state);
					ps.setLong(3, timeOut);
				}
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new RemoteException("Could not update the session " + key, e);
		}
	}
}
