/*
 * Serves as the ORMLite DAO for SetupCycle rows, of which only the first is read back. The
 * standard createOrUpdate is routed to the two-argument form with isOnline true.
 * createOrUpdateWithoutAzure passes false, so copies stay local.
 */
package com.ik.ovu.database;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.objects.SetupCycle;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class SetupCycleDAO extends BaseDaoImpl<SetupCycle, Integer> {
    protected SetupCycleDAO(ConnectionSource connectionSource, Class<SetupCycle> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

        public List<SetupCycle> getAllPeriod() throws SQLException {
            return queryForAll();
        }

        public SetupCycle getFirstPeriod() throws SQLException {
            List<SetupCycle> setupCycles = getAllPeriod();
            // Takes the first row in queryForAll order; an empty table gives null.
            if (setupCycles.size() > 0) return setupCycles.get(0);
            else return null;
        }

        public CreateOrUpdateStatus createOrUpdateWithoutAzure(SetupCycle data){
            return createOrUpdate(data, false);
        }

    @Override
    public CreateOrUpdateStatus createOrUpdate(SetupCycle data) {
        return  createOrUpdate(data, true);
    }

    /**
     * Sends through updateUserSetup only when isOnline is true and getCurrentUser() is non-empty, and
     * before the local write. On SQLException the error is printed and null is returned.
     */
    public CreateOrUpdateStatus createOrUpdate(SetupCycle data, boolean isOnline) {
        if(!PeriodTracker.getCurrentUser().isEmpty()&&isOnline)HelperFactory.getAzureHelper().updateUserSetup();
        try {
            return super.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

}
