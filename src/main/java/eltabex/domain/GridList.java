/*
 * A Composite of IGridObj members with a localized default name. When it is read from a stream
 * older than version 178, its member type is reset to IGridObj.
 */
package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.Intl;
import eltabex.io.EltaBexObjectInputStream;

/**
 * Holds mesh definitions.
 */
public class GridList extends Composite<IGridObj> {

    static final long serialVersionUID = 1L;

    public GridList() {
        this(Intl.intl("Meshes"));
    }

    public GridList(String name) {
        super(name, IGridObj.class);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException  {
        in.defaultReadObject();
        if (EltaBexObjectInputStream.getVersion(in) < 178) {
            legacySetType(IGridObj.class);
        }
    }
}
