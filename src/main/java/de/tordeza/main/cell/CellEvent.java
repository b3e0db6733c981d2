/*
 * Builds the list row for an event object. The caption comes from the event's own text form.
 * Cyclic and schedule events show a clock icon, and tapping them opens an editor fragment chosen
 * from the event's cyclic time and date types. Other event types hide the icon and ignore taps.
 * When the layout has a swipe container, a single favourite button is placed there and tinted by
 * the current favourite state. The row then gets the shared name, icon and level info and the
 * pending-request marker, and its tag stores the event's object ID.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.object.IPSEvent;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSTableItem;
import de.tordeza.main.fragment_object.FragmentEventCyclicTime;
import de.tordeza.main.fragment_object.FragmentEventDaily;
import de.tordeza.main.fragment_object.FragmentEventMonthly;
import de.tordeza.main.fragment_object.FragmentEventNone;
import de.tordeza.main.fragment_object.FragmentEventOnce;
import de.tordeza.main.fragment_object.FragmentEventSchedule;
import de.tordeza.main.fragment_object.FragmentEventWeekly;
import de.tordeza.main.fragment_object.FragmentEventYearly;
import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.main.list.ListViewSwipe;
import de.tordeza.mobile.R;

import java.util.List;

/**
 * Holds no state; its single static method builds a new row view on each call.
 */
public class CellEvent {

    /**
     * myItem.ipsObject must be an IPSEvent or the cast fails. linkingObject is non-null when the
     * row is reached through a link, and it then takes part in the favourite handling.
     */
    public static View inflate(final IPSTableItem myItem, LayoutInflater inflater, final Activity context, final Fragment contextFragment, final List<JsonRpcRequest> pendingSnapshotsRequests, final IPSObject linkingObject, final int position) {

        final IPSEvent eventObject = (IPSEvent)myItem.ipsObject;
        final int objectLevel = myItem.objectLevel;

        final View cellView = inflater.inflate(R.layout.activity_snapshot_cell_event, null);

        //do not allow long click and therefore changing status
        cellView.setOnLongClickListener(null);
        cellView.setLongClickable(false);

        TextView name = cellView.findViewById(R.id.object_caption);
        // The caption comes from the event's toString(context), not from its stored name.
        name.setText(eventObject.toString(context));

        // Only these two event types become tappable and show the clock icon.
        if (eventObject.getEventType() == IPSEvent.IPSEventType.etCyclic ||
            eventObject.getEventType() == IPSEvent.IPSEventType.etSchedule) {
            //show clock icon and add onclick listener
            ImageView more = cellView.findViewById(R.id.object_more);
            more.setImageResource(de.tordeza.main.helper.Helper.findDrawable(context, "Clock"));
            more.setColorFilter(Theme.getColor(context, R.attr.icon_tint));
            more.setVisibility(View.VISIBLE);

            //add on click listener
            cellView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Fragment fragment = null;

                    if (eventObject.getEventType() == IPSEvent.IPSEventType.etCyclic) {
                        // Any cyclic time type other than cttOnce opens the cyclic time editor
                        // whatever the date type. With cttOnce the date type decides, so cttOnce
                        // with cdtWeek opens FragmentEventWeekly.
                        if (eventObject.getCyclicTimeType() != IPSEvent.IPSCyclicTimeType.cttOnce) {
                            fragment = new FragmentEventCyclicTime();
                        } else {
                            switch (eventObject.getCyclicDateType()) {
                                case cdtOnce:
                                    fragment = new FragmentEventOnce();
                                    break;
                                case cdtDay:
                                    fragment = new FragmentEventDaily();
                                    break;
                                case cdtWeek:
                                    fragment = new FragmentEventWeekly();
                                    break;
                                case cdtMonth:
                                    fragment = new FragmentEventMonthly();
                                    break;
                                case cdtNone:
                                    fragment = new FragmentEventNone();
                                    break;
                                case cdtYear:
                                    fragment = new FragmentEventYearly();
                                    break;
                            }
                        }
                    } else {
                        fragment = new FragmentEventSchedule();
                    }

                    // fragment stays null if the date type matches none of the cases, and the tap
                    // then does nothing.
                    if (fragment != null) {
                        // The title is read at tap time from the row's object_name view, not from
                        // the event object.
                        FragmentHelper.replaceFragment(contextFragment, fragment, eventObject, ((TextView)v.findViewById(R.id.object_name)).getText().toString());
                    }
                }
            });
        } else {
            cellView.findViewById(R.id.object_more).setVisibility(View.GONE);
        }

        ViewGroup swipeButtonContainer = cellView.findViewById(R.id.swipe_button_container);
        // Layouts without a swipe container get no favourite button.
        if (swipeButtonContainer != null) {
            float scale = context.getResources().getDisplayMetrics().density;
            // The width is 9000 dp converted to pixels, so at a density of 2 the button is 18000
            // px wide.
            final RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams((int) (9000 * scale), RelativeLayout.LayoutParams.FILL_PARENT);

            // The pressed state is added first because a StateListDrawable uses the first state
            // that matches. Since a pressed view is also enabled, putting pressed second would
            // never show the pressed colour.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Theme.getColor(context, R.attr.swipe_button_dark_pressed)));
            states.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(Theme.getColor(context, R.attr.swipe_button_dark)));

            // Clearing the container ensures it holds only this one button.
            swipeButtonContainer.removeAllViews();

            final ImageButton favorite = new ImageButton(context);

            favorite.setImageResource(R.drawable._favorite);
            favorite.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A left padding of 25 dp and a right padding of 9000 − menuButtonWidth + 25 dp leave
            // the icon menuButtonWidth − 50 dp wide at the button's left edge. For example, with
            // menuButtonWidth 80 the icon is 30 dp wide.
            favorite.setPadding((int) (25 * scale), 0, (int) ((9000  - ListViewSwipe.menuButtonWidth + 25) * scale), 0);
            favorite.setBackground(states);

            // The favourite check uses the link's ID when the row came through a link, and the
            // event's own ID otherwise.
            if (CellHelper.isFavorite(linkingObject != null ? linkingObject.getObjectID() : eventObject.getObjectID(), eventObject.getProxy(), context)) {
                favorite.setColorFilter(Theme.getColor(context, R.attr.swipe_image_tint_highlight));
            } else {
                favorite.setColorFilter(Theme.getColor(context, R.attr.swipe_image_tint));
            }

            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same choice of link or event applies here, so adding and checking use
                    // the same object. The button itself is passed along with them.
                    CellHelper.addRemoveFavorite(linkingObject == null ? eventObject : linkingObject, eventObject.getProxy(), context, favorite);
                }
            });

            swipeButtonContainer.addView(favorite, buttonLayoutParams);
        }

        CellHelper.addGeneralCellInfo(cellView, eventObject, Helper.objectName(context, eventObject), eventObject.getObjectIcon(), objectLevel, inflater, context);

        // The pending marker is keyed by position, just like the requests listed in
        // pendingSnapshotsRequests.
        CellHelper.managePendingVisualization(cellView, pendingSnapshotsRequests, position);

        //save ips-objectID in cell
        cellView.setTag(Integer.valueOf(eventObject.getObjectID()));

        return cellView;
    }
}
