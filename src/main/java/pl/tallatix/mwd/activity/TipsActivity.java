/*
 * Shows HTML text from string resources as pages of a ViewPager, in one of two modes chosen from
 * the launching intent's extras. Contact mode has two pages, office and support, with two tab
 * labels whose selected state follows both taps and swipes. It also has buttons that open web and
 * Facebook addresses in another app. The other mode shows a single prayer-tips page. The mode is
 * kept in the static currentActivity and reported through TipsActivityType, and getExtras sets it
 * before it is tested.
 */
package pl.tallatix.mwd.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.util.Uf;

public class TipsActivity extends PrimaryActivity  {
    
    public static final String TIPS_FOR_PRAYER = "tips_for_prayer";
    public static final String CONTACT = "contact";
    /**
     * Static, so when the intent carries neither key it keeps the mode from the previous launch.
     */
    public static String currentActivity;
    
    private ViewPager vp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.tips_activity);
        getExtras();
        vp = (ViewPager) findViewById(R.id.tips_view_pager);
        if (CONTACT.equals(currentActivity)) {
            // Page 0 is office and page 1 is support; the tab handlers below depend on this order.
            TipsPagerAdapter adapter = new TipsPagerAdapter(new int[]{R.string.office_web_content, R.string.support_web_content});
            vp.setAdapter(adapter);
            setTipsButton();
            setBottomButtons();
        } else {
            TipsPagerAdapter adapter = new TipsPagerAdapter(new int[]{R.string.prayers_tips_web_content});
            vp.setAdapter(adapter);
        }
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public String TipsActivityType() {
        return currentActivity;
    }

    private void getExtras() {
        Bundle extras = getIntent().getExtras();

        Resources res = getResources();
        String info = getString(R.string.info);
        String[] menu = res.getStringArray(R.array.menu_elements);

        if (extras != null) {
            // Tips is tested first, so extras carrying both keys select tips.
            if (extras.containsKey(TIPS_FOR_PRAYER)) {
                currentActivity = TIPS_FOR_PRAYER;
                // Indices 1 and 2 are the tips and contact entries of the home menu, so the title
                // matches the entry that opened this screen.
                info = menu[1];
            } else if (extras.containsKey(CONTACT)) {
                currentActivity = CONTACT;
                info = menu[2];
            }
        }
        // With no matching key the title stays the generic info string.
        setMenu(info, true, true, true, true);
    }


    private void setTipsButton() {
        findViewById(R.id.tips_activity_change_buttons).setVisibility(View.VISIBLE);
        findViewById(R.id.tips_activity_change_button_top_margin).setVisibility(View.VISIBLE);
        TextView officeTv = (TextView) findViewById(R.id.tips_activity_office_tv);
        TextView supportTv = (TextView) findViewById(R.id.tips_activity_support_us_tv);
        final View office = findViewById(R.id.tips_activity_office);
        final View support = findViewById(R.id.tips_activity_support_us);
        officeTv.setTypeface(Uf.getOpenSansRegularFont(this));
        supportTv.setTypeface(Uf.getOpenSansRegularFont(this));
        // Office starts selected to match page 0, which the pager shows first.
        office.setSelected(true);
        setOnPageChangeListener(office, support);
        officeTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap sets both labels directly and then scrolls; the page-change listener
                // sets the same state when the page lands, so taps and swipes agree.
                v.setSelected(true);
                support.setSelected(false);
                vp.setCurrentItem(0,true);
            }
        });
        supportTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.setSelected(true);
                office.setSelected(false);
                vp.setCurrentItem(1,true);
            }
        });
    }

    private void setOnPageChangeListener(final View office, final View support) { 
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Any position other than 0 counts as the support page, since the contact pager
                // has two pages.
                if (position == 0){
                    office.setSelected(true);
                    support.setSelected(false);
                } else {
                    office.setSelected(false);
                    support.setSelected(true);
                }
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    private void setBottomButtons() {
        findViewById(R.id.tips_activity_bottom_buttons).setVisibility(View.VISIBLE);
        findViewById(R.id.tips_button_www).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToUrl(R.string.tips_www);
            }
        });
        findViewById(R.id.tips_button_fb).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToUrl(R.string.tips_facebook);
            }
        });
        TextView www = (TextView) findViewById(R.id.tips_button_www);
        TextView fb = (TextView) findViewById(R.id.tips_button_fb);
        www.setTypeface(Uf.getOpenSansBoldFont(this));
        fb.setTypeface(Uf.getOpenSansBoldFont(this));
    }

    /**
     * Opens the URL stored in the given string resource with ACTION_VIEW. When no installed app
     * can handle it, startActivity throws ActivityNotFoundException and a short toast is shown
     * instead.
     */
    private void goToUrl(int resId) {
        Resources res = this.getResources();
        String url = res.getString(resId);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_browser, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Holds one page per string resource, read into data_list once at construction.
     */
    class TipsPagerAdapter extends PagerAdapter {
        List<String> data_list = new ArrayList<String>();

        TipsPagerAdapter(int[] resources){
            for (int i = 0; i<resources.length;i++) {
                String content = getResources().getString(resources[i]);
                data_list.add(content);
            }
        }

        @Override
        public int getCount() {    
            return data_list.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
            // keeping existing ones.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {    
            // instantiateItem returns the inflated view itself as the page key, so a view matches
            // only its own object.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout mCurrentView = (LinearLayout) getLayoutInflater().inflate(R.layout.tips_view_pager_item, null);
            WebView webView = (WebView) mCurrentView.findViewById(R.id.web_view);
            Common.setWebView(webView);
            // Content passes through Common.changeHtmlIfNotValid before loading, and the MIME type
            // names UTF-8 as the charset of the text.
            String data = Common.changeHtmlIfNotValid(data_list.get(position));
            webView.loadData(data, "text/html; charset=UTF-8", null);
            webView.getSettings().setDefaultFontSize(16);

            // The layout was inflated without a parent, so it is attached to the pager here before
            // being returned.
            container.addView(mCurrentView);
            return mCurrentView;
        }
    }
}
