/*
 * Supplies the base activity's day lookup: returns the MWDData row whose start-date column equals
 * the given date string.
 */
package pl.tallatix.mwd.activity;

import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.model.MWDDataTable;

public class PrimaryActivity extends BasePrimaryActivity {

    @Override
    protected MWDData getMwdData(String date) {
        return (MWDData) MWDDataTable.getInstance().findOne(MWDData.DATE_START_NT.getName().concat("=?"), new String[] { date }, null);
    }

}
