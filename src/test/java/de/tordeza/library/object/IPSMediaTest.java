/*
 * Builds IPSMedia objects from JSON with a chosen type number and file name, and without a proxy.
 * It checks how the server's numbers map to media types, that the extension is read from the file
 * name, and that a message naming a new file updates both the file and the extension.
 */
package de.tordeza.library.object;

import de.tordeza.library.http.IPSMessage;
import de.tordeza.library.object.IPSMedia.IPSMediaType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A media object's type from the server's number, and the file extension that picks GIF or bitmap and names documents. */
@RunWith(RobolectricTestRunner.class)
public class IPSMediaTest {

    /**
     * The data part receives the type and file spliced in.
     */
    private static IPSMedia media(int type, String file) throws Exception {
        return new IPSMedia(null, new JSONObject("{\"parentID\":10300,\"type\":5,\"ident\":\"\",\"name\":\"M\",\"info\":\"\",\"icon\":\"\","
                + "\"summary\":\"\",\"position\":1,\"readOnly\":false,\"hidden\":false,\"data\":{\"type\":" + type + ",\"file\":\"" + file
                + "\",\"lastUpdate\":45658.5,\"crc\":\"\",\"size\":0,\"isAvailable\":true}}"), "ID10301");
    }

    @Test
    public void typesAndExtensions() throws Exception {
        IPSMediaType[] types = {IPSMediaType.mtForm, IPSMediaType.mtImage, IPSMediaType.mtSound, IPSMediaType.mtStream,
                IPSMediaType.mtChart, IPSMediaType.mtDocument};
        // The numbers 0 to 5 map in order onto the six types listed.
        for (int type = 0; type < types.length; type++)
            assertEquals(types[type], media(type, "x.png").getMediaType());

        IPSMedia gif = media(1, "media/10302.gif");
        // The extension is the text after the last dot, so media/10302.gif gives gif. The object
        // ID is the number in the ID10301 key, and an image gets the Image icon.
        assertEquals("gif 10301 Image", gif.getExtension() + " " + gif.getObjectID() + " " + gif.getObjectIcon());
        // Only the last dot counts, so manual.v2.pdf gives pdf.
        assertEquals("pdf", media(5, "media/manual.v2.pdf").getExtension());
        // A name with no dot gives an empty extension.
        assertEquals("", media(1, "ab").getExtension());

        // the server renames the file: the extension follows
        gif.processMessage(new IPSMessage(new JSONObject("{\"Message\":10903,\"SenderID\":10301,\"TimeStamp\":2,\"Data\":[\"media/10302.png\"]}")));
        assertEquals("media/10302.png png", gif.getMediaFile() + " " + gif.getExtension());
    }
}
