/*
 * Serves as the ORMLite DAO for the Day table, here used only to read every row ordered by date.
 */
package com.ik.ovu.database;

import com.ik.ovu.objects.Day;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class DayDAO extends BaseDaoImpl<Day, Integer> {
    public static final String DATE_NOW = "dateNow";

    protected DayDAO(ConnectionSource connectionSource, Class<Day> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<Day> getAllDays() throws SQLException {
        QueryBuilder<Day, Integer> queryBuilder = queryBuilder();
        // Ascending, so the earliest dateNow comes first; an empty table gives an empty list.
        queryBuilder.orderBy(DATE_NOW, true);
        PreparedQuery<Day> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }
}
