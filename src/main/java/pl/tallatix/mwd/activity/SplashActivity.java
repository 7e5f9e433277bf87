package pl.tallatix.mwd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.R;

/**
 * Launcher. Shows the splash for a moment when it is switched on in Settings, then opens the Day
 * screen or the Home menu, as the start-up setting says.
 */
public class SplashActivity extends Activity {

    private static final int SPLASH_TIME = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MWDApplication.checkIfShowSplash(this)) {
            setContentView(R.layout.splash);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startFirstActivity();
                }
            }, SPLASH_TIME);
        } else {
            startFirstActivity();
        }
    }

    private void startFirstActivity() {
        startActivity(new Intent(this, MWDApplication.checkIfStartDayActivityFirst(this)
                ? DayActivity.class : HomeActivity.class));
        finish();
    }
}
