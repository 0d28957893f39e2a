/*
 * Abstract Filesystem with account linking and deletion; the no-argument constructor passes a
 * fresh random UUID string to the superclass, and the other constructor passes the given one.
 */
package com.raldetra.quoda.filesystem;

import java.util.UUID;

public abstract class CloudService extends Filesystem
{
    CloudService()
    {
        super(UUID.randomUUID().toString());
    }
    
    CloudService(String UUID)
    {
    	super(UUID);
    }

    abstract void deleteAccount();

    public abstract boolean accountLinked();
}
