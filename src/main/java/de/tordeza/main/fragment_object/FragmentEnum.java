/*
 * Lists every association of an enumeration profile and lets the user pick one for the variable.
 * loadENUMContent builds the row labels and records in preSelectedItem which row matches the
 * variable's current value. The adapter draws a check mark only on that row. Tapping a row moves
 * the mark, sends the row's association value through requestAction, notifies any callback and
 * pops this fragment off the back stack.
 */
package de.tordeza.main.fragment_object;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.tordeza.library.object.IPSVariable;
import de.tordeza.library.object.IPSVariableProfile;
import de.tordeza.library.object.IPSVariableProfileAssociation;
import de.tordeza.main.fragment.ListFragmentExt;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentEnum extends ListFragmentExt {

    private Activity contextActivity;

    EnumListAdapter enumListAdapter;
    /**
     * Index of the row that gets the check mark; it stays 0 when no association matches the
     * current value.
     */
    int preSelectedItem;

    IPSVariable variableObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        variableObject = (IPSVariable) object;
        return inflater.inflate(R.layout.fragment_simple_listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadENUMContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contextActivity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        actionBarHelper.setTitle(title);
        actionBarHelper.setIcon(0);
    }

    private void loadENUMContent() {

        IPSVariableProfile profile = variableObject.getProxy().getProfile(variableObject.getProfileName());
        List<String> values = new ArrayList<>();

        final List<IPSVariableProfileAssociation> associations = profile.getAssociations();
        // When the value has no association this is null, so no row matches and the first row
        // stays marked.
        IPSVariableProfileAssociation currentAssociation = profile.getAssociation(variableObject.getValue());
        preSelectedItem = 0;

        for (IPSVariableProfileAssociation association : associations) {
            // The index is read before the add, so values.size() is this association's row index.
            if (currentAssociation != null && association.getAssociationValue() == currentAssociation.getAssociationValue())
                preSelectedItem = values.size();
            // Each label is prefix, name and suffix with "%%" collapsed to "%": prefix "", name
            // "50" and suffix " %%" give "50 %".
            values.add((profile.getProfilePrefix() + association.getAssociationName(association.getAssociationValue()) + profile.getProfileSuffix()).replace("%%", "%"));
        }

        enumListAdapter = new EnumListAdapter(contextActivity, values);
        setListAdapter(enumListAdapter);

        ListView list = getListView();
        // Scrolls the list so the marked row is in view.
        list.setSelection(preSelectedItem);
        list.setDivider(null);
        list.setDividerHeight(0);

        // listen for click on single items
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                preSelectedItem = position;
                // Redraws the rows so the check mark moves before the fragment closes.
                enumListAdapter.notifyDataSetChanged();
                variableObject.requestAction(associations.get(position).getAssociationValue(), contextActivity, variableObject.getObjectID());
                if (callback != null) callback.onFragmentCallback(null);
                getParentFragmentManager().popBackStack();
            }
        });
    }

    class EnumListAdapter extends ArrayAdapter {

        private LayoutInflater layoutInflater;

        EnumListAdapter(Activity activity, List values) {
            super(activity, 0, values);
            layoutInflater = (LayoutInflater) contextActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String item = (String) getItem(position);
            // A fresh cell is inflated each time instead of reusing convertView, so no check mark
            // carries over from another row.
            convertView = layoutInflater.inflate(R.layout.fragment_enum_cell_base, null);
            TextView tv = convertView.findViewById(R.id.enum_caption);
            tv.setText(item);

            if (preSelectedItem == position)
                ((ImageView) convertView.findViewById(R.id.enum_checked)).setImageResource(R.drawable._ok);

            return convertView;
        }
    }

    /**
     * The edit action does nothing here; onResume sets the icon to 0 for this screen.
     */
    @Override
    public void ActionBarClickListener(android.view.View view) {

    }
}
