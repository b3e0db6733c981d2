package de.tordeza.main.cell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.activity.ActivityNotificationProcessor;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.main.view.GradientShader;
import de.tordeza.mobile.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Static helpers shared by all cell types, covering title, icon and indentation layout,
 * pending-request spinners, and the favorites list that is stored in preferences and mirrored as
 * launcher shortcuts.
 */
public class CellHelper {

    //Add name, icon and indentation to the title object
    public static void addGeneralCellInfo(View cell, IPSObject ipsObject, String name, String iconResource, int objectLevel, LayoutInflater inflater, Activity context) {
        //Get and set title object name
        TextView title = cell.findViewById(R.id.object_name);
        title.setText(name);
        //Get and set icon of title object
        ImageView image = cell.findViewById(R.id.object_icon);
        // The icon is only set when the object itself has an icon, even though the drawable comes
        // from iconResource, which for links may be an adaptive variant of that icon.
        if (image != null && !ipsObject.getObjectIcon().equals("")) {
            image.setImageResource(Helper.findDrawable(context, iconResource));
            image.setColorFilter(Theme.getColor(context, R.attr.icon_tint));
        }
        // Instances shift their name view while other types shift a separate indentation layout,
        // so each branch looks up a different view id.
        if (ipsObject.getObjectType() == IPSObject.IPSObjectType.otInstance) {
            //Calculate and set indentation for title object
            TextView indentation;
            //Instances are indented by their name view
            indentation = cell.findViewById(R.id.object_name);
            final float scale = Resources.getSystem().getDisplayMetrics().density; //Get display scale
            // Indentation is 10dp per object level, so with density 2.0 and level 3 the margin is
            // 60px.
            int margins = (int) (10.0F * scale * objectLevel);
            if (indentation != null) {
                ((ViewGroup.MarginLayoutParams) indentation.getLayoutParams())
                        .setMargins(margins, 0, 0, 0);
            }
            // The divider starts 36dp past the indentation so it lines up with the text rather
            // than the icon, which gives 60 + 72 = 132px in the example above.
            View separator = cell.findViewById(R.id.cell_divider);
            if (separator != null) {
                ((ViewGroup.MarginLayoutParams) separator.getLayoutParams())
                        .setMargins((int) (margins + scale * 36.0F), 0, 0, 0);
            }
        } else {
            View indentation = cell.findViewById(R.id.layout_indentation);
            final float scale = Resources.getSystem().getDisplayMetrics().density; //Get display scale
            int margins = (int) (10.0F * scale * objectLevel);
            if (indentation != null) {
                ((ViewGroup.MarginLayoutParams) indentation.getLayoutParams())
                        .setMargins(margins, 0, 0, 0);
            }
            View separator = cell.findViewById(R.id.cell_divider);
            if (separator != null) {
                ((ViewGroup.MarginLayoutParams) separator.getLayoutParams())
                        .setMargins((int) (margins + scale * 36.0F), 0, 0, 0);
            }
        }
    }

