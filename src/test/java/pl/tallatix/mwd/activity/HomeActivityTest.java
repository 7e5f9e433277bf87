/*
 * Checks that HomeActivity runs under MWDApplication and that its menu list holds every entry of
 * R.array.menu_elements. Items are compared with equals, so the adapter must hold the strings
 * themselves, while extra items or a different order still pass.
 */
package pl.tallatix.mwd.activity;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.R;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void homeListsTheFixedMenuEntries() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(home.getApplication() instanceof MWDApplication);
        ListView list = home.findViewById(R.id.main_menu_list);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        for (String entry : home.getResources().getStringArray(R.array.menu_elements)) {
            assertTrue(entry, items.contains(entry));
        }
    }
}
