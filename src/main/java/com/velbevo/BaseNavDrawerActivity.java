/*
 * Builds the shared side-drawer shell that subclasses inherit: onCreate inflates the drawer
 * layout, adds a header showing either the current organization or the stored username, and wires
 * a navigation listener that opens screens, sends feedback or share intents, logs out, or switches
 * organization. Tapping the header flips inSwitchMode, and onPrepareOptionsMenu then rebuilds the
 * navigation menu as either the main items or one item per other organization. Picking an
 * organization sets orgChanged, which the drawer toggle's close callback consumes to have
 * MyBeaconsActivity reload. The listeners read fields that onCreate fills, so onCreate must run
 * first.
 */
package com.velbevo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velbevo.Models.Organization;
import com.velbevo.Utils.Util;
import com.zensadex.velbevo.Velbevo;
import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.interfaces.MSErrorListener;

import java.util.ArrayList;

/*
    BaseNavDrawerActivity should be used as parent activity to extend shared modules
    on side bar. It acts as a common view template.
 */

public abstract class BaseNavDrawerActivity extends AppCompatActivity {

    /**
     * Filled only in the multi-organization branch of onCreate; in switch mode each menu item's id
     * is one of these organizations' ids.
     */
    ArrayList<Organization> orgs;
    protected NavigationView navigationView;
    protected ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * Gates the header click handler; when false, header taps change nothing.
     */
    private boolean hasMultiOrgs = false;
    /**
     * True while the navigation menu lists organizations instead of the main items; each handled
     * header tap flips it.
     */
    private boolean inSwitchMode = false;
    /**
     * Set after a switch and cleared in onDrawerClosed, so switchOrganization runs once per switch
     * and only after the drawer has shut.
     */
    private boolean orgChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_drawer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_base);
        setSupportActionBar(toolbar);

        navigationView = (NavigationView) findViewById(R.id.main_navigation);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        View headerView = View.inflate(this, R.layout.drawer_header, null);
        navigationView.addHeaderView(headerView);
        // LinearLayout params take pixels, so the header is a fixed 450 px tall whatever the
        // screen density.
        headerView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 450));
        final TextView alphabetImage = (TextView) headerView.findViewById(R.id.alphabet_image);
        final LinearLayout orgSelector = (LinearLayout) headerView.findViewById(R.id.organization_switcher);
        final TextView username = (TextView) headerView.findViewById(R.id.drawer_username);
        final ImageView dropdownButton = (ImageView) headerView.findViewById(R.id.dropdown_button);

        // on the "RE" plan, show the organization switcher
        // otherwise, show the stored username
        if (Util.getCustomerPlan(getApplicationContext()).equals("RE")) {
            hasMultiOrgs = true;
            dropdownButton.setVisibility(View.VISIBLE);
            orgs = Util.getUserOrganizations(getApplicationContext(), false);
            String orgName = VelbevoApp.currentOrganization.getName();
            username.setText(orgName);
            // The avatar letter is the name's first character upper-cased, e.g. "acme" gives "A".
            alphabetImage.setText(orgName.substring(0, 1).toUpperCase());
        } else {
            dropdownButton.setVisibility(View.GONE);
            username.setText(prefs.getString("username", ""));
            username.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // The "?" default only feeds the avatar letter, so with no stored username the avatar
            // shows "?" while the name line stays empty.
            alphabetImage.setText(prefs.getString("username", "?").substring(0, 1).toUpperCase());
        }

        orgSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasMultiOrgs) {
                    if (!inSwitchMode) {
                        // inflateMenu appends to the current menu, but onPrepareOptionsMenu below
                        // clears and rebuilds it anyway, so the final contents depend only on the
                        // new inSwitchMode.
                        navigationView.inflateMenu(R.menu.menu_dynamic_org_switch);
                        dropdownButton.setBackgroundResource(R.drawable.ic_arrow_drop_up);
                    } else {
                        navigationView.inflateMenu(R.menu.main_navigation);
                        dropdownButton.setBackgroundResource(R.drawable.ic_arrow_drop_down);
                    }
                    // The flip must happen before onPrepareOptionsMenu, which reads inSwitchMode
                    // to choose what to build.
                    inSwitchMode = !inSwitchMode;
                    Menu menu = navigationView.getMenu();
                    onPrepareOptionsMenu(menu);
                }
            }
        });

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        // Closing first matters for organization switches, since the close fires
                        // onDrawerClosed, which acts on orgChanged.
                        drawerLayout.closeDrawers();
                        Intent i;
                        int menuId = menuItem.getItemId();
                        switch (menuId) {
                            case R.id.nav_my_beacons:
                                i = new Intent(getApplicationContext(), MyBeaconsActivity.class);
                                startActivity(i);
                                break;
                            case R.id.nav_feedback:
                                i = new Intent(Intent.ACTION_SENDTO);
                                String[] to = {"support@company.example"};
                                i.setData(Uri.parse("mailto:"));
                                i.putExtra(Intent.EXTRA_EMAIL, to);
                                i.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                                // Without this check, startActivity would throw
                                // ActivityNotFoundException on a device with no mail app; here the
                                // tap just does nothing.
                                if (i.resolveActivity(getPackageManager()) != null) {
                                    startActivity(Intent.createChooser(i, "Choose sender:"));
                                }
                                break;
                            case R.id.nav_share:
                                String msg = getResources().getString(R.string.velbevo_share_text);
                                i = new Intent(Intent.ACTION_SEND);
                                i.putExtra(Intent.EXTRA_TEXT, msg + "\nhttps://www.company.example");
                                i.setType("text/plain");
                                // As with feedback, nothing is launched if no app can handle a
                                // plain-text send.
                                if (i.resolveActivity(getPackageManager()) != null) {
                                    startActivity(Intent.createChooser(i, "Share"));
                                }
                                break;
                            case R.id.nav_settings:
                                i = new Intent(getApplicationContext(), SettingsActivity.class);
                                startActivity(i);
                                break;

                            case R.id.nav_change_password:
                                i = new Intent(getApplicationContext(), ChangePasswordActivity.class);
                                startActivity(i);
                                break;

                            case R.id.nav_logout:
                                // Logout wipes both the default and the demo-beacon preferences
                                // and resets skdInitialized before scanning stops, then the SDK's
                                // data of this account.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.clear();
                                editor.commit();

                                ((VelbevoApp)getApplicationContext()).skdInitialized = 0;

                                SharedPreferences demoPrefs = getSharedPreferences("com.velbevo.demobeacons", Context.MODE_PRIVATE);
                                SharedPreferences.Editor demoEditor = demoPrefs.edit();
                                demoEditor.clear();
                                demoEditor.commit();

                                // Errors from stopping scanning are ignored so logout always goes
                                // on to clear cached data and reach the login screen.
                                Velbevo.getInstance().stopScanningBeacons(new MSErrorListener() {
                                    @Override
                                    public void onError(MSException e) {
                                        // do nothing
                                    }
                                });
                                Velbevo.getInstance().resetCachedData();

                                i = new Intent(getApplicationContext(), LoginActivity.class);
                                startActivity(i);
                                // Finishing removes this activity so Back from the login screen
                                // does not return to it.
                                finish();
                                break;

                            default:
                                // Any id not matching a fixed item is treated as an organization
                                // id; the loop stops at the first organization whose id matches.
                                for (Organization org : orgs) {
                                    if (menuId == org.getId()) {
                                        Util.switchUserOrganization(org, getApplicationContext());
                                        username.setText(org.getName());
                                        alphabetImage.setText(org.getName().substring(0, 1).toUpperCase());
                                        Toast.makeText(getApplicationContext(), "Switched to " + VelbevoApp.currentOrganization.getName(), Toast.LENGTH_SHORT).show();
                                        orgChanged = true;
                                        break;
                                    }
                                }
                                dropdownButton.callOnClick();
                                // Re-running the header handler flips inSwitchMode back and
                                // restores the main items; this happens even when no organization
                                // matched.
                                orgSelector.callOnClick();
                        }
                        return true;
                    }
                }
        );

        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.navbar_bg));
        actionBarDrawerToggle
            = new ActionBarDrawerToggle(this, drawerLayout, R.string.openDrawer,
                R.string.closeDrawer){
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // The reload waits until the drawer is fully closed, and the flag is cleared
                    // first so it runs only once per switch.
                    if (orgChanged) {
                        orgChanged = false;
                        MyBeaconsActivity.getInstance().switchOrganization();
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }
            };

        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Matches the toolbar's drawer icon to the drawer's current open or closed state after
        // setup.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The passed menu is not edited; instead the drawer's own menu is cleared and rebuilt, so
        // repeated calls never duplicate items.
        navigationView.getMenu().clear();
        if (inSwitchMode) {
            for (Organization org : orgs) {
                // The current organization is left out, e.g. with organizations 3, 5 and 7 and
                // current 5, the list shows 3 and 7, whose item ids the selection listener's
                // default branch matches.
                if (org.getId() != VelbevoApp.currentOrganization.getId()) {
                    navigationView.getMenu().add(0, org.getId(), 0, org.getName());
                }
            }
        } else {
            navigationView.inflateMenu(R.menu.main_navigation);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the toolbar's home button to open or close the drawer; other
        // items fall through to the default handling.
        return actionBarDrawerToggle.onOptionsItemSelected(item)
                || super.onOptionsItemSelected(item);
    }

}
