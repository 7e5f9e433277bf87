/*
 * Lists the titles of archived actions, received as a parcelable list, and opens the tapped one on
 * the action screen by its id. startArchiveActivity is the entry point: onCreate reads the list
 * from the extra it puts in, so the screen must be started through it. The adapter sets each row's
 * font and hides the divider under the last row.
 */
package pl.tallatix.mwd.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.tallatix.mwd.R;
import pl.tallatix.mwd.model.TitleIdPair;
import pl.tallatix.mwd.util.Uf;

public class ArchiveActivity extends PrimaryActivity {

  private final static String ARCHIVES_ITEMS_EXTRA = "ArchiveActivity:ARCHIVES_ITEMS_EXTRA";
  private List<String> itemList;
  private ListAdapter adapter;
  private List<TitleIdPair> archivedItems;

  public static void startArchiveActivity(Context context, ArrayList<TitleIdPair> archivedItems) {
    Intent intent = new Intent(context, ArchiveActivity.class);
    intent.putParcelableArrayListExtra(ARCHIVES_ITEMS_EXTRA, archivedItems);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Read before setLayout, which builds the shown titles from this list.
    archivedItems = getIntent().getExtras().getParcelableArrayList(ARCHIVES_ITEMS_EXTRA);

    setContentView(R.layout.main);
    setLayout();

  }


  private void setLayout() {

    ListView lv = (ListView) findViewById(R.id.main_menu_list);
    setOnElementClickOnList(lv);

    // An empty list shows an empty screen.
    itemList = new ArrayList<String>();
    for (TitleIdPair archiveItem : archivedItems) {
      itemList.add(archiveItem.getTitle());
    }

    adapter = new ListAdapter(this, R.layout.menu_list_item, R.id.menu_list_item_tv, itemList);
    lv.setAdapter(adapter);
  }

  private void setOnElementClickOnList(ListView lv) {
    lv.setOnItemClickListener(new ListView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // itemList holds the titles in the order of archivedItems, so the position names the
        // tapped action even when titles repeat.
        startActionActivity(archivedItems.get(position).getId());

      }
    });
  }


  private class ListAdapter extends ArrayAdapter<String> {

    private int textViewResourceId;

    public ListAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
      super(context, resource, textViewResourceId, objects);
      this.textViewResourceId = textViewResourceId;
    }


    /**
     * Views are recycled, so the divider's visibility is set in both branches: with 4 items only
     * position 3 hides it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View view = super.getView(position, convertView, parent);
      TextView tw = (TextView) view.findViewById(textViewResourceId);
      // The font is set each time a row is shown, whether its view is new or recycled.
      tw.setTypeface(Uf.getOpenSansRegularFont(view.getContext()));

      if (getCount() - 1 == position) {
        view.findViewById(R.id.menu_list_item_line).setVisibility(View.GONE);

      } else {
        view.findViewById(R.id.menu_list_item_line).setVisibility(View.VISIBLE);
      }
      return view;
    }
  }

}
