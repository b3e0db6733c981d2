/*
 * Builds a non-interactive title row for an instance object, reusing the shared name, icon and
 * indentation setup and then widening the divider to the full row width.
 */
package de.tordeza.main.cell;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.object.IPSInstance;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSTableItem;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.util.List;

public class CellInstance {
    public static View inflate(IPSTableItem tableItem, LayoutInflater inflater, Activity context,
                               Fragment activityFragment,
                               ServerConfiguratorItem conf, List<JsonRpcRequest> pendingVisualizations, IPSObject parentObject,
                               int recursionCounter) {
        //Read ipsObject and objectLevel from TableItem
        IPSInstance ipsObject = (IPSInstance) tableItem.ipsObject;
        int objectLevel = tableItem.objectLevel;

        //Inflate visualization of an instance and disable it
        View cell = inflater.inflate(R.layout.activity_snapshot_cell_instance, null);
        // Instances act as section titles, so the row is disabled and has no click or long-click
        // handling.
        cell.setEnabled(false);

        cell.setOnClickListener(null);
        cell.setOnLongClickListener(null);
        cell.setLongClickable(false);


        //Add name, icon and indentation
        CellHelper.addGeneralCellInfo(cell, ipsObject, Helper.objectName(context, ipsObject), ipsObject.getObjectIcon(), objectLevel, inflater, context);

        //Let the horizontal line span the full width
        View separatorLine = cell.findViewById(R.id.cell_divider);
        // This must run after addGeneralCellInfo, which indents the divider by the object level
        // plus 36dp. For example, level 2 at density 2 gives 40 + 72 = 112 px, which is reset here
        // to 0.
        if (separatorLine != null) {
            ((ViewGroup.MarginLayoutParams) separatorLine.getLayoutParams())
                    .setMargins(0, 0, 0, 0);
        }

        // Whether the divider shows at all is decided by a boolean resource, so it can differ
        // between resource configurations.
        separatorLine.setVisibility(context.getResources().getBoolean(R.bool.show_separator_under_title_cell) ? View.VISIBLE : View.GONE);

        return cell;
    }
}
