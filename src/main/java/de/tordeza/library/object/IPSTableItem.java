/*
 * Pairs an object with a nesting level, and is built through the static construct factory instead
 * of a constructor.
 */
package de.tordeza.library.object;

public class IPSTableItem {
    public IPSObject ipsObject;
    public int objectLevel;

    public static IPSTableItem construct(IPSObject object, int level)
    {
        IPSTableItem item = new IPSTableItem();
        item.ipsObject = object;
        item.objectLevel = level;
        return item;
    }
}
