package ilog.views.util.internal;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for a class of an outside library that cannot be had here. The licence checker asks it
 * for the class loaders registered with it; nothing in this project registers one, so the list is
 * empty.
 */
public final class IlvClassLoaderUtil
{
    private static final Collection registeredClassLoaders = new ArrayList();

    private IlvClassLoaderUtil()
    {
    }

    public static Collection getRegisteredClassLoaders()
    {
        return new ArrayList(registeredClassLoaders);
    }
}
