/*
 * Holds one server connection's settings (title, type, host, port, list position, SSL flag, device
 * token, time zone and ID) and a list of configurator items, and converts the item to and from an
 * Android Parcel and JSON. The constructors start with an empty configurator list and, unless an
 * ID is passed in, a random UUID string. The Parcel form carries only the scalar fields, while the
 * JSON form also nests the configurators. Items sort by position and then by title. Two separate
 * checks compare either the connection settings or the identity fields.
 */
package de.tordeza.library.server;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnectionItem extends ServerItem implements Comparable<ServerConnectionItem>, Parcelable
{
    /**
     * Needed because ServerItem is Serializable; it versions the Java serialized form, which is
     * separate from the Parcel and JSON forms.
     */
    private static final long serialVersionUID = 3420860449988263449L;

    private String serverTitle;
    private String serverType;
    private String serverHost;
    private int serverPort;
    private int serverPosition;
    private boolean serverUseSSL;
    private String serverDeviceToken;
    private String serverTimeZone;
    private String serverID;

    /**
     * Every constructor creates this list empty and nothing replaces it afterwards;
     * getConfigurators returns this same list, so callers fill it in place.
     */
    private ArrayList<ServerConfiguratorItem> configurators;

    /**
     * Android calls this to rebuild instances from a Parcel through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ServerConnectionItem> CREATOR = new Parcelable.Creator<ServerConnectionItem>()
    {
        public ServerConnectionItem createFromParcel(Parcel in)
        {
            return new ServerConnectionItem(in);
        }

        public ServerConnectionItem[] newArray(int size)
        {
            return new ServerConnectionItem[size];
        }
    };

    public ServerConnectionItem(String serverTitle, String serverType, String serverHost, int serverPort, int serverPosition, boolean serverUseSSL, String serverDeviceToken, String serverTimeZone)
    {
        super();
        this.configurators      = new ArrayList<>();
        this.serverTitle        = serverTitle;
        this.serverType         = serverType;
        this.serverHost         = serverHost;
        this.serverPort         = serverPort;
        this.serverPosition     = serverPosition;
        this.serverUseSSL       = serverUseSSL;
        this.serverDeviceToken  = serverDeviceToken;
        this.serverTimeZone     = serverTimeZone;
        // Each call gets a fresh random UUID string, so two items built with identical settings
        // still have different IDs.
        this.serverID           = UUID.randomUUID().toString();
    }

    public ServerConnectionItem(String serverTitle, String serverType, String serverHost, int serverPort, int serverPosition, boolean serverUseSSL, String serverDeviceToken, String serverTimeZone, String serverID)
    {
        this(serverTitle, serverType, serverHost, serverPort, serverPosition, serverUseSSL, serverDeviceToken, serverTimeZone);
        // The chained constructor has already made a random ID; overwriting it here lets a stored
        // ID survive when the item is read back.
        this.serverID = serverID;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the read order in the Parcel constructor, field for field;
        // the boolean is written as the int 1 or 0.
        dest.writeString(serverTitle);
        dest.writeString(serverType);
        dest.writeString(serverHost);
        dest.writeInt(serverPort);
        dest.writeInt(serverPosition);
        dest.writeInt(serverUseSSL ? 1 : 0);
        dest.writeString(serverDeviceToken);
        dest.writeString(serverTimeZone);
        dest.writeString(serverID);
    }

    /**
     * The configurator list is not read, so a parcelled copy starts with an empty one.
     */
    private ServerConnectionItem(Parcel in)
    {
        this.configurators      = new ArrayList<>();
        this.serverTitle        = in.readString();
        this.serverType         = in.readString();
        this.serverHost         = in.readString();
        this.serverPort         = in.readInt();
        this.serverPosition     = in.readInt();
        this.serverUseSSL       = in.readInt() == 1;
        this.serverDeviceToken  = in.readString();
        this.serverTimeZone  = in.readString();
        this.serverID           = in.readString();
    }

    @Override
    public boolean isSection()
    {
        // Returns true where ServerItem returns false, so connections count as section entries
        // among server items.
        return true;
    }

    public String getTitle()
    {
        return serverTitle;
    }

    public String getType()
    {
        return serverType;
    }

    public String getHost()
    {
        return serverHost;
    }

    public int getPort()
    {
        return serverPort;
    }

    public int getPosition()
    {
        return serverPosition;
    }

    public boolean isUseSSL()
    {
        return serverUseSSL;
    }

    public String getServerDeviceToken()
    {
        return serverDeviceToken;
    }

    public String getServerTimeZone()
    {
        return serverTimeZone;
    }

    public String getServerID()
    {
        return serverID;
    }

    public void setTitle(String serverTitle)
    {
        this.serverTitle = serverTitle;
    }

    public void setType(String serverType)
    {
        this.serverType = serverType;
    }

    public void setHost(String serverHost)
    {
        this.serverHost = serverHost;
    }

    public void setPort(int serverPort)
    {
        this.serverPort = serverPort;
    }

    public void setPosition(int serverPosition)
    {
        this.serverPosition = serverPosition;
    }

    public void setUseSSL(boolean serverUseSSL)
    {
        this.serverUseSSL = serverUseSSL;
    }

    public void setServerDeviceToken(String serverDeviceToken)
    {
        this.serverDeviceToken = serverDeviceToken;
    }

    public void setServerTimeZone(String serverTimeZone)
    {
        this.serverTimeZone = serverTimeZone;
    }

    public void setServerID(String serverID)
    {
        this.serverID = serverID;
    }

    public ArrayList<ServerConfiguratorItem> getConfigurators()
    {
        return configurators;
    }

    @Override
    public int compareTo(ServerConnectionItem o)
    {
        // Sorts by position ascending, then by title. For positions 2 and 5 the result is -3, so
        // the first item comes first; for equal positions such as 3 and 3, String.compareTo on the
        // titles decides.
        return getPosition() - o.getPosition() != 0 ? getPosition() - o.getPosition() : getTitle().compareTo(o.getTitle());
    }

    public boolean isEqualTo(ServerConnectionItem o)
    {
        // Compares only the connection settings: title, host, port and SSL flag. ID, type, device
        // token, time zone and position are ignored, unlike in isEqual below.
        return getTitle().equals(o.getTitle())
                && getHost().equals(o.getHost())
                && getPort() == o.getPort()
                && isUseSSL() == o.isUseSSL();
    }

    public boolean isEqual(ServerConnectionItem o)
    {
        // Compares identity instead: the ID, device token and position must all match, whatever
        // the host or title.
        return getServerID().equals(o.getServerID())
                && getServerDeviceToken().equals(o.getServerDeviceToken())
                && getPosition() == o.getPosition();
    }

    public boolean hasVisibleConfigurator()
    {
        // Returns true as soon as one configurator is both available and visible; an empty list
        // gives false.
        for(ServerConfiguratorItem configurator : configurators)
        {
            if(configurator.isAvailable() && configurator.isVisible())
            {
                return true;
            }
        }

        return false;
    }

    public static JSONArray serializeConnections(ArrayList<ServerConnectionItem> connections)
    {
        JSONArray result = new JSONArray();

        for(ServerConnectionItem connection : connections)
        {
            result.put(serializeConnection(connection));
        }

        return result;
    }

    public static ArrayList<ServerConnectionItem> deserializeConnections(JSONArray input)
    {
        ArrayList<ServerConnectionItem> result = new ArrayList<>();

        // A non-object element makes getJSONObject throw and is skipped. An object that lacks a
        // required field comes back as null from deserializeConnection, and that null is added to
        // the list.
        for(int i = 0; i < input.length(); i++)
        {
            try
            {
                result.add(deserializeConnection(input.getJSONObject(i)));
            }
            catch (JSONException e)
            {
                //do-nothing
            }
        }

        return result;
    }

    public static JSONObject serializeConnection(ServerConnectionItem connection)
    {
        JSONObject result = new JSONObject();

        try
        {
            // These keys must match the ones deserializeConnection reads; serverTimeZone is the
            // only key it treats as optional.
            result.put("serverTitle", connection.getTitle());
            result.put("serverType", connection.getType());
            result.put("serverHost", connection.getHost());
            result.put("serverPort", connection.getPort());
            result.put("serverPosition", connection.getPosition());
            result.put("serverUseSSL", connection.isUseSSL());
            result.put("serverDeviceToken", connection.getServerDeviceToken());
            result.put("serverTimeZone", connection.getServerTimeZone());
            result.put("serverID", connection.getServerID());

            JSONArray configuratorArray = new JSONArray();
            for(ServerConfiguratorItem configurator : connection.getConfigurators())
            {
                // Configurators are nested as an array so deserializeConnection can rebuild them;
                // the false flag is passed to serializeConfigurator as it stands.
                configuratorArray.put(ServerConfiguratorItem.serializeConfigurator(configurator, false));
            }
            result.put("configurators", configuratorArray);

        }
        catch (JSONException e)
        {
            // If a put fails, the fields added before it are still returned, so the object may be
            // partial rather than absent.
            return result;
        }

        return result;
    }

    public static ServerConnectionItem deserializeConnection(JSONObject input)
    {
        ServerConnectionItem result;

        try
        {
            // serverTimeZone defaults to an empty string when it is missing; any other missing or
            // mistyped field throws, and the method returns null. The nine-argument constructor
            // keeps the stored ID instead of making a new one.
            result = new ServerConnectionItem(input.getString("serverTitle"), input.getString("serverType"), input.getString("serverHost"), input.getInt("serverPort"), input.getInt("serverPosition"), input.getBoolean("serverUseSSL"), input.getString("serverDeviceToken"), input.has("serverTimeZone") ? input.getString("serverTimeZone") : "", input.getString("serverID"));
        }
        catch (JSONException e)
        {
            return null;
        }

        try
        {
            // A missing configurators key or a bad entry ends this loop quietly; the connection is
            // still returned.
            JSONArray configuratorArray = input.getJSONArray("configurators");

            for(int i = 0; i < configuratorArray.length(); i++)
            {
                // Each entry is passed along with the new connection; the call's return value is
                // not used.
                ServerConfiguratorItem.deserializeConfigurator(configuratorArray.getJSONObject(i), result);
            }
        }
        catch(JSONException e)
        {
            //do-nothing
        }

        return result;
    }
}
