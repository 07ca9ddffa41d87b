/*
 * Help screen with a two-page ViewPager: page 0 shows scan instructions with an inline image, page
 * 1 lists the device's current IP addresses. Tab taps and swipes both go through switchTab, which
 * recolors the tabs and moves the pager, and whenever page 1 is built or selected, refreshIpList
 * rebuilds the list only if the addresses changed. onCreate sets the layout before initViews looks
 * up views, and initViews fills pages before setupViewPager installs the adapter that reads it.
 * While resumed, a connect-success broadcast sends the user to ActivityMain.
 */
package com.lornevan.tcg.activity;

import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lornevan.tcg.R;
import com.lornevan.tcg.root.MaApplication;

import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WifiConnectHelpActivity extends BaseActivity implements View.OnClickListener{
    private LinearLayout ipListContainer;
    /**
     * Addresses shown at the last refresh, each a map with name and ip_address entries; null until
     * the first refresh, which therefore always counts as a change.
     */
    List ipAddresses;
    private LinearLayout step02Layout;
    private LinearLayout scanButton;
    private ImageView backButton;
    private TextView scanContentView;
    private SharedPreferences appPrefs;
    private TextView titleView;
    private ViewPager viewPager;
    private TextView scanTab, ipTab;
    /**
     * The two pages, index 0 the scan help and index 1 the IP list; the adapter hands out these
     * same views each time.
     */
    private List pages = new ArrayList();
    private final String TAG = "wifiHelp";

    /**
     * True only for an EditText and a touch outside its window rectangle; null or another view
     * type gives false. Bounds are strict: with the view at (100, 200) sized 300 by 50, inside
     * means 100 < x < 400 and 200 < y < 250.
     */
    private boolean isOutsideEditText(View view, MotionEvent event) {
        if ((view != null) && (view instanceof EditText)) {
            int[] location = new int[] { 0, 0 };
            view.getLocationInWindow(location);
            int viewTopLeftX = location[0];
            int viewTopLeftY = location[1];
            int viewBottomRightY = viewTopLeftY + view.getHeight();
            int viewBottomRightX = viewTopLeftX + view.getWidth();
            return !((event.getX() > viewTopLeftX) && (event.getX() < viewBottomRightX) && (event.getY() > viewTopLeftY)
                    && (event.getY() < viewBottomRightY));
        }
        return false;
    }

    /**
     * A null token skips the call; HIDE_NOT_ALWAYS leaves open a keyboard the user forced open.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Acts only on ACTION_DOWN, so the keyboard hides as a tap outside the field starts, and
     * always passes the event on so the tap still reaches its target.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View currentFocus = getCurrentFocus();

            if (isOutsideEditText(currentFocus, event)) {
                hideKeyboard(currentFocus.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onLanguageChanged() {

    }

    @Override
    public void onClick(View v) {
        int position = 0;

        switch ( v.getId() ) {
            case R.id.wifi_help_scan_tab:
                position = 0;
                break;

            case R.id.wifi_help_ip_tab:
                position = 1;
                break;
            default:
                return;
        }

        switchTab(position);
    }

    /**
     * The selected tab gets the blue fill with white text and the other the inverse; any other
     * position changes nothing.
     */
    private void switchTab(int position) {
        switch ( position ) {
            case 0:
                scanTab.setBackgroundColor(Color.parseColor("#18bae3"));
                scanTab.setTextColor(Color.parseColor("#ffffff"));
                ipTab.setBackgroundColor(Color.parseColor("#ffffff"));
                ipTab.setTextColor(Color.parseColor("#18bae3"));

                viewPager.setCurrentItem(0);
                break;

            case 1:
                scanTab.setBackgroundColor(Color.parseColor("#ffffff"));
                scanTab.setTextColor(Color.parseColor("#18bae3"));
                ipTab.setBackgroundColor(Color.parseColor("#18bae3"));
                ipTab.setTextColor(Color.parseColor("#ffffff"));

                viewPager.setCurrentItem(1);
                break;

            default:
                break;
        }
    }

    /**
     * Compares with the previous addresses before replacing ipAddresses, so the next call compares
     * against what is now on screen.
     */
    private void refreshIpList() {
        if ( null == ipListContainer )
            ipListContainer = findViewById(R.id.ip_address_container);

        List currentIps = NetworkUtils.getAllIpAddresses();
        boolean isChanged = ipListChanged(ipAddresses, currentIps);
        ipAddresses = currentIps;
        // Null or empty clears the rows and reaches invalidate; an unchanged list returns early
        // without redrawing; otherwise every row is rebuilt.
        if (null == ipAddresses || true == ipAddresses.isEmpty()) {
            // clear content if null or empty
            ipListContainer.removeAllViews();
        } else if ( false == isChanged ) {
            // if no change, do nothing
            return;
        }
        else {
            ipListContainer.removeAllViews();
            Iterator iterator = ipAddresses.iterator();
            while (iterator.hasNext()) {
                ipListContainer.addView(createIpItemView((Map)iterator.next()));
            }
        }
        ipListContainer.invalidate();
    }

    private void setupViewPager() {
        PagerAdapter pageAdpter = new PagerAdapter() {

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object obj) {
                return (view == obj);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object obj) {
                container.removeView((View) pages.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = (View) pages.get(position);
                // Attached before the lookups below, which go through the activity's findViewById
                // and only find views already in the hierarchy.
                container.addView(view);

                if (position == 1)
                {
                    refreshIpList();
                }
                else {
                    if (scanContentView == null)
                        scanContentView = findViewById(R.id.wifi_help_scan_content);
                    // The img src is not a URL: the ImageGetter below parses it as an integer
                    // drawable resource id and sets its bounds to the intrinsic size so it shows
                    // at its natural size.
                    String html = getResources().getString(R.string.projection_three_one) + "<img src='2131165645'>" + getResources().getString(
                            R.string.projection_three_two);
                    Html.ImageGetter ig = new Html.ImageGetter() {
                        public Drawable getDrawable(String source) {
                            int id = Integer.parseInt(source);

                            //根据id从资源文件中获取图片对象
                            Drawable d = ContextCompat.getDrawable(
                                    getApplicationContext(), id);
                            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                            return d;
                        }};

                    //显示
                    scanContentView.setText(Html.fromHtml(html, ig, null));
                }

                return view;
            }
        };

        viewPager.setAdapter(pageAdpter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tabs in step with swipes; a tab tap also lands here through
                // setCurrentItem. Page 1 refreshes on every selection so addresses gained or lost
                // since it was built appear.
                switchTab(position);
                if (position == 1)
                    refreshIpList();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void bindClickListeners() {
        scanTab.setOnClickListener(this);
        ipTab.setOnClickListener(this);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
                finish();
            }
        });

        // 跳转到扫码
        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCaptureScanner(false);
            }
        });


    }

    private void initViews() {
        scanButton = findViewById(R.id.helpGuidScanBtn);
        backButton = findViewById(R.id.helpGuidBackBtn);
        step02Layout = findViewById(R.id.wifiConnectHelpStep02);
        titleView = findViewById(R.id.helpGuidTitleText);
        titleView.setText(R.string.wifi_connect_help_title);
        viewPager = findViewById(R.id.wifi_help_viewPager);
        scanTab = findViewById(R.id.wifi_help_scan_tab);
        ipTab = findViewById(R.id.wifi_help_ip_tab);
        LayoutInflater inflater = LayoutInflater.from(this);

        // 添加第一个页面（扫描页面）
        View scanView = inflater.inflate(R.layout.wifi_help_scan_main_layout,null);
        View ipView = inflater.inflate(R.layout.wifi_help_ip_main_layout,null);

        scanTab.setBackgroundColor(Color.parseColor("#ffffff"));
        ipTab.setBackgroundColor(Color.parseColor("#ffffff"));
        scanTab.setTextColor(Color.parseColor("#18bae3"));
        ipTab.setTextColor(Color.parseColor("#18bae3"));

        // Index 0 must be the scan page and index 1 the IP page, since instantiateItem and
        // onPageSelected branch on position.
        pages.add(scanView);
        pages.add(ipView);

        switchTab(0);
        setupViewPager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before initViews looks up views, and bindClickListeners needs the
        // views initViews found.
        setNoTitleContentView(R.layout.wifi_connect_help_guide_layout);
        appPrefs = ((MaApplication) getApplication()).getPrefs();

        initViews();
        bindClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    // ip地址发生了变化，需要重新刷新
    boolean ipListChanged(List oldList, List newList) {
        // Changed when either list is null, the sizes differ or the old list is empty; otherwise
        // unchanged only if every new address is in the old list. Old [a, b] with new [b, a] gives
        // false, new [a, c] gives true, and new [a, a] also gives false since repeats are not
        // counted.
        boolean change = true;
        if (oldList != null && newList != null && oldList.size() == newList.size() && !oldList.isEmpty()) {
            int newSize = newList.size();
            for (int i = 0; i < newSize; i++) {
                String ipAddr = (String) ((Map) newList.get(i)).get("ip_address");
                if (!containsIp(oldList, ipAddr)) {
                    return change;
                }
            }
            return false;
        }
        return change;
    }

    /**
     * Exact string match on each entry's ip_address value; an empty list gives false.
     */
    boolean containsIp(List ips, String ip) {
        for (Iterator iterator = ips.iterator(); iterator.hasNext();) {
            if (((String) ((Map) iterator.next()).get("ip_address")).equals(ip))
                return true;
        }

        return false;
    }

    /**
     * Navigates only while resumed; REORDER_TO_FRONT reuses an existing ActivityMain, and this
     * screen then finishes.
     */
    @Override
    public void onConnectSuccess() {
        super.onConnectSuccess();
        if (STATE_RESUMED == getLifecycleState()) {
            Log.i(TAG, "skip to ActivityMain");
            Intent mainIntent = new Intent(getApplicationContext(), ActivityMain.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(mainIntent);
            finish();
        }
    }

    /**
     * Labels the row by interface name: a name containing eth, such as eth0, shows the cable
     * string, anything else, such as wlan0, the wifi string.
     */
    View createIpItemView(Map ipInfo) {
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_ip_address_item, null);
        String name = (String) ipInfo.get("name");

        if (name.contains("eth")){
            TextView titleTextView = view.findViewById(R.id.title);
            titleTextView.setText(R.string.cable);
        } else {
            TextView titleTextView = view.findViewById(R.id.title);
            titleTextView.setText(R.string.wifi);
        }

        ((TextView) view.findViewById(R.id.ip_address)).setText((CharSequence) ipInfo.get("ip_address"));
        return view;
    }
}
