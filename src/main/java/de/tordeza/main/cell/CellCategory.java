/*
 * Builds the list row for a category object in a snapshot view. Tapping the row loads that
 * category's snapshot through the object's proxy and navigates into it. The request is registered
 * with the hosting FragmentSnapshot when it is ready and unregistered on success. On failure it is
 * unregistered only while the activity is still usable. On success the proxy is paused and the
 * current fragment is replaced by a new FragmentSnapshot. That fragment receives the configurator,
 * the loaded data as a string and the category's display name. Shared helpers then mark the row if
 * a request for its position is pending and fill in its name, icon and level.
 */
package de.tordeza.main.cell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;

import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSCategory;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSTableItem;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.main.fragment.FragmentSnapshot;
import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.util.List;

/**
 * Holds no state, and its single static method creates a new row view on each call.
 */
public class CellCategory {

    /**
     * myItem.ipsObject must be an IPSCategory or the cast throws ClassCastException.
     * contextFragment must be a FragmentSnapshot for the callbacks below. position identifies the
     * row for both the load and the pending marker.
     */
    public static View inflate(final IPSTableItem myItem, LayoutInflater inflater, final Activity context, final Fragment contextFragment, final ServerConfiguratorItem configurator, final List<JsonRpcRequest> pendingSnapshotRequests, final IPSObject linkingObject, final int position) {
        final IPSCategory categoryObject = (IPSCategory)myItem.ipsObject;
        final int objectLevel = myItem.objectLevel;

        //get root view
        final View cellView = inflater.inflate(R.layout.activity_snapshot_cell_category, null);

        //do not allow long click and therefore changing status
        cellView.setOnLongClickListener(null);
        // Categories offer no long-press action, so long clicks are switched off.
        cellView.setLongClickable(false);

        cellView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position is passed with the object ID so the load can be tied to this row.
                // The pending-request list handed to managePendingVisualization is built from the
                // registrations in requestReady.
                categoryObject.getProxy().loadSnapshotEx(categoryObject.getObjectID(), position, new JsonRpcResponse() {

                    @Override
                    public void requestDidSucceed(JsonRpcRequest request, Object data) {
                        ((FragmentSnapshot)contextFragment).unregisterRequest(request);

                        // The proxy is paused before the new snapshot fragment is created and
                        // shown.
                        categoryObject.getProxy().pause();

                        FragmentSnapshot fragment = new FragmentSnapshot();
                        // The data is passed as its toString() text. The title shown is the same
                        // name used for the row caption.
                        FragmentHelper.replaceFragment(contextFragment, fragment, configurator, data.toString(), Helper.objectName(context, categoryObject));
                    }

                    @Override
                    public void requestReady(JsonRpcRequest request) {
                        ((FragmentSnapshot)contextFragment).registerRequest(request);
                    }

                    @Override
                    public void requestDidFail(JsonRpcRequest request, int messageResID, String errorMessage) {
                        // Both the error dialog and the unregister below run only while context is
                        // non-null and not finishing.
                        if (context != null && !context.isFinishing()) {
                            // An authorization failure gets fixed texts in place of errorMessage,
                            // and its OK handler does nothing beyond dismissing.
                            if(messageResID == R.string.errormessage_authorization_required) {
                                new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.errormessage_authorization_failed))
                                        .setMessage(context.getString(R.string.errormessage_new_authorization_required))
                                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).show();
                            }
                            else {
                                // An empty errorMessage falls back to the text of messageResID.
                                if(errorMessage.equals("")) errorMessage = context.getString(messageResID);
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.connection_error)
                                        .setMessage(errorMessage)
                                        .setNeutralButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                            }

                            ((FragmentSnapshot)contextFragment).unregisterRequest(request);
                        }
                    }
                });
            }
        });

        // Uses position to check pendingSnapshotRequests, which decides whether the row shows as
        // pending.
        CellHelper.managePendingVisualization(cellView, pendingSnapshotRequests, position);

        // Fills in the shared row details: the display name from Helper.objectName, the category's
        // icon and the object level.
        CellHelper.addGeneralCellInfo(cellView, categoryObject, Helper.objectName(context, categoryObject),
                                            categoryObject.getObjectIcon(), objectLevel, inflater, context);

        //return inflated view
        return cellView;
    }
}
