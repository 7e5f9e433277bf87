/*
 * Robolectric tests for the tips screen in its two modes. The prayer-tips mode has one page and
 * its office and support toggles are hidden. The contact mode has two pages, and its header
 * toggles follow the pager. Its www and Facebook buttons start view intents, and a toast is shown
 * when no activity can take them. open builds the activity with one boolean extra and checks the
 * page count. assertPage checks the HTML handed to a page's WebView through its shadow.
 */
package pl.tallatix.mwd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.tallatix.mwd.R;

@RunWith(RobolectricTestRunner.class)
public class TipsActivityTest {
    /**
     * The application is used as the context for the intents built in open and for the
     * checkActivities switch.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tipsShowTheTipsPage() {
        // TIPS_FOR_PRAYER is expected to give one page, titled with menu_elements[1].
        TipsActivity t = open(TipsActivity.TIPS_FOR_PRAYER, 1);
        assertEquals(t.getResources().getStringArray(R.array.menu_elements)[1], text(t, R.id.menu_title));
        assertPage(t, 0, R.string.prayers_tips_web_content);
        assertEquals(View.GONE, t.findViewById(R.id.tips_activity_change_buttons).getVisibility());

        TipsActivity.currentActivity = null; // a fresh process, started without either extra
        // Without either extra, the title falls back to the info string and the single page still
        // shows the prayer tips.
        t = Robolectric.buildActivity(TipsActivity.class).setup().get();
        assertEquals(t.getString(R.string.info), text(t, R.id.menu_title));
        assertPage(t, 0, R.string.prayers_tips_web_content);
    }

    @Test
    public void contactTogglesFollowSwipesAndButtonsOpenTheAddresses() {
        // CONTACT is expected to give two pages: office content at index 0 and support content at
        // index 1.
        TipsActivity t = open(TipsActivity.CONTACT, 2);
        assertEquals(t.getResources().getStringArray(R.array.menu_elements)[2], text(t, R.id.menu_title));
        assertPage(t, 0, R.string.office_web_content);
        assertPage(t, 1, R.string.support_web_content);
        ViewPager vp = t.findViewById(R.id.tips_view_pager);
        View office = t.findViewById(R.id.tips_activity_office), support = t.findViewById(R.id.tips_activity_support_us);
        // The office toggle starts selected. Moving the pager to page 1 must select support, and
        // clicking the office label must move the pager back to 0.
        assertTrue(office.isSelected());
        vp.setCurrentItem(1);
        assertTrue(support.isSelected());
        assertFalse(office.isSelected());
        t.findViewById(R.id.tips_activity_office_tv).performClick();
        assertEquals(0, vp.getCurrentItem());
        assertTrue(office.isSelected());
        assertFalse(support.isSelected());

        // Each pair holds a button id and the string the resulting ACTION_VIEW intent must carry
        // as its data.
        int[][] buttons = {{R.id.tips_button_www, R.string.tips_www}, {R.id.tips_button_fb, R.string.tips_facebook}};
        for (int[] button : buttons) {
            t.findViewById(button[0]).performClick();
            Intent i = shadowOf(t).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(t.getString(button[1]), i.getDataString());
        }
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the next Facebook tap takes the no-browser path and must show the no_browser toast.
        shadowOf(app).checkActivities(true);
        t.findViewById(R.id.tips_button_fb).performClick();
        assertEquals(t.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
    }

    private TipsActivity open(String extra, int pages) {
        // The extra is put as boolean true, and the page count of the pager's adapter is checked
        // for every mode.
        TipsActivity t = Robolectric.buildActivity(TipsActivity.class, new Intent(app, TipsActivity.class).putExtra(extra, true)).setup().get();
        assertEquals(pages, ((ViewPager) t.findViewById(R.id.tips_view_pager)).getAdapter().getCount());
        return t;
    }

    private static void assertPage(TipsActivity t, int page, int content) {
        // Takes the pager's child at index page as that page's view and checks that the last data
        // loaded into its WebView contains the content string.
        WebView w = ((ViewPager) t.findViewById(R.id.tips_view_pager)).getChildAt(page).findViewById(R.id.web_view);
        assertTrue(shadowOf(w).getLastLoadData().data.contains(t.getString(content)));
    }

    private static String text(TipsActivity t, int id) {
        return ((TextView) t.findViewById(id)).getText().toString();
    }
}
