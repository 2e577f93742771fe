/*
 * Shows three swipeable pages (introduction, good posture, bad posture) under a row of three
 * icons, with a triangle marker that slides between the icons as the pager scrolls. When a page is
 * selected, the previous fragment is deactivated and its icon dimmed, and the new one is activated
 * and highlighted. onResume and onPause do the same for the current page when the screen comes and
 * goes. The Bluetooth listener only reacts to a disconnect, by closing the screen.
 */
package com.nortador.smartbackbrace.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.activity.SbbBluetoothService.ConnectionState;
import com.nortador.smartbackbrace.activity.SbbBluetoothService.SbbListener;
import com.nortador.smartbackbrace.application.SbbApplication;
import com.nortador.smartbackbrace.fragment.BadPostureFragment;
import com.nortador.smartbackbrace.fragment.GoodPostureFragment;
import com.nortador.smartbackbrace.fragment.IntroductionFragment;
import com.nortador.smartbackbrace.model.BatteryData;
import com.nortador.smartbackbrace.model.InProgressSession;
import com.nortador.smartbackbrace.model.MonitoringRuleset;
import com.nortador.smartbackbrace.model.Session;

import java.util.ArrayList;

public class PostureSettingsActivity extends AppCompatActivity {

    private static final String TAG = PostureSettingsActivity.class.getSimpleName();

    private ViewPager pager;
    private FragmentStatePagerAdapter pagerAdapter;

    /**
     * Filled in onCreate in page order, so index i is the icon for page i, and the same index
     * selects from enabledImages and disablesImages.
     */
    private ArrayList<ImageView> images = new ArrayList<>();
    private ImageView triangle;

    /**
     * Parallel arrays: entry i is the highlighted or dimmed drawable for page i.
     */
    private int[] enabledImages = {R.drawable.info, R.drawable.goodposture, R.drawable.badposture};
    private int[] disablesImages = {R.drawable.info_transparent, R.drawable.goodposture_transparent, R.drawable.badposture_transparent};

    private ISbbBluetoothService sbbBluetoothService;

    /**
     * The fragments are created once in the adapter constructor, or restored by the pager, and
     * reused. The array length sets the page count and must match the icons.
     */
    private ActivatableFragment [] fragments = new ActivatableFragment[3];

    /**
     * Index of the page on screen; onResume and onPause use it to reactivate or deactivate that
     * fragment.
     */
    private int currentPage = 0;
    private int lastPage = -1;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            float x0 = images.get(0).getX();
            float x1 = images.get(1).getX();
            float dx = x1-x0;

            float xstart =  (images.get(position).getX() + (images.get(position).getWidth() / 2f));

            float x = xstart + (positionOffset*dx);

            // Center the triangle
            x -= (triangle.getWidth()/2f);

            triangle.setX(x);
            Log.d(TAG, "OnPageScrolled postion=" + position + " posoffset=" + positionOffset + " pixel=" + positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {

            lastPage = currentPage;
            currentPage = position;

            if (lastPage != -1){
                fragments[lastPage].deactivate();
                images.get(lastPage).setImageDrawable(getResources().getDrawable(disablesImages[lastPage]));
            }
            fragments[position].activate();
            images.get(position).setImageDrawable(getResources().getDrawable(enabledImages[position]));
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    /**
     * Registered only between onResume and onPause; a DISCONNECTED state closes the screen, errors
     * are only logged, and read results are ignored.
     */
    private final SbbListener sbbListener = new SbbListener() {
        @Override
        public void onConnectionStateChange(ConnectionState connectionState) {

            if (connectionState== ConnectionState.CONNECTED){
                Log.d(TAG, "Unexpected connect");
            }
            else if (connectionState==ConnectionState.DISCONNECTED){
                finish();
            }
        }

        @Override
        public void onServicesDiscovered() {
            Log.d(TAG, "onServciesDiscoverd() unexpected");
        }

        @Override
        public void onErrorStatus(int bluetoothStatus) {
            Log.d(TAG, "ERROR ERROR bluetoothStatus = " + bluetoothStatus);
        }

        @Override
        public void onReadStrain(int strain) {
        }

        @Override
        public void onReadNumberOfSessions(int numberOfSessions) {}

        @Override
        public void onReadSessionData(Session session) {

        }

        @Override
        public void onReadRuleset(MonitoringRuleset ruleset) {}

        @Override
        public void onReadBatteryData(BatteryData batteryData) {

        }

        @Override
        public void onReadCurrentSession(InProgressSession sessionInProgress) {

        }

        @Override
        public void onReadVersions(String versionString) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posture_settings);

        images.add((ImageView) findViewById(R.id.imageView3));
        images.add((ImageView) findViewById(R.id.imageView4));
        images.add((ImageView) findViewById(R.id.imageView5));

        images.get(0).setImageDrawable(getResources().getDrawable(enabledImages[0]));

        pager = (ViewPager) findViewById(R.id.pager);

        FragmentManager fm = getSupportFragmentManager();
        pagerAdapter = new SbbPagerAdapter(fm);

        triangle = (ImageView) findViewById(R.id.imageViewTriangle);


        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(pageChangeListener);


        sbbBluetoothService = ((SbbApplication) getApplication()).getSbbBluetoothService();

        // finish() only schedules closing, so the rest of onCreate still runs when the state is
        // not CONNECTED.
        if(sbbBluetoothService.getConnectionState() != ConnectionState.CONNECTED){
            Log.d(TAG, "service must e connected");
            finish();
        }
    }


    /**
     * getItem hands out the prebuilt instances rather than new ones, and instantiateItem records
     * the fragments that the pager restores, so activate and deactivate from the page listener
     * reach the same objects the pager shows.
     */
    private class SbbPagerAdapter extends FragmentStatePagerAdapter {

        public SbbPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments[0] = IntroductionFragment.newInstance();
            fragments[1] = GoodPostureFragment.newInstance();
            fragments[2] = BadPostureFragment.newInstance(sbbBluetoothService);
        }

        @Override
        public Fragment getItem(int position) {
            // The cast works only if every page fragment both subclasses Fragment and implements
            // ActivatableFragment.
            return (Fragment) fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns either a fragment the pager restored or the one getItem
            // supplied; storing it keeps the array in step with what is on screen.
            fragments[position] = (ActivatableFragment) super.instantiateItem(container, position);
            return fragments[position];
        }

        @Override
        public int getCount() {
            // Always 3, matching the three icons and drawable arrays indexed by page.
            return fragments.length;
        }
    }

    /**
     * Page fragments implement this so the activity can tell them when their page becomes visible
     * (activate) and when it is left or the screen is paused (deactivate).
     */
    public interface ActivatableFragment {
        public void activate();

        public void deactivate();
    }


    private void handleReadStrain(final int strain) {

    }


    @Override
    protected void onResume() {
        super.onResume();
        if (sbbBluetoothService != null) {
            if (sbbBluetoothService.getConnectionState() == ConnectionState.DISCONNECTED) {
                finish();
            } else {
                sbbBluetoothService.addListener(sbbListener);
                // The first page on opening, or the page deactivated in onPause.
                fragments[currentPage].activate();
            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        if(fragments[currentPage]!=null){
            fragments[currentPage].deactivate();
        }

        if (sbbBluetoothService != null) {

            sbbBluetoothService.removeListener(sbbListener);
        }

    }

}
