/*
 * Describes one configurator entry of a server connection and moves it between the connection's
 * list, Android parcels and JSON. The public constructor appends each new item to its connection's
 * configurator list, but the parcel constructor does not. serializeConfigurator and
 * deserializeConfigurator turn an item into JSON and back, optionally including its connection.
 * compareTo orders entries by position, then title, and equalTo matches entries by unique ID.
 */
package de.tordeza.library.server;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfiguratorItem extends ServerItem implements Comparable<ServerConfiguratorItem>, Parcelable {
    private static final long serialVersionUID = 6127202042662978220L;
    private ServerConnectionItem configuratorConnection;
    private int configuratorID;
    private String configuratorTitle;
    private String configuratorIcon;
    private String configuratorPassword;
    private int configuratorPosition;
    private boolean configuratorSavePassword;
    private boolean configuratorVisible;
    private boolean configuratorAvailable;
    /**
     * This is neither a constructor argument nor part of the JSON form; it starts false and is
     * carried only through the parcel.
     */
    private boolean openFromURLScheme;
    /**
     * Optional. A null value means the item never matches another item in equalTo.
     */
    private ParcelUuid configuratorUniqueID;

    public ServerConfiguratorItem(
            ServerConnectionItem serverConfiguratorConnection,
            int serverConfiguratorID,
            String serverConfiguratorTitle,
            String serverConfiguratorIcon,
            String serverConfiguratorPassword,
            int serverConfiguratorPosition,
            boolean serverConfiguratorSavePassword,
            boolean serverConfiguratorVisible,
            boolean serverConfiguratorAvailable,
            ParcelUuid serverConfiguratorUniqueID
    ) {
        configuratorConnection = serverConfiguratorConnection;
        configuratorID = serverConfiguratorID;
        configuratorTitle = serverConfiguratorTitle;
        configuratorIcon = serverConfiguratorIcon;
        configuratorPassword = serverConfiguratorPassword;
        configuratorPosition = serverConfiguratorPosition;
        configuratorSavePassword = serverConfiguratorSavePassword;
        configuratorVisible = serverConfiguratorVisible;
        configuratorAvailable = serverConfiguratorAvailable;
        configuratorUniqueID = serverConfiguratorUniqueID;

        // Each item built with this constructor is appended to the connection's list, so building
        // the same data twice yields two entries.
        configuratorConnection.getConfigurators().add(this);
    }

    // Parcable Schnittstelle
    public static final Creator<ServerConfiguratorItem> CREATOR = new Creator<>() {
        @Override
        public ServerConfiguratorItem createFromParcel(Parcel in) {
            return new ServerConfiguratorItem(in);
        }

        @Override
        public ServerConfiguratorItem[] newArray(int size) {
            return new ServerConfiguratorItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back one for one,
        // so adding or moving a field needs the same change in both places. Booleans are written
        // as 1 or 0.
        dest.writeParcelable(configuratorConnection, 0);
        dest.writeInt(configuratorID);
        dest.writeString(configuratorTitle);
        dest.writeString(configuratorIcon);
        dest.writeString(configuratorPassword);
        dest.writeInt(configuratorPosition);
        dest.writeInt(configuratorSavePassword ? 1 : 0);
        dest.writeInt(configuratorVisible ? 1 : 0);
        dest.writeInt(configuratorAvailable ? 1 : 0);
        dest.writeInt(openFromURLScheme ? 1 : 0);
        dest.writeParcelable(configuratorUniqueID, 0);
    }

    private ServerConfiguratorItem(Parcel in) {
        // The connection is rebuilt from the parcel as its own object, and this item is not added
        // to that connection's configurator list.
        configuratorConnection = in.readParcelable(ServerConnectionItem.class.getClassLoader());
        configuratorID = in.readInt();
        configuratorTitle = in.readString();
        configuratorIcon = in.readString();
        configuratorPassword = in.readString();
        configuratorPosition = in.readInt();
        // Only exactly 1 reads as true.
        configuratorSavePassword = (in.readInt() == 1);
        configuratorVisible = (in.readInt() == 1);
        configuratorAvailable = (in.readInt() == 1);
        openFromURLScheme = (in.readInt() == 1);
        configuratorUniqueID = in.readParcelable(ParcelUuid.class.getClassLoader());
    }
    // Ende Parcable Schnittstelle

    /**
     * Hole die ID des Konfigurators
     *
     * @return Konfigurator-ID
     */
    public int getID() {
        return configuratorID;
    }

    /**
     * Hole den Namen des Konfigurators
     *
     * @return Konfigurator-Name
     */
    public String getTitle() {
        return configuratorTitle;
    }

    /**
     * Hole das Icon des Konfigurators
     *
     * @return Konfigurator-Icon
     */
    public String getIcon() {
        return configuratorIcon;
    }

    /**
     * Hole das Passwort des Konfigurators
     *
     * @return Konfigurator-Passwort
     */
    public String getPassword() {
        return configuratorPassword;
    }

    /**
     * Hole die Position des Konfigurators
     *
     * @return Konfigurator-Position
     */
    public int getPosition() {
        return configuratorPosition;
    }

    /**
     * Darf der Benutzer das Passwort speichern?
     *
     * @return true = speichern möglich; false = Speichern nicht erlaubt
     */
    public boolean canSavePassword() {
        return configuratorSavePassword;
    }

    /**
     * Ist der Configurator sichtbar
     *
     * @return true = soll sichtbar sein in der Konfigurator-Übersicht; false = Nicht sichtbar
     */
    public boolean isVisible() {
        return configuratorVisible;
    }

    /**
     * Ist der Configurator vorhanden?
     *
     * @return true = vorhanden; false = nicht vorhanden
     */
    public boolean isAvailable() {
        return configuratorAvailable;
    }

    /**
     * Wurde der Konfigurator aus einer externen URL-Scheme geöffnet?
     *
     * @return true (aus URL geöffnet) oder false (aus Connector-Liste geöffent)
     */
    public boolean getOpenFromURLScheme() {
        return openFromURLScheme;
    }

    /**
     * Hole eine unique id des Konfigurators
     *
     * @return UUID oder null
     */
    public ParcelUuid getUniqueID() {
        return configuratorUniqueID;
    }


    /**
     * Only replaces the reference: the item is neither removed from the old connection's list nor
     * added to the new one.
     */
    public void setConfiguratorConnection(ServerConnectionItem connection) {
        configuratorConnection =  connection;
    }

    public void setID(int id) {
        configuratorID = id;
    }

    public void setTitle(String title) {
        configuratorTitle = title;
    }

    public void setIcon(String icon) {
        configuratorIcon = icon;
    }

    public void setPassword(String password) {
        configuratorPassword = password;
    }

    public void setPosition(int position) {
        configuratorPosition = position;
    }

    public void setSavePassword(Boolean savePassword) {
        configuratorSavePassword = savePassword;
    }

    public void setVisible(boolean visible) {
        configuratorVisible = visible;
    }

    public void setAvailable(boolean available) {
        configuratorAvailable = available;
    }

    public void setOpenFromURLScheme(boolean openedFromURLScheme) {
        openFromURLScheme = openedFromURLScheme;
    }

    public void setUniqueID(ParcelUuid newID) {
        configuratorUniqueID = newID;
    }

    public ServerConnectionItem getConnection() {
        return configuratorConnection;
    }

    @Override
    public int compareTo(ServerConfiguratorItem otherConfigurator) {
        // The lower position sorts first, so comparing position 2 with position 5 gives -3. Equal
        // positions fall back to a case-sensitive title comparison.
        if (getPosition() - otherConfigurator.getPosition() == 0) {
            return getTitle().compareTo(otherConfigurator.getTitle());
        }
        return (getPosition() - otherConfigurator.getPosition());
    }

    /**
     * Builds the JSON form that deserializeConfigurator reads; openFromURLScheme is not included.
     * The connection is embedded only when serializeConnection is true. A null unique ID removes
     * that key in org.json, and deserializeConfigurator then reads it back as null. A
     * JSONException stops further puts, and the partly filled object is still returned.
     */
    public static JSONObject serializeConfigurator(ServerConfiguratorItem urlConfigurator, boolean serializeConnection) {
        JSONObject jsonItem = new JSONObject();
        try {
            jsonItem.put("configuratorID", urlConfigurator.getID());
            jsonItem.put("configuratorTitle", urlConfigurator.getTitle());
            jsonItem.put("configuratorIcon", urlConfigurator.getIcon());
            jsonItem.put("configuratorPassword", urlConfigurator.getPassword());
            jsonItem.put("configuratorPosition", urlConfigurator.getPosition());
            jsonItem.put("configuratorSavePassword", urlConfigurator.canSavePassword());
            jsonItem.put("configuratorVisible", urlConfigurator.isVisible());
            jsonItem.put("configuratorAvailable", urlConfigurator.isAvailable());
            jsonItem.put("configuratorUniqueID", urlConfigurator.getUniqueID());
            if (serializeConnection) {
                jsonItem.put("configuratorConnection", ServerConnectionItem.serializeConnection(urlConfigurator.getConnection()));
            }
        } catch (JSONException ignored) { }

        return jsonItem;
    }

    /**
     * Returns null if a required key is missing or invalid, or if no connection is passed in or
     * stored. A connection that is passed in takes priority over one stored in the JSON.
     */
    public static ServerConfiguratorItem deserializeConfigurator(JSONObject jsonItem, ServerConnectionItem urlConfiguratorConnection) {
        ServerConfiguratorItem newItem = null;
        try {
            // Wenn der Connector null ist, dann nutze ihn wenn vorhanden aus dem JSON
            if (urlConfiguratorConnection == null && jsonItem.has("configuratorConnection")) {
                urlConfiguratorConnection = ServerConnectionItem.deserializeConnection(jsonItem.getJSONObject("configuratorConnection"));
            }
            if (urlConfiguratorConnection == null) {
                return null;
            }
            ParcelUuid uniqueID = null;
            // Without the key, the item gets no unique ID; when present, the stored string must be
            // a UUID.
            if (jsonItem.has("configuratorUniqueID")) {
                uniqueID = ParcelUuid.fromString(jsonItem.getString("configuratorUniqueID"));
            }
            // Every JSON value is read before the constructor runs, so a missing or wrongly typed
            // key returns null without touching the connection's list. On success, the item is
            // appended to that list.
            newItem = new ServerConfiguratorItem(
                    urlConfiguratorConnection,
                    jsonItem.getInt("configuratorID"),
                    jsonItem.getString("configuratorTitle"),
                    jsonItem.getString("configuratorIcon"),
                    jsonItem.getString("configuratorPassword"),
                    jsonItem.getInt("configuratorPosition"),
                    jsonItem.getBoolean("configuratorSavePassword"),
                    jsonItem.getBoolean("configuratorVisible"),
                    jsonItem.getBoolean("configuratorAvailable"),
                    uniqueID
            );
        } catch (JSONException ignored) {}

        return newItem;
    }

    public boolean equalTo(ServerConfiguratorItem otherConfigurator) {
        // Wenn beide Konfiguratoren keine UniqueID haben, dann sind sie unterschiedlich ansonsten sind sie auch unterschiedlich, wenn die UIDs unterschiedlich sind
        if (configuratorUniqueID == null || otherConfigurator == null || otherConfigurator.configuratorUniqueID == null) {
            return false;
        }
        // Unlike compareTo, this ignores position and title and looks only at the unique IDs.
        return configuratorUniqueID.equals(otherConfigurator.configuratorUniqueID);
    }
}
