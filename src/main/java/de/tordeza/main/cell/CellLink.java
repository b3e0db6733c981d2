package de.tordeza.main.cell;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.object.IPSInstance;
import de.tordeza.library.object.IPSLink;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSTableItem;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Renders a link as its target's cell with the link's name, or as an error caption when the target
 * is missing.
 */
public class CellLink {

    public static View inflate(IPSTableItem tableItem, LayoutInflater inflater, Activity context, Fragment activityFragment,
                               ServerConfiguratorItem conf, List<JsonRpcRequest> pendingVisualizations, IPSObject parentObject, int recursionCounter) {
        //Read ipsObject and objectLevel from TableItem
        IPSLink ipsObject = (IPSLink) tableItem.ipsObject;
        int objectLevel = tableItem.objectLevel;
        //A link is visualized through a copy of its target object that carries the name of the link.
        //If the target does not exist, an invalid target message is shown instead
        IPSObject linkObjectDummy = null;

        //Dummy variable for adaptive icon
        double variableCurrentValue = 0;
        View cell;
        if (ipsObject.getProxy().hasObject(ipsObject.getTargetID())) {
            //Copy the target object and give it the name of the link
            IPSObject ipsObjectTarget = ipsObject.getProxy().getObject(ipsObject.getTargetID());
            // The target is cloned so that renaming it does not change the object held by the
            // proxy.
            linkObjectDummy = (IPSObject) ipsObjectTarget.clone();
            try {
                Field objectNameField;
                // This writes the private objectName field one class up, so it relies on the
                // concrete type's direct superclass declaring it, and if the field is not found
                // the clone silently keeps the target's name.
                objectNameField = linkObjectDummy.getClass().getSuperclass().getDeclaredField("objectName");
                objectNameField.setAccessible(true);
                objectNameField.set(linkObjectDummy, Helper.objectName(context, ipsObject));
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
            }
            //To display the correct value on adaptive icons we need to get the current value of variables
            if (linkObjectDummy.getObjectType() == IPSObject.IPSObjectType.otVariable) {
                // The variable's percentage value chooses which adaptive icon is shown, and for
                // non-variables it stays 0.
                variableCurrentValue = ((IPSVariable) linkObjectDummy).getPercentageValue();
            }
            //Create new TableItem for the CellInflater containing the dummy, so we get the correct target visualization
            IPSTableItem linkTargetItem = IPSTableItem.construct(linkObjectDummy, objectLevel);
            // The link itself is passed as parentObject, and the counter is decreased so that the
            // increase in CellInflater leaves it unchanged.
            cell = CellInflater.inflate(linkTargetItem, inflater, context, activityFragment, conf, pendingVisualizations, ipsObject, recursionCounter - 1);
        } else {
            //The target does not exist, display a non-clickable variable caption visualization with invalid state
            cell = inflater.inflate(R.layout.activity_snapshot_cell_variable_caption, null);
            cell.setOnLongClickListener(null);
            cell.setLongClickable(false);

            // The caption layout must contain object_progress, object_caption and object_more, or
            // these lookups fail.
            cell.findViewById(R.id.object_progress).setVisibility(View.GONE);

            //Set invalid target message
            TextView captionTextView = cell.findViewById(R.id.object_caption);
            // The message is formatted with the target ID, so the format string must accept one
            // integer.
            captionTextView.setText(String.format(context.getString(R.string.link_invalid_target), ipsObject.getTargetID()));
            captionTextView.setTextColor(Color.RED);

            //Hide more arrow
            cell.findViewById(R.id.object_more).setVisibility(View.GONE);
        }

        //Add name, icon and indentation
        CellHelper.addGeneralCellInfo(cell, ipsObject, Helper.objectName(context, ipsObject), Helper.checkForAdaptiveIcon(ipsObject.getObjectIcon(), variableCurrentValue), objectLevel, inflater, context);
        //Set tag to objectID
        cell.setTag(ipsObject.getObjectID());

        //Let the divider of instances span the full width
        if (linkObjectDummy instanceof IPSInstance) {
            View separatorLine = cell.findViewById(R.id.cell_divider);
            if (separatorLine != null) {
                ((ViewGroup.MarginLayoutParams) separatorLine.getLayoutParams())
                        .setMargins(0, 0, 0, 0);
            }
        }

        return cell;
    }
}
