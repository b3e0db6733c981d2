/*
 * Base type for server list entries; isSection reports false unless a subclass overrides it.
 */
package de.tordeza.library.server;

import java.io.Serializable;

public class ServerItem implements Serializable
{
    private static final long serialVersionUID = 1911909400502491610L;

    public boolean isSection()
    {
        return false;
    }
}
