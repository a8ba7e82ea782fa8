/*
 * Builds the start screen's list from string resources and opens the matching player activity when
 * a row is tapped. On first creation it also builds and loads the consent form and keeps it on the
 * application object.
 */
package com.ixlerel.dev28802.app956785;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.ads.consent.ConsentForm;

/**
 * The start screen: lists the player screens by their titles and opens the one tapped. At start it
 * asks for the ads consent.
 */
public class MainActivity extends AndromoActivity {

    /**
     * Parallel to TITLES: the tapped list position indexes this array, so both arrays must keep
     * the same length and order.
     */
    private static final Class<?>[] SCREENS = {
            Audioplayer_1602167269_21e9f2a9fa.class,
            Audioplayer_1602167269_a668bdb44c.class,
            Audioplayer_1602167269_a7e4d31d22.class,
            Audioplayer_1602167269_c7b6709392.class
    };
    private static final int[] TITLES = {
            R.string.Audioplayer_1602167269_21e9f2a9fa_activity_title,
            R.string.Audioplayer_1602167269_a668bdb44c_activity_title,
            R.string.Audioplayer_1602167269_a7e4d31d22_activity_title,
            R.string.Audioplayer_1602167269_c7b6709392_activity_title
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolving each title here gives row i the text of TITLES[i], which lines up with
        // SCREENS[i].
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });

        // A non-null bundle means the activity is being recreated, for example after rotation, so
        // the form is not built and loaded again.
        if (savedInstanceState == null) {
            AndromoApplication application = (AndromoApplication) getApplication();
            application.consentForm =
                    new ConsentForm(this, new AndromoConsentFormListener(application));
            application.consentForm.load();
        }
    }

    /**
     * Supplies the layout that contains the list with id screens.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
