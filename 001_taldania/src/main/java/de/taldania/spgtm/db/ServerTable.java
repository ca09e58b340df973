/*
 * Reads and writes rows of servertable through Query, mapping the server, class and mps columns to
 * MPSCount objects. getInstance creates one stateless instance lazily. Each method issues one
 * statement and returns either the loaded list or the affected row count.
 */
package de.taldania.spgtm.db;

import de.taldania.spgtm.exception.InitializationException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ServerTable {
    
    private static ServerTable instance;

    private ServerTable() {
    }

    public static ServerTable getInstance() {
        if (instance == null) {
            instance = new ServerTable();
        }
        return instance;
    }

    public List<MPSCount> loadMPSKlassen() throws SQLException, InitializationException {
        List<MPSCount> mpsclasses = new ArrayList<>();
        Query.select("select server, class, mps from servertable", rs -> mpsclasses.add(new MPSCount(rs.getString(1), rs.getInt(2), rs.getInt(3))));
        return mpsclasses;
    }

    public int insertMPSKlassen(MPSCount count) throws SQLException, InitializationException {
        return Query.modify("insert into servertable (server, class, mps) values(?,?,?)",  count.getServer(), count.getMpsclass(), count.getMpsmaxcount());

    }

    public int updateMPSKlassen(MPSCount count) throws SQLException, InitializationException {
        // Rows are matched on server and class, so only mps can change; updating or deleting a
        // pair that has no row returns 0.
        return Query.modify("update servertable set mps=? where server=? and class=?",  count.getMpsmaxcount(), count.getServer(), count.getMpsclass() );
    }

    public int deleteMPSKlassen(MPSCount count) throws SQLException, InitializationException {
        return Query.modify("delete from servertable where server=? and class=?",  count.getServer(),count.getMpsclass() );
    }
}
