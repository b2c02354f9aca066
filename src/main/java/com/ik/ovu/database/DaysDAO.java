/*
 * Serves as the ORMLite DAO for Days, adding date lookups and sending writes through an online
 * switch. A single-row write made through the standard createOrUpdate is passed to the Azure
 * helper's updateDay before the local write. createOrUpdateWithoutAzure skips that step. Both list
 * writes run inside callBatchTasks.
 */
package com.ik.ovu.database;

import com.ik.ovu.objects.Days;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class DaysDAO extends BaseDaoImpl<Days, Integer> {
    public static final String DATE_NOW = "dateNow";

    protected DaysDAO(ConnectionSource connectionSource, Class<Days> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void createOrUpdate(final List<Days> days) throws SQLException {
        // Each element goes through createOrUpdate(Days), so every row in the list is also sent
        // online.
        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (Days day : days) {
                    createOrUpdate(day);
                }
                return null;
            }
        });
    }

    public CreateOrUpdateStatus createOrUpdate(Days data, boolean isOnline) {
        // The online send happens before the local write, whatever that write then does; an
        // SQLException is printed and null is returned.
        if (isOnline) HelperFactory.getAzureHelper().updateDay(data);
        try {
            return super.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void createOrUpdateWithoutAzure(final List<Days> days) throws SQLException {
        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (Days day : days) {
                    // isOnline false keeps the batch local, as HelperFactory needs when copying
                    // between databases.
                    createOrUpdate(day, false);
                }
                return null;
            }
        });
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(Days data) {
        return createOrUpdate(data, true);
    }

    public List<Days> getPeriod(long startPeriodDate, long endPeriodDate) throws SQLException {
        QueryBuilder<Days, Integer> queryBuilder = queryBuilder();
        Where<Days, Integer> where = queryBuilder.where();
        where.le(DATE_NOW, endPeriodDate).and().ge(DATE_NOW, startPeriodDate);
        queryBuilder.orderBy(DATE_NOW, true);
        PreparedQuery<Days> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }

    public Days getDay(long dateNow) throws SQLException {
        QueryBuilder<Days, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq(DATE_NOW, dateNow);
        PreparedQuery<Days> preparedQuery = queryBuilder.prepare();
        List<Days> days = query(preparedQuery);
        // When several rows share the date, only the first is returned, with no ordering applied;
        // no match gives null.
        if (days.size() > 0) return days.get(0);

        return null;

    }

    public List<Days> getAllDays() throws SQLException {
        QueryBuilder<Days, Integer> queryBuilder = queryBuilder();
        queryBuilder.orderBy(DATE_NOW, true);
        PreparedQuery<Days> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }


}
