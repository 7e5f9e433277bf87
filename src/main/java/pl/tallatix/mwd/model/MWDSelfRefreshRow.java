/*
 * Base row for the model's refreshable rows; refershRow does no work and always answers false.
 */
package pl.tallatix.mwd.model;

import android.content.Context;

import org.json.JSONException;

import pl.renvivo.extended_library.refresh.RefreshRow;

public abstract class MWDSelfRefreshRow extends RefreshRow {

	@Override
	public boolean refershRow(Context context, int wmId) throws JSONException{
		return false;
	}
}
