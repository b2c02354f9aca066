/*
 * Serves as the ORMLite DAO for the Symptoms table, which only the anonymous database helper
 * creates, and returns all rows through queryForAll.
 */
package com.ik.ovu.database;

import com.ik.ovu.objects.Symptoms;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class SymptomsDAO extends BaseDaoImpl<Symptoms, Integer> {
    protected SymptomsDAO(ConnectionSource connectionSource, Class<Symptoms> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<Symptoms> getAllSymptoms() throws SQLException {
        return queryForAll();
    }
}
