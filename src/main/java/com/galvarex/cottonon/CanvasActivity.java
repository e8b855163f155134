/*
 * Runs the main screen once a customer is logged in: a four-page ViewPager of tab stacks, a
 * five-button tab bar and a drawer list of "More" modules. Each pager page is a
 * NavigationFragment, so back presses, activity results and deep links go to the stack on the
 * current page. Links held in App.GCM_DIC are read on create and on each new intent, turned into
 * fragments and pushed onto the Inspire stack after a short delay. The drawer list is rebuilt from
 * content data on create and whenever a "ContentRefreshed" broadcast arrives.
 */
package com.galvarex.cottonon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galvarex.cottonon.dataloader.DataLoader;
import com.galvarex.cottonon.ga.GATrackerHelper;
import com.galvarex.cottonon.handy.Broadcast;
import com.galvarex.cottonon.handy.BroadcastCenter;
import com.galvarex.cottonon.handy.Device;
import com.galvarex.cottonon.handy.Holder;
import com.galvarex.cottonon.login.LoginActivity;
import com.galvarex.cottonon.model.ContainerView;
import com.galvarex.cottonon.model.ContentItemList;
import com.galvarex.cottonon.model.Customer;
import com.galvarex.cottonon.model.ImageType;
import com.galvarex.cottonon.model.Module;
import com.galvarex.cottonon.model.Views;
import com.galvarex.cottonon.play.PlayFragment;
import com.galvarex.cottonon.stores.StoresFragment;
import com.galvarex.cottonon.views.ConceptualFragment;
import com.galvarex.cottonon.views.Label;
import com.galvarex.cottonon.views.LookBookFragment;
import com.galvarex.cottonon.views.WebViewActivity;
import com.galvarex.cottonon.views.WebViewFragment;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CanvasActivity extends FragmentActivity {
    /**
     * Holds the pager and the drawer list; the More tab opens this drawer instead of showing a
     * page.
     */
    private DrawerLayout _drawer;
    private ViewPager _tabPager;

    /**
     * Five equal-width TabButtons are added in the order Inspire, Shop, Play, Stores, More; child
     * indexes 0 to 3 match pager pages, and index 4 has no page.
     */
    private LinearLayout _tabBar;
    private TabButton _inspireTab;
    private TabButton _shopTab;
    private TabButton _playTab;
    private TabButton _storesTab;
    private TabButton _moreTab;

    /**
     * Rebuilt by refresh from the view named "More"; its content IDs decide the drawer rows.
     */
    private ContainerView _moreContainerView;
    private ListView _moreListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When logged out, checkLoggedIn has already started the login screen and finished this
        // activity, so no view is built.
        if (checkLoggedIn())
        {
            setContentView(R.layout.canvas_activity);

            _drawer = (DrawerLayout)findViewById(R.id.drawer_layout);

            _tabPager = (ViewPager)findViewById(R.id.tab_pager);
            _tabPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));

            _tabBar = (LinearLayout)findViewById(R.id.tab_bar);
            // Zero width with weight 1 splits the bar evenly, so each of the five buttons gets a
            // fifth.
            _tabBar.addView(_inspireTab = new TabButton(this, R.drawable.inspire_item, R.drawable.inspire_item_selected), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            _tabBar.addView(_shopTab = new TabButton(this, R.drawable.shop_item, R.drawable.shop_item_selected), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            _tabBar.addView(_playTab = new TabButton(this, R.drawable.play_item, R.drawable.play_item_selected), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            _tabBar.addView(_storesTab = new TabButton(this, R.drawable.stores_item, R.drawable.stores_item_selected), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            _tabBar.addView(_moreTab = new TabButton(this, R.drawable.more_item, R.drawable.more_item_selected), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            // The extra picks which child starts highlighted, and the pager's page, and defaults
            // to 0.
            _tabBar.getChildAt(getIntent().getIntExtra("selectedTabIndex", 0)).setSelected(true);
            _tabPager.setCurrentItem(getIntent().getIntExtra("selectedTabIndex", 0), false);

            // Each listener captures its own copy of the index, since the loop variable changes;
            // tabSelected uses that position to highlight the child.
            for (int i = 0; i < _tabBar.getChildCount(); i++)
            {
                final int tabIndex = i;
                _tabBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tabSelected(tabIndex, (TabButton)view);
                    }
                });
            }

            // The list must be found before refresh(null) below, which sets its adapter.
            _moreListView = (ListView)findViewById(R.id.more_list_view);
            _moreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    moreItemSelected(position);
                }
            });

            // Observers are registered with this activity as owner and are all removed together in
            // onDestroy.
            BroadcastCenter.getInstance().addObserver(this, "ContentRefreshed", new BroadcastCenter.OnReceiveListener() {
                @Override
                public void onReceive(Broadcast broadcast) {
                    refresh(broadcast);
                }
            });

            // Fills the drawer once at start; later refreshes come from the broadcast.
            refresh(null);

            checkGCMData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on each resume and removed only in onDestroy; a "VersionInactive" broadcast
        // shows the upgrade prompt over this activity.
        BroadcastCenter.getInstance().addObserver(this, "VersionInactive", new BroadcastCenter.OnReceiveListener() {
            @Override
            public void onReceive(Broadcast broadcast) {
                App.promptToUpgrade(CanvasActivity.this);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent is handled only for a logged-in customer; otherwise the login screen is
        // started and this activity finished.
        if (checkLoggedIn())
            checkGCMData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results go to the current page's fragment, which for a NavigationFragment passes them on
        // to the fragment on top of its stack.
        Fragment fragment = getCurrentTabFragment();
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Drops every observer added with this activity as owner, both "ContentRefreshed" and
        // "VersionInactive".
        BroadcastCenter.getInstance().removeObserver(this);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getCurrentTabFragment();
        // Only a stack deeper than its root is popped; at the root the default back handling runs
        // instead.
        if (currentFragment instanceof NavigationFragment && ((NavigationFragment)currentFragment).getViewFragments().size() > 1) {
            ((NavigationFragment)currentFragment).popViewFragment();

            // Closes the soft keyboard if a view has focus, so it does not stay open over the page
            // that comes back.
            if (getCurrentFocus() != null)
            {
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } else {
            super.onBackPressed();
        }
    }

    public View getTabBar() {
        return _tabBar;
    }

    /**
     * FragmentPagerAdapter tags each page fragment "android:switcher:" plus the pager's view id,
     * ":" and the position, so this finds the page now shown, or null if that page has not been
     * made yet.
     */
    public Fragment getCurrentTabFragment() {
        //android:switcher:2131165209:3
        return getSupportFragmentManager().findFragmentByTag("android:switcher:"+R.id.tab_pager+":"+_tabPager.getCurrentItem());
    }

    /**
     * Returns true for a logged-in customer; otherwise starts LoginActivity, finishes this
     * activity and returns false so callers skip their work.
     */
    private boolean checkLoggedIn() {
        boolean loggedIn = true;

        if (!Customer.getInstance().isLoggedIn())
        {
            startActivity(new Intent(this, LoginActivity.class));
            finish();

            loggedIn = false;
        }

        return loggedIn;
    }

    /**
     * Acts on App.GCM_DIC if it is set: reports its "id" value to DataLoader.gcmRead, then routes
     * the "link" value by how the lowercased link begins.
     */
    private void checkGCMData() {
        App.log("GCM dic: "+App.GCM_DIC);

        if (App.GCM_DIC != null)
        {
            DataLoader.gcmRead((String)App.GCM_DIC.get("id"));

            String link = App.GCM_DIC.getString("link", "");
            // A link beginning with the saved "schemeUrl" preference names content inside the app.
            if (link.toLowerCase().startsWith(App.getSharedPreferences().getString("schemeUrl", "null")))
            {
                parseInternalLink(link);
            }
            else if (link.toLowerCase().startsWith("http"))
            {
                // An http link opens outside the app when "extern" is "yes" in any case; otherwise
                // it is shown in a WebViewFragment.
                if (App.GCM_DIC.getString("extern", "").toLowerCase().equals("yes"))
                {
                    App.openURL(this, link);
                }
                else
                {
                    // The URL is wrapped as an IMAGE module, the form WebViewFragment.newInstance
                    // takes under the "module" key.
                    ImageType imageType = new ImageType();
                    imageType.link = link;

                    Module module = new Module();
                    module.type = Module.Type.IMAGE;
                    module.moduleData = imageType;

                    final WebViewFragment viewFragment = (WebViewFragment)WebViewFragment.newInstance("module", module);
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            delayPushViewFragment(viewFragment);
                        }
                    }, 300);
                }
            }
            else if (link.toLowerCase().equals("applestore"))
            {
                // Only the exact word "applestore", in any case, reaches here; any other link
                // matches no branch and is ignored.
                App.openURL(this, App.APPDOWNLOADLINK);
            }

            // Cleared after handling so the same data is not acted on again by a later onCreate or
            // onNewIntent.
            App.GCM_DIC = null;
        }
    }

    /**
     * Turns a scheme link into a fragment and pushes it on the Inspire stack; when nothing
     * matches, content is reloaded and the same lookup tried once more.
     */
    private void parseInternalLink(String link) {
        String schemeUrl = App.getSharedPreferences().getString("schemeUrl", "null");
        if (link.toLowerCase().startsWith(schemeUrl))
        {
            // The part after the scheme is split on "/" and must give an even count of at least
            // two parts; only the last two are used, as type and ID or name. For example
            // "a/b/view/More" gives four parts, so type is "view" and idOrName is "More", while
            // "x/view/More" gives three and is ignored.
            String[] comps = link.substring(schemeUrl.length()).split("/");
            if (comps.length >= 2 && comps.length % 2 == 0)
            {
                final Holder<ViewFragment> holder = new Holder<ViewFragment>();

                final String type = comps[comps.length - 2];
                final String idOrName = comps[comps.length - 1];

                // A "view" type is looked up by name first and then by ID; a found view opens as a
                // ConceptualFragment for its viewID.
                if (type.equalsIgnoreCase("view")) {
                    ContainerView containerView = Views.getViewByName(idOrName);
                    if (containerView == null)
                        containerView = Views.getViewByID(idOrName);

                    if (containerView != null)
                        holder.setValue((ViewFragment)ConceptualFragment.newInstance(containerView.viewID));
                }
                else {
                    final Module subModule = ContentItemList.getModuleByID(idOrName);
                    // an unknown module falls through to reloading the content
                    if (subModule != null) {
                        // LINK, HTML and VIDEO modules open in a web view, GALLERY and LOOKBOOK in
                        // a look book starting at index 0; other types give no fragment.
                        switch (subModule.type) {
                        case LINK:
                        case HTML:
                        case VIDEO:
                            holder.setValue((ViewFragment)WebViewFragment.newInstance("module", subModule));
                            break;

                        case GALLERY:
                        case LOOKBOOK:
                            holder.setValue((ViewFragment)LookBookFragment.newInstance(subModule, 0));
                            break;

                        default:
                            break;
                        }
                    }

                }

                if (holder.getValue() != null)
                {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            delayPushViewFragment(holder.getValue());
                        }
                    }, 300);
                }
                else
                {
                    // For a logged-in Facebook customer the reload sends login type "fb" and the
                    // active session's token, or an empty token without a session; other customers
                    // send an empty map.
                    Customer customer = Customer.getInstance();
                    HashMap<String, String> userDic = new HashMap<String, String>();
                    if (customer.isLoggedIn() && customer.isFBUser)
                    {
                        userDic.put("loginType", "fb");
                        userDic.put("accessToken", (Session.getActiveSession() != null ? Session.getActiveSession().getAccessToken() : ""));
                    }

                    // Progress is ignored; only completion matters here.
                    DataLoader.loadData(userDic, new DataLoader.DataProgressListener() {
                        @Override
                        public void onProgress(int operationsFinished, int totalOperations) {

                        }
                    }, new DataLoader.DataCompletionListener() {
                        @Override
                        public void onComplete(boolean success, boolean userExists, boolean authenticated) {
                            // Repeats the lookup above against the reloaded data, whatever the
                            // completion flags report; if it still finds nothing, nothing is
                            // pushed.
                            if (type.toLowerCase().equals("view")) {
                                ContainerView containerView = Views.getViewByName(idOrName);
                                if (containerView == null)
                                    containerView = Views.getViewByID(idOrName);

                                if (containerView != null)
                                    holder.setValue((ViewFragment)ConceptualFragment.newInstance(containerView.viewID));
                            }
                            else {
                                final Module subModule = ContentItemList.getModuleByID(idOrName);
                                if (subModule != null) {
                                    switch (subModule.type) {
                                        case LINK:
                                        case HTML:
                                        case VIDEO:
                                            holder.setValue((ViewFragment)WebViewFragment.newInstance("module", subModule));
                                            break;

                                        case GALLERY:
                                        case LOOKBOOK:
                                            holder.setValue((ViewFragment)LookBookFragment.newInstance(subModule, 0));
                                            break;

                                        default:
                                            break;
                                    }
                                }

                            }

                            if (holder.getValue() != null)
                            {
                                (new Handler()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        delayPushViewFragment(holder.getValue());
                                    }
                                }, 300);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Switches to the Inspire tab and page, then clears that stack down to its root before
     * pushing, so the new fragment sits one level above the root. The cast holds because page 0 is
     * always built as a NavigationFragment.
     */
    private void delayPushViewFragment(ViewFragment viewFragment) {
        tabSelected(0, _inspireTab);

        NavigationFragment fragment = (NavigationFragment)getCurrentTabFragment();
        fragment.popToRootViewFragment();
        fragment.pushViewFragment(viewFragment);
    }

    /**
     * Lists the modules whose IDs appear in the "More" view's content, in that order, leaving out
     * IDs with no module and modules for which shouldHideLockByProperties("hide") is true. The
     * broadcast argument is not read.
     */
    private void refresh(Broadcast broadcast) {
        _moreContainerView = Views.getViewByName("More");

        ArrayList<Module> moreModules = new ArrayList<Module>();
        for (String contentID : _moreContainerView.getContentList())
        {
            Module module = ContentItemList.getModuleByID(contentID);
            if (module != null && !module.shouldHideLockByProperties("hide"))
                moreModules.add(module);
        }
        _moreListView.setAdapter(new MoreListAdapter(this, moreModules));
    }

    /**
     * Picks the page by which button was passed; index only chooses which child to highlight.
     */
    private void tabSelected(int index, TabButton tab) {
        boolean temporaryTabSelection = false;

        if (tab == _inspireTab) {
            _tabPager.setCurrentItem(0, false);
        }
        else if (tab == _shopTab) {
            _tabPager.setCurrentItem(1, false);
        }
        else if (tab == _playTab) {
            _tabPager.setCurrentItem(2, false);
        }
        else if (tab == _storesTab) {
            _tabPager.setCurrentItem(3, false);
        }
        else if (tab == _moreTab) {
            // More has no page: it opens the drawer and the current page stays shown.
            temporaryTabSelection = true;
            showMenu();
        }

        // The More button lights up for 150 ms and then clears while the other buttons keep their
        // state, so the highlight returns to the page still shown.
        if (temporaryTabSelection)
        {
            final TabButton activateTab = tab;
            activateTab.setSelected(true);
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    activateTab.setSelected(false);
                }
            }, 150);
        }
        else
        {
            // Exactly one button, the one at index, is left selected.
            for (int i = 0; i < _tabBar.getChildCount(); i++)
            {
                final TabButton childTab = (TabButton)_tabBar.getChildAt(i);
                if (i == index)
                {
                    childTab.setSelected(true);
                }
                else
                {
                    childTab.setSelected(false);
                }
            }
        }
    }

    private void showMenu() {
        // Each open and close of the drawer is reported as a "Menu" event.
        GATrackerHelper.sendEvent("Menu", "Show", "", 0);
        _drawer.openDrawer(_moreListView);
    }

    private void hideMenu() {
        GATrackerHelper.sendEvent("Menu", "Hide", "", 0);
        _drawer.closeDrawer(_moreListView);
    }

    private void moreItemSelected(int position) {
        // Rows hold the Modules given to MoreListAdapter, so this returns the tapped row's module.
        Module module = (Module)_moreListView.getItemAtPosition(position);

        // Only HTML modules open a screen; the title is the name up to the first "|", so
        // "About|Info" gives "About". Every tap closes the drawer.
        if (module.type == Module.Type.HTML) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", module.name.split("\\|")[0]);
            intent.putExtra("module", module);
            startActivity(intent);
        }

        hideMenu();
    }

    /**
     * Builds its own rows, so the layout resource passed to ArrayAdapter is 0 and never inflated.
     */
    private class MoreListAdapter extends ArrayAdapter<Module> {
        public MoreListAdapter(Context context, List<Module> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Module module = getItem(position);

            // Recycled rows are Labels made by this method, so the cast holds; a new one gets 15
            // units of padding on each side, converted by Device.toPixels.
            Label label = (Label)convertView;
            if (label == null)
            {
                label = new Label(getContext());
                label.setPadding(Device.toPixels(15), Device.toPixels(15), Device.toPixels(15), Device.toPixels(15));
            }

            // Shows the module name up to its first "|".
            label.setText(module.name.split("\\|")[0]);

            return label;
        }
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Four pages only; the fifth tab button opens the drawer instead.
            return 4;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;

            // Each page wraps its first screen in a NavigationFragment: concept views "Inspire"
            // and "Shop", then Play and Stores. FragmentPagerAdapter calls this only when no
            // fragment with the page's tag exists yet.
            switch (i) {
                case 0:
                    fragment = NavigationFragment.newInstance((ViewFragment)ConceptualFragment.newInstance("Inspire"));
                    break;

                case 1:
                    fragment = NavigationFragment.newInstance((ViewFragment)ConceptualFragment.newInstance("Shop"));
                    break;

                case 2:
                    fragment = NavigationFragment.newInstance((ViewFragment)PlayFragment.newInstance());
                    break;

                case 3:
                    fragment = NavigationFragment.newInstance((ViewFragment)StoresFragment.newInstance());
                    break;

                // Not reached, as getCount keeps i between 0 and 3.
                default:
                    break;
            }

            return fragment;
        }
    }
}
