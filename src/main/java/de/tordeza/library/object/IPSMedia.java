/*
 * Holds a media object's type, file name, size, checksum, availability flag and last update time.
 * These are parsed from the JSON "data" part and kept current by messages 10903 to 10905 before
 * the base handler runs. The last update time is stored as seconds since 1970, converted from a
 * day count by the base class helper. When no icon is set, "Image" is used.
 */
package de.tordeza.library.object;

import de.tordeza.library.http.IPSMessage;
import de.tordeza.library.http.IPSProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class IPSMedia extends IPSObject {

    /**
     * Types are mapped by ordinal, so a server number of 0 gives mtForm, 1 gives mtImage, and so
     * on.
     */
    public enum IPSMediaType { mtForm, mtImage, mtSound, mtStream, mtChart, mtDocument }

    //attributes of imediaobject IPS-Interface
    IPSMediaType mediaType;
    String mediaFile;
    int mediaUpdated;//POSIX timestamp
    String mediaCRC;
    int mediaSize;
    boolean mediaIsAvailable;


    //----------------------------------------- CONSTRUCTOR ----------------------------------------
    public IPSMedia(IPSProxy proxy, JSONObject json, String reference) {

        super(proxy, json, reference);

        // Fields are read in the order listed, and the first missing key stops the rest. For
        // example, a missing "file" leaves mediaUpdated at 0, mediaCRC null and mediaIsAvailable
        // false.
        try {
            mediaType = IPSMedia.IPSMediaType.values()[json.getJSONObject("data").getInt("type")];
            mediaFile = json.getJSONObject("data").getString("file");
            mediaUpdated = dateTimeToUnixtime((Number) json.getJSONObject("data").get("lastUpdate"));
            mediaCRC = json.getJSONObject("data").getString("crc");
            mediaSize = json.getJSONObject("data").getInt("size");
            mediaIsAvailable = json.getJSONObject("data").getBoolean("isAvailable");

        } catch (JSONException e) {
        }
    }

    //----------------------------------------- MEDIA ----------------------------------------
    public String getExtension() {
        String extension = "";

        // Takes the text after the last dot, so "photo.png" gives "png". A name with no dot is
        // returned whole, because lastIndexOf yields -1. Names shorter than three characters give
        // "".
        if (mediaFile.length() >= 3) {
            extension = mediaFile.substring(mediaFile.lastIndexOf('.')+1);
        }

        return extension;
    }

    public String getMediaFile()
    {
        return this.mediaFile;
    }


    //------------------------------------------ IPS OBJECT -----------------------------------------------------

    public IPSMediaType getMediaType()
    {
        return this.mediaType;
    }

    public void setMediaType(int type)
    {
        // The type is an index into the enum values, so it must be 0 to 5; any other value throws
        // ArrayIndexOutOfBoundsException.
        this.mediaType = IPSMediaType.values()[type];
    }

    @Override
    public String getObjectIcon() {
        String iconName = super.getObjectIcon();

        return iconName.equals("") ? "Image" : iconName;
    }
    @Override
    public void processMessage(IPSMessage message) {

        // A single try covers the whole switch. If reading the size for 10905 fails, the new CRC
        // is already stored, while size and update time keep their old values.
        try
        {
            switch (message.message)
            {
                case 10903: // file changed
                    this.mediaFile = message.data.getString(0);
                    break;
                case 10904: // availability changed
                    this.mediaIsAvailable = message.data.getBoolean(0);
                    break;
                case 10905: // content updated
                    this.mediaCRC = message.data.getString(0);
                    this.mediaSize = message.data.getInt(1);
                    this.mediaUpdated = dateTimeToUnixtime((Number) message.data.get(2));
                    break;
                default:
                    break;
            }
        }
        catch (JSONException e)
        {
        }

        // The base handler runs even when parsing above failed.
        super.processMessage(message);
    }
}
