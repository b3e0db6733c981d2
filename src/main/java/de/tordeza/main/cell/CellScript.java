/*
 * Builds the list row for a script object. A tap pauses the snapshot's updates and runs the script
 * via runScript. Non-blank output opens FragmentHtml, a failure opens FragmentHtml with the error
 * text, and blank output or cancellation resumes updates. Every callback unregisters the request
 * from the hosting FragmentSnapshot. The favorite swipe button, pending-visualization hook and
 * shared cell details are set up as for media cells.
 */
package de.tordeza.main.cell;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSScript;
import de.tordeza.library.object.IPSTableItem;
import de.tordeza.main.fragment.FragmentSnapshot;
import de.tordeza.main.fragment_object.FragmentHtml;
import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.main.list.ListViewSwipe;
import de.tordeza.mobile.R;

import java.util.List;

public class CellScript {

    /**
     * Expects item.ipsObject to be an IPSScript and contextFragment to be a FragmentSnapshot. A
     * non-null linkingObject is the favorite key, and id is passed to runScript and
     * managePendingVisualization.
     */
    public static View inflate(final IPSTableItem item, final LayoutInflater l, final Activity context, final Fragment contextFragment, final List<JsonRpcRequest> pendingVisualization, @Nullable final IPSObject linkingObject, final int id) {

        final IPSScript scriptObject = (IPSScript) item.ipsObject;
        int objectLevel = item.objectLevel;
        View v = l.inflate(R.layout.activity_snapshot_cell_script, null);

        // Long press is disabled so a tap is the only action.
        v.setOnLongClickListener(null);
        v.setLongClickable(false);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((FragmentSnapshot) contextFragment).pauseUpdate();

                // Updates were paused just before this call; only blank output or cancellation
                // resume them here, while the other outcomes replace the fragment instead.
                scriptObject.runScript(new JsonRpcResponse() {
                    @Override
                    public void requestDidSucceed(JsonRpcRequest request, Object o) {
                        ((FragmentSnapshot) contextFragment).unregisterRequest(request);
                        String script = (String) o;
                        // Blankness is checked on the trimmed text, but the full untrimmed result
                        // is what FragmentHtml receives.
                        if (!script.trim().equals("")) {
                            FragmentHelper.replaceFragment(contextFragment, new FragmentHtml(), scriptObject, o.toString(), Helper.objectName(context, scriptObject));
                        } else {
                            ((FragmentSnapshot) contextFragment).resumeUpdate();
                        }
                    }

                    @Override
                    public void requestDidFail(JsonRpcRequest request, int error, String message) {
                        ((FragmentSnapshot) contextFragment).unregisterRequest(request);
                        // An empty message falls back to the string resource whose ID is the error
                        // code.
                        String errorString = message.equals("") ? context.getString(error) : message;
                        FragmentHelper.replaceFragment(contextFragment, new FragmentHtml(), scriptObject, errorString, Helper.objectName(context, scriptObject));
                    }

                    @Override
                    public void requestCancelled(JsonRpcRequest request) {
                        ((FragmentSnapshot) contextFragment).unregisterRequest(request);
                        ((FragmentSnapshot) contextFragment).resumeUpdate();
                    }
                }, id);
            }
        });

        // Optional container; without it, no favorite button is created.
        ViewGroup swipeContainer = (ViewGroup) v.findViewById(R.id.swipe_button_container);
        if (swipeContainer != null) {
            float scale = context.getResources().getDisplayMetrics().density;

            // 9000 dp wide, scaled by density, with most of the width padded away on the right.
            RelativeLayout.LayoutParams sparams = new RelativeLayout.LayoutParams((int) (9000 * scale), RelativeLayout.LayoutParams.MATCH_PARENT);
            StateListDrawable sd = new StateListDrawable();
            sd.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Theme.getColor(context, R.attr.swipe_button_dark_pressed)));
            sd.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(Theme.getColor(context, R.attr.swipe_button_dark)));
            // Clearing first leaves exactly one button in the container.
            swipeContainer.removeAllViews();

            final ImageButton favorite = new ImageButton(context);
            favorite.setImageResource(R.drawable._favorite);
            favorite.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Leaves a content width of menuButtonWidth − 50 dp at the left edge, the same
            // arithmetic as in the media cell.
            favorite.setPadding((int) (25 * scale), 0, (int) (((9000 - ListViewSwipe.menuButtonWidth) + 25) * scale), 0);

            favorite.setBackground(sd);

            // Tint reflects favorite status of the linking object's ID when present, else the
            // script's ID.
            if (CellHelper.isFavorite(linkingObject != null ? linkingObject.getObjectID() : scriptObject.getObjectID(), scriptObject.getProxy(), context))
                favorite.setColorFilter(Theme.getColor(context, R.attr.swipe_image_tint_highlight));
            else
                favorite.setColorFilter(Theme.getColor(context, R.attr.swipe_image_tint));

            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CellHelper.addRemoveFavorite(linkingObject != null ? linkingObject : scriptObject, scriptObject.getProxy(), context, favorite);
                }
            });

            swipeContainer.addView(favorite, sparams);
        }

        // Links the row to pending visualization under the same id used for the script request.
        CellHelper.managePendingVisualization(v, pendingVisualization, id);

        CellHelper.addGeneralCellInfo(v, scriptObject, Helper.objectName(context, scriptObject), scriptObject.getObjectIcon(), objectLevel, l, context);

        // Tags the row with the script object's ID.
        v.setTag(scriptObject.getObjectID());

        return v;
    }
}
