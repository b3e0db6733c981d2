/*
 * Builds the row view for one table item by routing on the item's object type to the matching cell
 * class. It also offers a helper that greys out and disables a row that is already built. Every
 * routed call raises the recursion counter by one, and an unhandled object type yields no view.
 */
package de.tordeza.main.cell;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;

import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSTableItem;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.mobile.R;

import java.util.List;

public class CellInflater {

    //Inflate a cell by choosing the right cell Class depending on the object type of its corresponding IPSObject
    public static View inflate(IPSTableItem tableItem, LayoutInflater inflater, final Activity context,
                               final Fragment activityFragment, ServerConfiguratorItem conf, List<JsonRpcRequest> pendingVisualizations,
                               IPSObject parentObject, int recursionCounter) {
        // Only instance, category and link cells receive the configurator item; the other cell
        // types are built without it. A link's target comes back through this method with the
        // counter lowered by one, so it ends up at the same count as the link itself.
        switch (tableItem.ipsObject.getObjectType()) {
            case otInstance:
                return CellInstance.inflate(tableItem, inflater, context, activityFragment,
                        conf, pendingVisualizations, parentObject, recursionCounter + 1);
            case otCategory:
                return CellCategory.inflate(tableItem, inflater, context, activityFragment,
                        conf, pendingVisualizations, parentObject, recursionCounter + 1);
            case otLink:
                return CellLink.inflate(tableItem, inflater, context, activityFragment, conf,
                        pendingVisualizations, parentObject, recursionCounter + 1);
            case otVariable:
                return CellVariable.inflate(tableItem, inflater, context, activityFragment,
                        pendingVisualizations, parentObject, recursionCounter + 1);
            case otScript:
                return CellScript.inflate(tableItem, inflater, context, activityFragment,
                        pendingVisualizations, parentObject, recursionCounter + 1);
            case otMedia:
                return CellMedia.inflate(tableItem, inflater, context, activityFragment,
                        pendingVisualizations, parentObject, recursionCounter + 1);
            case otEvent:
                return CellEvent.inflate(tableItem, inflater, context, activityFragment,
                        pendingVisualizations, parentObject, recursionCounter + 1);
            // Any other object type gets no view, so callers must cope with a null result.
            default:
                return null;
        }
    }
    //Disable cell view by dimming its content
    public static void disableCell(View view) {
        // The dimming applies only when the layout has a cell_content child, but the root view is
        // disabled either way.
        final View contentView = view.findViewById(R.id.cell_content);
        if (contentView != null) {
            contentView.setAlpha(0.5f);
        }
        view.setEnabled(false);
    }
}