    //Check if visualization for object is pending. If it is replace its icon with a progress bar to indicate a change
    static void managePendingVisualization(View cell, List<JsonRpcRequest> pendingVisualizations, int objectID) {
        // One matching pending request is enough to show the spinner, and the early return keeps
        // the reset below from hiding it again.
        for (JsonRpcRequest request : pendingVisualizations) {
            if (request.getSender() == objectID) {
                ProgressBar progressBar = cell.findViewById(R.id.object_progress);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                ImageView icon = cell.findViewById(R.id.object_icon);
                if (icon != null) {
                    icon.setVisibility(View.GONE);
                }
                return;
            }
        }
        // This restores the normal icon state, because recycled or re-inflated cells may still be
        // showing the spinner from an earlier request.
        if (cell != null) {
            ProgressBar progressBar = cell.findViewById(R.id.object_progress);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            ImageView icon = cell.findViewById(R.id.object_icon);
            if (icon != null) {
                icon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A favorite is identified by server device token, configurator ID and object ID, so the same
     * object on another server or configurator is a different favorite.
     */
    static boolean isFavorite(int targetID, IPSProxy proxy, Context context) {
        //Get favorites list and check if current object is in it
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing or unreadable preference yields an empty list, so the loop finds nothing and
        // the result is false.
        ArrayList<HashMap<String, String>> favorites =
                (ArrayList<HashMap<String, String>>)
                        deserializeFavorites(settings.getString("Favorites", ""));
        String key = String.format("%s_%d_%d",
                proxy.getConfigurator().getConnection().getServerDeviceToken(),
                proxy.getConfigurator().getID(), targetID);
        HashMap<String, String> favorite = null;
        //If favorites is not null, check if targetID already exists in favorites and assign favorite hashmap to variable
        if (favorites != null) {
            for (HashMap<String, String> favoriteItem : favorites) {
                // Every stored entry must contain a favoriteKey, otherwise this comparison fails
                // with a null pointer.
                if (favoriteItem.get("favoriteKey").equals(key)) {
                    favorite = favoriteItem;
                    break;
                }
            }
        }
        return (favorite != null);
    }

    static void addRemoveFavorite(final IPSObject ipsObject, final IPSProxy ipsProxy, final Context context, final ImageButton menuButton) {
        // Favorites only exist as dynamic launcher shortcuts, which need API 25 (N_MR1).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {                //Shortcuts require API level 25
            //Get favorites list and check if current object is in favorites menu and should be added or removed
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            final ArrayList<HashMap<String, String>> favorites =
                    (ArrayList<HashMap<String, String>>)
                            deserializeFavorites(settings.getString("Favorites", ""));
            // If the connection has no device token yet, the token is copied from the stored
            // connection with the same server ID before the key is built, so the key matches the
            // one used in isFavorite.
            if (ipsProxy.getConfigurator().getConnection().getServerDeviceToken().equals("")) {
                for (ServerConnectionItem item : Helper.getConnectionsFromContext((Activity) context)) {
                    if (item.getServerID().equals(ipsProxy.getConfigurator().getConnection().getServerID())) {
                        ipsProxy.getConfigurator().getConnection().setServerDeviceToken(item.getServerDeviceToken());
                        break;
                    }
                }
            }
            final String key = String.format("%s_%d_%d",
                    ipsProxy.getConfigurator().getConnection().getServerDeviceToken(),
                    ipsProxy.getConfigurator().getID(), ipsObject.getObjectID());
            HashMap<String, String> favorite = null;
            //Check if targetID already exists in favorites and assign favorite hashmap to variable
            for (HashMap<String, String> favoriteItem : favorites) {
                if (favoriteItem.get("favoriteKey").equals(key)) {
                    favorite = favoriteItem;
                    break;
                }
            }
            // Toggle behaviour: an existing entry is removed at once without asking, while a new
            // entry needs a name from the dialog.
            if (favorite != null) { //Object already in favorites, remove it
                favorites.remove(favorite);
                updateFavorites(favorites, null, menuButton, context, settings);
            } else {    //Object not in favorites, add it
                final IPSObject parent = ipsProxy.getObject(ipsObject.getParentID());
                // The shortcut opens the category containing the object, and an instance parent is
                // skipped by going one level higher.
                int tmpParentID = ipsObject.getParentID();
                if (parent != null && parent.getObjectType() == IPSObject.IPSObjectType.otInstance) {
                    tmpParentID = parent.getParentID();  //We don't want instances in our menu, so just use the parent of the instance
                }

                final EditText textField = new EditText(context);
                textField.setText(Helper.objectName(context, ipsObject));
                //Set cursor to end of text field
                textField.setSelection(textField.getText().length());

                // Without a device token the favorite key would have an empty prefix and could not
                // be tied to a server, so adding is refused with a hint to enable push
                // notifications.
                if (ipsProxy.getConfigurator().getConnection().getServerDeviceToken().equals("")){
                    //No device token -> notifications were not set up
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.quickaction_configuration_incomplete)
                            .setMessage(R.string.quickaction_activate_push_notifications)
                            .setNeutralButton(context.getString(R.string.ok), null).show();
                    return;
                }else {
                    // This is a final copy so that the click listener below can capture it.
                    final int parentID = tmpParentID;
                    //Show dialog to enter screen title for new shortcut
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.quickaction_enter_name))
                            .setView(textField)
                            .setPositiveButton(context.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The stored keys must match those read in
                                            // favoritesToShortcutItems, which copies them into the
                                            // shortcut intent.
                                            HashMap<String, String> addition = new HashMap<>();
                                            addition.put("favoriteKey", key);
                                            addition.put("token", ipsProxy.getConfigurator().getConnection().getServerDeviceToken());
                                            addition.put("configuratorID", String.valueOf(ipsProxy.getConfigurator().getID()));
                                            addition.put("categoryID", String.valueOf(parentID));
                                            addition.put("targetID", String.valueOf(ipsObject.getObjectID()));
                                            addition.put("objectName", textField.getText().toString());
                                            addition.put("objectIcon", ipsObject.getObjectIcon());
                                            // The list is only mutated when the user confirms, and
                                            // cancelling leaves the stored favorites unchanged.
                                            favorites.add(addition);
                                            new AlertDialog.Builder(context)
                                                    .setTitle(context.getString(R.string.quickaction_added_title))
                                                    .setMessage(String.format(context.getString(R.string.quickaction_added_detail), textField.getText()))
                                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            //Do nothing
                                                        }
                                                    })
                                                    .show();
                                            // This persists the list and rebuilds the shortcuts,
                                            // and a non-null addition makes the button show as
                                            // highlighted.
                                            updateFavorites(favorites, addition, menuButton, context, settings);
                                        }
                                    })
                            .setNegativeButton(context.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).show();
                }
            }
        } else {    //Shortcuts are not supported on this Android version
            //Show dialog to inform user that his android version is not supported
            new AlertDialog.Builder(context)
                    .setTitle(R.string.quickaction_not_available_title)
                    .setMessage(R.string.quickaction_not_available_details)
                    .setNeutralButton(context.getString(R.string.ok), null)
                    .show();
        }
    }

    //Update list of favorites
    public static void updateFavorites(ArrayList<HashMap<String, String>> favorites, HashMap<String, String> addItem,
                                       ImageButton menuButton,
                                       Context context, SharedPreferences settings) {
        // Below API 25 nothing is saved and the button tint is left as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (addItem != null) {    //Item was added, highlight the button
                menuButton.setColorFilter(Theme.getColor(context, R.attr.swipe_image_tint_highlight));
            } else {    //Item was removed, reset the button tint
                menuButton.setColorFilter(Theme.getColor(context, R.attr.swipe_image_tint));
            }
            // apply() writes in the background, while the shortcuts below are rebuilt from the
            // in-memory list right away.
            settings.edit().putString("Favorites",
                    serializeFavorites(favorites)).apply();
            favoritesToShortcutItems(favorites, context);
        }
    }

    /**
     * Shortcuts built through this overload launch ActivityNotificationProcessor.
     */
    public static void favoritesToShortcutItems(ArrayList<HashMap<String, String>> favorites, Context context) {
        favoritesToShortcutItems(favorites, context, false);
    }
    //Convert list of favorites objects to shortcut list
    public static void favoritesToShortcutItems(ArrayList<HashMap<String, String>> favorites,
                                                Context context, boolean withController) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Only as many shortcuts are kept as the launcher allows per activity, and the rest
            // are dropped silently.
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (favorites != null) {
                List<ShortcutInfo> shortcutList = new ArrayList<>();
                //Only get as many favorites as allowed and reverse their order
                List<HashMap<String, String>> extractedFavorites = favorites.subList(0, Math.min(favorites.size(), shortcutManager.getMaxShortcutCountPerActivity()));
                // The reverse works on a subList view, so it also reorders the caller's favorites
                // list itself, and every call flips the stored order.
                Collections.reverse(extractedFavorites);
                for (HashMap<String, String> item : extractedFavorites) {
                    Intent intent;
                    if (withController)
                        intent = new Intent(context, ActivityFragmentController.class);
                    else
                        intent = new Intent(context, ActivityNotificationProcessor.class);
                    // A shortcut ID and intent action equal to the favorite key make each shortcut
                    // distinct, so it replaces any earlier one with the same key.
                    intent.setAction(item.get("favoriteKey"));  //Use favorite key as action to make sure shortcut is unique
                    intent.putExtra("token", item.get("token"));
                    intent.putExtra("configuratorID", item.get("configuratorID"));
                    intent.putExtra("categoryID", item.get("categoryID"));
                    intent.putExtra("targetID", item.get("targetID"));
                    String iconResource = item.get("objectIcon");
                    // An empty icon name, or one that does not resolve (resource ID 0), falls back
                    // to the "ips" drawable.
                    if (iconResource.equals("")) {
                        iconResource = "ips";
                    }
                    int resourceID = Helper.findDrawable(context, iconResource);  //Get icon from iconResource string
                    if (resourceID == 0) {
                        resourceID = Helper.findDrawable(context, "ips");
                    }
                    ShortcutInfo shortcut = new ShortcutInfo.Builder(context, item.get("favoriteKey"))
                            .setShortLabel(item.get("objectName")) //Name to be shown in shortcut menu
                            .setLongLabel(item.get("objectName")) //Name to be shown in shortcut menu
                            .setIcon(createShortcutIcon((VectorDrawable) context.getResources().getDrawable(resourceID), context)) //Icon with colored background
                            .setIntent(intent) //Intent to be fired
                            .build();
                    shortcutList.add(shortcut);
                }
                // This replaces all dynamic shortcuts, so favorites beyond the limit or removed
                // from the list disappear from the launcher.
                shortcutManager.setDynamicShortcuts(shortcutList);
            }
        }
    }

    //Add background color to icon and resize it in order to use it in a shortcut
    public static Icon createShortcutIcon(VectorDrawable iconOrig, Context context) {
        // On older API levels this returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            //Create new empty bitmap with icon dimensions
            Bitmap icon = Bitmap.createBitmap(iconOrig.getIntrinsicWidth(),
                    iconOrig.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            //Create canvas for the bitmap to paint the background on it
            Canvas canvas = new Canvas(icon);
            //Use GradientShader to paint the colored background
            GradientShader shader = new GradientShader(context);
            // The gradient is sized to the bitmap so it covers the whole circle.
            shader.updateHeight(icon.getWidth(), icon.getHeight());
            Paint paint = new Paint();
            paint.setShader(shader.getShader());
            //Draw circle with shader to canvas
            canvas.drawCircle(icon.getWidth() / 2, icon.getHeight() / 2, icon.getWidth() / 2, paint);
            //The shortcut icon will be too big if we use its full dimensions. Shrink it and draw it to
            //the canvas to "add" it to the bitmap
            iconOrig.setBounds((int) (icon.getWidth() * 0.1F), (int) (icon.getHeight() * 0.1F),
                    (int) (icon.getWidth() * 0.9F), (int) (icon.getHeight() * 0.9F));

            // The icon is drawn into the inner 80% of the canvas, so a 100px icon spans 10 to 90
            // on each axis and leaves a ring of background around it.
            iconOrig.draw(canvas);
            //Create icon from bitmap and return it
            return Icon.createWithBitmap(icon);
        }
        return null;
    }

    //Convert favorites Object to String in order to save the favorites in SharedPreferences
    public static String serializeFavorites(ArrayList<HashMap<String, String>> favorites) {
        // If serialization fails the result is an empty string, which the next load reads as an
        // empty list and so clears all stored favorites.
        String output = "";
        try {
            //Convert favorites objects to byte array
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(stream);
            objectStream.writeObject(favorites);
            objectStream.flush();
            byte[] bytes = stream.toByteArray();
            //Encode byte array to base64 so it can be stored as a string
            output = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception ignored) {
        }
        return output;
    }

    /**
     * The result is a raw Object, and callers cast it to the list type, so anything else stored
     * under "Favorites" would fail at that cast.
     */
    public static Object deserializeFavorites(String input) {
        Object favorites = new ArrayList<>();
        // An empty input or a decoding failure returns a new empty list, never null.
        if (!input.equals("")) {
            try {
                //Decode input to byte array from base64
                byte[] bytes = Base64.decode(input, Base64.DEFAULT);
                ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                //Deserialize byte array to objects
                ObjectInputStream objectStream = new ObjectInputStream(stream);
                favorites = objectStream.readObject();
            } catch (Exception ignored) {
            }
        }
        return favorites;
    }

    /**
     * If any dynamic shortcut still points at ActivityNotificationProcessor, all shortcuts are
     * rebuilt to launch ActivityFragmentController instead.
     */
    public static void updateFavoritesClass(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            List<ShortcutInfo> shortcuts = context.getSystemService(ShortcutManager.class).getDynamicShortcuts();
            for (ShortcutInfo shortcut : shortcuts) {
                // A single match is enough, because the rebuild replaces every shortcut and the
                // loop then stops.
                if (shortcut.getIntent().getComponent().getClassName().equals(ActivityNotificationProcessor.class.getName())) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    ArrayList<HashMap<String, String>> favorites =
                            (ArrayList<HashMap<String, String>>)
                                    deserializeFavorites(settings.getString("Favorites", ""));
                    favoritesToShortcutItems(favorites, context, true);
                    break;
                }
            }
        }
    }
}
