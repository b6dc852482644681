/*
 * Models a named output pin bound to the signal source that owns it. Equality and hashing combine
 * the name with the attached source, so the source must be set before either is used. A plain
 * clone() is detached from its source until clone(ISignalSource) or setSource attaches one.
 */
package eltabex.domain.signals;

import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.SkipDep;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public abstract class AOutPin extends NamedPyroObject implements IOutPin {
    static final long serialVersionUID = 1L;

    @SkipDep
    private ISignalSource d_attachedSource;

    public AOutPin(ISignalSource source, String name) {
        super(name);
        d_attachedSource = source;
    }

    @Override
    public Object clone() {
        AOutPin pin = (AOutPin) super.clone();

        // Cleared so the copy does not stay bound to the original's source.
        pin.d_attachedSource = null;
        return pin;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        else if (!(obj instanceof AOutPin))
            return false;

        AOutPin pin = (AOutPin) obj;
        // Dereferences the attached source, so calling this on a detached clone throws
        // NullPointerException.
        return super.equals(obj) && d_attachedSource.equals(pin.d_attachedSource);
    }

    @Override
    public int hashCode() {
        return getName().hashCode() - 2088795266 + d_attachedSource.hashCode();
    }

    @Override
    public ISignalSource getAttachedSource() {
        return d_attachedSource;
    }

    @Override
    @SuppressWarnings("unchecked")
    public AOutPin clone(ISignalSource newSource) {
        AOutPin clone = (AOutPin) clone();
        clone.d_attachedSource = newSource;
        return clone;
    }

    public Task taskSetName(String id) {
        // Renaming yields an empty task, so no work is done for it.
        return EmptyTask.INSTANCE;
    }
    
    @Override
    public void setSource(ISignalSource source) {
        d_attachedSource = source;
    }
}
