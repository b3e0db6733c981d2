/*
 * Builds the list row for a media object and wires what a tap and the swipe menu do. A tap
 * branches on the media type. Forms only show an "unsupported" dialog, and streams open
 * FragmentMedia directly. Charts, images, sounds and documents first send a "WFC_Execute" JSON-RPC
 * call to the proxy's configurator. The string that call returns drives FragmentChart,
 * FragmentMedia or a document download. Each of these requests is registered with the hosting
 * FragmentSnapshot when it is ready and unregistered on success. The row also gets a favorite
 * swipe button, pending-visualization handling and the shared cell details from CellHelper.
 */
package de.tordeza.main.cell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import de.tordeza.library.object.IPSMedia;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSTableItem;
import de.tordeza.main.fragment.FragmentSnapshot;
import de.tordeza.main.fragment_object.FragmentChart;
import de.tordeza.main.fragment_object.FragmentMedia;
import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.main.list.ListViewSwipe;
import de.tordeza.mobile.R;

import java.util.List;

public class CellMedia {

    /**
     * Expects item.ipsObject to be an IPSMedia and contextFragment to be a FragmentSnapshot, since
     * the request callbacks cast it. When linkingObject is non-null, it rather than the media
     * object is the favorite key; id is handed to every request and to managePendingVisualization.
     */
    public static View inflate(final IPSTableItem item, final LayoutInflater l, final Activity context, final Fragment contextFragment, final List<JsonRpcRequest> pendingVisualization, final @Nullable IPSObject linkingObject, final int id) {

        final IPSMedia mediaObject = (IPSMedia) item.ipsObject;
        int objectLevel = item.objectLevel;
        // Reuses the category cell layout, inflated without a parent.
        View v = l.inflate(R.layout.activity_snapshot_cell_category, null);

        // Long press is switched off so that only a plain tap reacts.
        v.setOnLongClickListener(null);
        v.setLongClickable(false);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaObject.getMediaType() == IPSMedia.IPSMediaType.mtForm) {
                    (new AlertDialog.Builder(context))
                            .setTitle(R.string.media_unsupported_media_title)
                            .setMessage(R.string.media_unsupported_media_message)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // The OK handler is empty; the dialog's default dismissal is all
                                // that happens.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                } else if (mediaObject.getMediaType() == IPSMedia.IPSMediaType.mtStream) {
                    FragmentHelper.replaceFragment(contextFragment, new FragmentMedia(), mediaObject, Helper.objectName(context, mediaObject));
                } else if (mediaObject.getMediaType() == IPSMedia.IPSMediaType.mtChart) {

                    // Charts need the proxy to pass both the "4.3" version check and the date
                    // check; if either fails, a dialog is shown and the method returns before any
                    // request is built.
                    if (!mediaObject.getProxy().isCompatibleVersion("4.3") || !mediaObject.getProxy().isCompatibleDate(1498725380)) {
                        (new AlertDialog.Builder(context))
                                .setTitle(R.string.media_unsupported_media_title)
                                .setMessage(R.string.media_unsupported_version)
                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                        return;
                    }

                    // The request runs in two steps: requestReady registers it with the fragment
                    // and then executes it, and requestDidSucceed consumes the result.
                    new JsonRpcRequest(mediaObject.getProxy().getConfigurator(), new JsonRpcResponse() {
                        @Override
                        public void requestDidSucceed(JsonRpcRequest request, Object o) {
                            // The result is treated as a file name; a blank or whitespace-only
                            // name opens nothing, but the request is still unregistered.
                            String imageName = (String) o;
                            if (!imageName.trim().equals("")) {
                                FragmentHelper.replaceFragment(contextFragment, new FragmentChart(), mediaObject, imageName.trim(), Helper.objectName(context, mediaObject));
                            }
                            ((FragmentSnapshot) contextFragment).unregisterRequest(request);
                        }

                        @Override
                        public void requestReady(JsonRpcRequest request) {
                            ((FragmentSnapshot) contextFragment).registerRequest(request);
                            // Arguments are the configurator ID, 0, the media object ID and 0, the
                            // same call used for every type that needs a request.
                            request.execute("WFC_Execute", mediaObject.getProxy().getConfigurator().getID(), 0, mediaObject.getObjectID(), 0);
                        }
                    }, id);
                } else if (mediaObject.getMediaType() == IPSMedia.IPSMediaType.mtImage || mediaObject.getMediaType() == IPSMedia.IPSMediaType.mtSound) {
                    // Images and sounds follow the chart flow, except that the trimmed name opens
                    // FragmentMedia instead of FragmentChart.
                    new JsonRpcRequest(mediaObject.getProxy().getConfigurator(), new JsonRpcResponse() {
                        @Override
                        public void requestDidSucceed(JsonRpcRequest request, Object o) {
                            String imageName = (String) o;
                            if (!imageName.trim().equals("")) {
                                FragmentHelper.replaceFragment(contextFragment, new FragmentMedia(), mediaObject, imageName.trim(), Helper.objectName(context, mediaObject));
                            }
                            ((FragmentSnapshot) contextFragment).unregisterRequest(request);
                        }

                        @Override
                        public void requestReady(JsonRpcRequest request) {
                            ((FragmentSnapshot) contextFragment).registerRequest(request);
                            request.execute("WFC_Execute", mediaObject.getProxy().getConfigurator().getID(), 0, mediaObject.getObjectID(), 0);
                        }
                    }, id);
                } else if (mediaObject.getMediaType() == IPSMedia.IPSMediaType.mtDocument) {
                    new JsonRpcRequest(mediaObject.getProxy().getConfigurator(), new JsonRpcResponse() {
                        @Override
                        public void requestDidSucceed(JsonRpcRequest request, Object o) {
                            String imageName = (String) o;
                            if (!imageName.trim().equals("")) {
                                // Documents are saved and opened from the untrimmed returned
                                // string together with the object's media file, rather than shown
                                // in a fragment.
                                Helper.saveAndOpenDocument(context, imageName, mediaObject.getMediaFile());
                            }
                            ((FragmentSnapshot) contextFragment).unregisterRequest(request);
                        }

                        @Override
                        public void requestReady(JsonRpcRequest request) {
                            ((FragmentSnapshot) contextFragment).registerRequest(request);
                            request.execute("WFC_Execute", mediaObject.getProxy().getConfigurator().getID(), 0, mediaObject.getObjectID(), 0);
                        }
                    }, id);
                }
            }
        });

        // Some layouts have no swipe container, in which case no favorite button is added.
        ViewGroup swipeContainer = (ViewGroup) v.findViewById(R.id.swipe_button_container);
        if (swipeContainer != null) {
            float scale = context.getResources().getDisplayMetrics().density;

            // The button is 9000 dp wide, scaled to pixels by density; at density 2.0 that is
            // 18000 px.
            RelativeLayout.LayoutParams sparams = new RelativeLayout.LayoutParams((int) (9000 * scale), RelativeLayout.LayoutParams.MATCH_PARENT);
            StateListDrawable sd = new StateListDrawable();
            sd.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Theme.getColor(context, R.attr.swipe_button_dark_pressed)));
            sd.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(Theme.getColor(context, R.attr.swipe_button_dark)));
            // Clearing the container first leaves the new favorite button as its only child.
            swipeContainer.removeAllViews();

            final ImageButton favorite = new ImageButton(context);
            favorite.setImageResource(R.drawable._favorite);
            favorite.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The right padding absorbs nearly all of the 9000 dp width: content width is 9000 −
            // 25 − (9000 − menuButtonWidth + 25) = menuButtonWidth − 50, so with a menuButtonWidth
            // of 80 the icon gets 30 dp at the left edge.
            favorite.setPadding((int) (25 * scale), 0, (int) (((9000 - ListViewSwipe.menuButtonWidth) + 25) * scale), 0);

            favorite.setBackground(sd);

            // The tint shows whether the linking object's ID, or else the media object's ID, is
            // already a favorite on this proxy.
            if (CellHelper.isFavorite(linkingObject != null ? linkingObject.getObjectID() : mediaObject.getObjectID(), mediaObject.getProxy(), context))
                favorite.setColorFilter(Theme.getColor(context, R.attr.swipe_image_tint_highlight));
            else
                favorite.setColorFilter(Theme.getColor(context, R.attr.swipe_image_tint));

            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the same key object as the tint check, plus the button itself.
                    CellHelper.addRemoveFavorite(linkingObject != null ? linkingObject : mediaObject, mediaObject.getProxy(), context, favorite);
                }
            });

            swipeContainer.addView(favorite, sparams);
        }

        // Hooks this row into the pending-visualization list under the same id used for its
        // requests.
        CellHelper.managePendingVisualization(v, pendingVisualization, id);

        CellHelper.addGeneralCellInfo(v, mediaObject, Helper.objectName(context, mediaObject), mediaObject.getObjectIcon(), objectLevel, l, context);

        // Tags the row with the media object's ID.
        v.setTag(mediaObject.getObjectID());

        return v;
    }
}
