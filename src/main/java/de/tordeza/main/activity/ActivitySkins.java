/*
 * Lists the skin names from a resources array, checks the skin whose style id is stored under
 * "CurrentThemeSkin" in the default preferences, and on a tap stores that skin's style id and
 * recreates itself to apply it. Names and styles come from two parallel arrays, so index i in both
 * describes one skin. On back it returns RESULT_OK only when the stored skin differs from the one
 * the caller passed in.
 */
package de.tordeza.main.activity;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class ActivitySkins extends BroadcastListActivity {

    private ActivitySkins context;
    LayoutInflater layoutInflater;
    /**
     * Index of the checked row; stays 0 when no style in the array matches the stored one.
     */
    int preSelectedItem;
    /**
     * Read from preferences on each load; a tap stores a new id and recreates, so the rebuilt
     * activity reads it again.
     */
    int currentThemeSkin;

    SkinListAdapter skinListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomTrustManager.checkForInit(this);
        getActionBar().setDisplayShowHomeEnabled(false);
        setContentView(R.layout.activity_skins);
        context = this;

        this.layoutInflater = context.getLayoutInflater();

        loadSkinContent();

    }

    @Override
    public void onBackPressed() {

        // The caller's skin at launch; getIntent still returns it after recreate, so any number of
        // taps is compared with the original choice.
        int intentSkinPreSelected = getIntent().getIntExtra("CurrentThemeSkin", 0);

        if (intentSkinPreSelected != currentThemeSkin)
            setResult(RESULT_OK, getIntent());

        finish();
    }

    /**
     * loadSkinContent
     * erzeugt eine LIST mit Skin Namen und markiert das aktuelle Skin
     * load Skins from arrays
     */
    private void loadSkinContent() {

        List<String> skins = new ArrayList<String>();

        TypedArray skins_name = getResources().obtainTypedArray(R.array.skins_name);
        TypedArray skins_style = getResources().obtainTypedArray(R.array.skins_style);

        // get current Skin
        currentThemeSkin = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getInt("CurrentThemeSkin", R.style.skins_default);

        // get skins
        for (int i = 0; i < skins_name.length(); i++) {

            skins.add(skins_name.getString(i));

            // An entry without a style resource counts as skins_default.
            if (currentThemeSkin == skins_style.getResourceId(i, R.style.skins_default))
                preSelectedItem = i;
        }

        skins_name.recycle();
        skins_style.recycle();

        skinListAdapter = new SkinListAdapter(this.context, skins);
        setListAdapter(skinListAdapter);

        ListView listView = getListView();
        listView.setSelection(preSelectedItem); // Markierung
        listView.setDivider(null);
        listView.setDividerHeight(0);


        // onclick set skins
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Moves the check mark, stores the style id at the same index, and recreates so
                // the new theme applies.
                preSelectedItem = position;
                skinListAdapter.notifyDataSetChanged();

                TypedArray skin_style = activity.getResources().obtainTypedArray(R.array.skins_style);

                SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
                settings.putInt("CurrentThemeSkin", skin_style.getResourceId(position, R.style.skins_default)).apply();

                skin_style.recycle();
                context.recreate();
            }
        });
    }

    class SkinListAdapter extends ArrayAdapter {

        SkinListAdapter(ActivitySkins context, List<String> skins) {
            super(context, 0, skins);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            String skinName = (String) getItem(position);

            convertView = layoutInflater.inflate(R.layout.activity_enum_cell_base, null);
            TextView textView = (TextView) convertView.findViewById(R.id.enum_caption);
            textView.setText(skinName);


            // Only the selected row gets the check image; rows are inflated fresh, so the others
            // show the layout's own image.
            if (preSelectedItem == position) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.enum_checked);
                imageView.setImageResource(R.drawable._ok);
            }

            return convertView;
        }
    }
}
