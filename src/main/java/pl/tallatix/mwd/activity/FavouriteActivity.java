/*
 * Lists every row marked as favourite, ordered by date_start, and lets the user open that day or
 * remove it from favourites. The list is rebuilt from the database on each onResume.
 * FavouriteAdapter renders each row with its date split into weekday, day number and month name.
 * Tapping a row opens the day screen through MWDApplication.calendarDate, and tapping the check
 * box opens a delete confirmation. Confirming deletes the favourite and removes the row from the
 * list the adapter shares, showing the empty-list text once no rows remain.
 */
package pl.tallatix.mwd.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.model.MWDDataTable;
import pl.tallatix.mwd.util.Uf;
import pl.renvivo.android.model.DatabaseRow;

public class FavouriteActivity extends PrimaryActivity {

    private FavouriteAdapter adapter;
    private List<DatabaseRow> list;
    private ListView listView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and menu are set before super.onCreate runs.
        setContentView(R.layout.favourite_activity);
        setMenu(getResources().getString(R.string.favorites), true, false, true, true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding in onResume picks up favourites changed on other screens.
        setListViewAndAdapter();
    }

    private void setListViewAndAdapter() {
        listView = (ListView) findViewById(R.id.favourite_activity_list);
        DatabaseRow[] databaseRows = MWDDataTable.getInstance().find(
                "favorites=?",
                new String[]{"1"},
                "date_start"
        );

        // Copied into an ArrayList because Arrays.asList gives a fixed-size list, and the delete
        // dialog removes entries from it.
        list = new ArrayList<>(Arrays.asList(databaseRows));
        adapter = new FavouriteAdapter(FavouriteActivity.this, R.layout.favourite_list_item, list);
        listView.setAdapter(adapter);
        TextView tv = (TextView) findViewById(R.id.empty_favourite_list);
        tv.setTypeface(Uf.getOpenSansRegularFont(FavouriteActivity.this));
        // The empty-list text shows only when the query returned no rows.
        if (databaseRows.length == 0) tv.setVisibility(View.VISIBLE);
        else tv.setVisibility(View.GONE);
    }

    /**
     * Holds the same list object it passes to super, so removals made in the dialog are seen by
     * both after notifyDataSetChanged.
     */
    class FavouriteAdapter extends ArrayAdapter<DatabaseRow> {
        private int resource = -1;
        private LayoutInflater inflater;
        private List<DatabaseRow> objects;

        public FavouriteAdapter(Context context, int resource, List<DatabaseRow> objects) {
            super(context, resource, objects);
            this.resource = resource;
            inflater = getLayoutInflater();
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused, and a new row is inflated only when none is offered.
            if (convertView == null) convertView = inflater.inflate(resource, parent, false);

            TextView tytul = (TextView) convertView.findViewById(R.id.favourite_list_item_titule_tv);
            TextView sigla = (TextView) convertView.findViewById(R.id.favourite_list_item_sigla);
            // Appending "" turns a null value into the text "null" instead of throwing.
            final String title = objects.get(position).getValue(MWDData.TITLE) + "";
            final String prefix = objects.get(position).getValue(MWDData.SIGLA) + "";
            // Each row is cast to MWDData for its date string, so the table has to return MWDData
            // rows.
            final String currentViewDate = ((MWDData) objects.get(position)).getDateString();

            sigla.setText(prefix);
            sigla.setTypeface(Uf.getOpenSansRegularFont(getContext()));
            tytul.setText(title);
            tytul.setTypeface(Uf.getOpenSansBoldFont(getContext()));

            TextView dayName = (TextView) convertView.findViewById(R.id.favourite_list_item_day_name);
            TextView dayNumber = (TextView) convertView.findViewById(R.id.favourite_list_item_day_number);
            TextView monthName = (TextView) convertView.findViewById(R.id.favourite_list_item_month_name);

            dayNumber.setTypeface(Uf.getBreeFont(getContext()));
            dayName.setTypeface(Uf.getBasicFont(getContext()));
            monthName.setTypeface(Uf.getBreeItalicFont(getContext()));

            dayNumber.setText("" + Common.getDayFromDate(currentViewDate));
            // months is indexed directly by getMonthFromDate, so that value must start at 0. days
            // is indexed by getDayForWeekSevenDays minus 1, so that value must run from 1 to 7.
            String month = getResources().getTextArray(R.array.months)[Common.getMonthFromDate(currentViewDate)] + "";
            monthName.setText("" + month);
            dayName.setText("" + getResources().getTextArray(R.array.days)[Common.getDayForWeekSevenDays(currentViewDate) - 1]);

            View iv = convertView.findViewById(R.id.favourite_list_item_favorite_check_box);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The date is passed through the static MWDApplication.calendarDate, which
                    // DayActivity reads and clears when it resumes.
                    MWDApplication.calendarDate = currentViewDate;
                    startCalendarItemActivity();
                }
            });

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlertDialog(currentViewDate);
                }
            });

            // The check box is marked when the date is among the selected favourites or the stored
            // favourite check says so.
            if (getSelectedFavorites().contains(currentViewDate) || Common.checkIfDateIsFavourite(currentViewDate))
                iv.setSelected(true);

            // Separator lines are hidden on the last row and shown on every other row, since a
            // recycled view may carry either state.
            if (position == this.getCount() - 1) {
                convertView.findViewById(R.id.favourite_list_item_line).setVisibility(View.GONE);
                convertView.findViewById(R.id.favourite_list_item_line2).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.favourite_list_item_line).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.favourite_list_item_line2).setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Asks for confirmation before removing the favourite for dateToFind. Cancel just closes the
     * dialog.
     */
    private void showAlertDialog(final String dateToFind) {
        final AlertDialog alertDialog = new AlertDialog.Builder(FavouriteActivity.this).create();
        alertDialog.setTitle(R.string.dialog_title_delete);
        alertDialog.setMessage(getString(R.string.dialog_msg_delete));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(
                R.string.dialog_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // deleteFavoritesDate runs only if a row with this DATE_START_NT exists. The list
                // entry is removed either way, matched by date string, and the loop stops after
                // the first match.
                MWDData mwdData = (MWDData) MWDDataTable.getInstance().findOne(
                        MWDData.DATE_START_NT.getName() + "=?",
                        new String[]{dateToFind}, null
                );
                if (mwdData != null) deleteFavoritesDate(dateToFind);
                for (int i = 0; i < list.size(); i++) {
                    if (((MWDData) list.get(i)).getDateString().equals(dateToFind)) {
                        list.remove(i);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                // Once the last favourite is gone, the empty-list text is shown without reloading.
                if (list.size() == 0) {
                    TextView tv = (TextView) findViewById(R.id.empty_favourite_list);
                    tv.setVisibility(View.VISIBLE);
                }
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(
                R.string.dialog_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }
}
