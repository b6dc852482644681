/*
 * Models an abstract signal input pin that belongs to one sink and compares by the out-pins it is
 * connected to. Dependency replacement has two steps. removeInvalidReplacements first narrows the
 * candidate sources to those that offer a compatible, same-named out-pin for every pin wired from
 * the old source and that would not create a cycle. taskReplaceDep then builds an undoable task
 * that moves those connections over. In this base class connect does nothing and disconnect only
 * returns true.
 */
package eltabex.domain.signals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.SkipDep;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.ICloneRequired;
import thunderheadeng.util.JavaHasher;
import thunderheadeng.util.ListSet;
import thunderheadeng.util.Task;

public abstract class AInPin implements IInPin, ICloneRequired, Serializable {
    static final long serialVersionUID = 1L;

    /**
     * The sink this pin feeds; equals and hashCode ignore it and look only at the connections.
     */
    @SkipDep
    private ISignalSink d_attachedSink;

    public AInPin(ISignalSink sink) {
        d_attachedSink = sink;
    }

    @Override
    public Object clone() {
        try {
            AInPin clone = (AInPin) super.clone();
            // Cleared so that a plain copy is not left pointing at the original's sink;
            // clone(ISignalSink) attaches the new one.
            clone.d_attachedSink = null;
            return clone;
        } catch (CloneNotSupportedException exc) {
            assert false;
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public AInPin clone(ISignalSink newSink) {
        AInPin pin = (AInPin) clone();

        pin.d_attachedSink = newSink;
        return pin;
    }

    @Override
    public void setSink(ISignalSink sink) {
        d_attachedSink = sink;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AInPin))
            return false;

        AInPin pin = (AInPin) obj;
        
        Set<? extends IOutPin> pins1 = getConnections(),
                               pins2 = pin.getConnections();
        
        // Sets larger than one are copied into a ListSet using JavaHasher so that both sides are
        // compared as the same kind of set; empty and single-element sets are compared as
        // returned.
        if (pins1.size() > 1)
            pins1 = new ListSet<>(JavaHasher.INSTANCE, pins1);
        if (pins2.size() > 1)
            pins2 = new ListSet<>(JavaHasher.INSTANCE, pins2);

        return pins1.equals(pins2);
    }

    @Override
    public int hashCode() {
        // Summing the pin hashes makes the result independent of iteration order, matching the
        // set-based equals; a pin with no connections hashes to 215294.
        int hash = 215294;

        for (IOutPin outPin : getConnections())
            hash += outPin.hashCode();

        return hash;
    }

    @Override
    public Set<ISignalSource> getConnectedSources() {
        // Several out-pins of one source collapse to a single entry, kept in connection order.
        Set<ISignalSource> sources = new LinkedHashSet<>();

        for (IOutPin outPin : getConnections())
            sources.add(outPin.getAttachedSource());

        return sources;
    }

    @Override
    public ISignalSink getAttachedSink() {
        return d_attachedSink;
    }

    @Override
    public boolean canConnect(IOutPin pin2) {
        // Rejects a pin whose source is this pin's own sink, which would feed a sink into itself,
        // as well as any incompatible pin.
        return pin2.getAttachedSource() != getAttachedSink()
                && isCompatible(pin2);
    }

    @Override
    public void connect(IOutPin pin2) {
    };

    @Override
    public boolean disconnect(IOutPin pin2) {
        return true;
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        // Each connected source is recorded as a weak dependency, so replacing or removing it is
        // handled through removeInvalidReplacements and taskReplaceDep.
        for (IOutPin outPin : getConnections())
            deps.add(DLink.WEAK, outPin.getAttachedSource());
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old,
            Set<T> objs) {
        /*
         * Keep only null entries and signal sources.
         */
        eltabex.util.Util.keepIfNullOr(objs, ISignalSource.class);
        // After the filter above, old is cast to a source, so it must be one; its pins wired to
        // this in-pin drive the checks below.
        List<IOutPin> connectedPins = getConnectedPins((ISignalSource) old);
        
        Util.filterIncompatibleBridges(old, objs, connectedPins);

        for (Iterator<T> objit = objs.iterator(); objit.hasNext();) {
            ISignalSource source = (ISignalSource) objit.next();
            if (source == null)
                continue; // a null replacement is always kept

            // A candidate is dropped as soon as one wired pin has no compatible same-named pin on
            // it, or when the candidate is a sink that could reach this pin's sink; e.g. old pin
            // "OUT" connected and a candidate without "OUT" is removed. With no wired pins the
            // loop never runs and the candidate stays.
            for (IOutPin connectedPin : connectedPins) {
                IOutPin pin = getMatchedOutPin(source, connectedPin);
                if (pin == null || (source instanceof ISignalSink &&
                        Util.containsCycle(getAttachedSink(), (ISignalSink) source))) {
                    objit.remove();
                    break;
                }
            }
        }
    }

    /**
     * Pins are matched by identity of their source, not equals, and keep the order of
     * getConnections.
     */
    private List<IOutPin> getConnectedPins(final ISignalSource connectedSrc) {
        Set<? extends IOutPin> connections = getConnections();
        final List<IOutPin> connectedPins = new ArrayList<>(connections.size());

        for (final IOutPin connectedPin : connections)
            if (connectedPin.getAttachedSource() == connectedSrc)
                connectedPins.add(connectedPin);
        
        return connectedPins;
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        return new ReplaceSignalSourceDepTask(this, (ISignalSource) old,
                (ISignalSource) replacement);
    }

    /**
     * Holds the pins it disconnected and connected so that undo can reverse exactly what run
     * changed; undo must follow run, since it reads the list run fills.
     */
    public static class ReplaceSignalSourceDepTask extends AUndoableTask {
        private final AInPin d_inputPin;
        private List<IOutPin> d_disconnectedPins, d_connectedPins;
        private final ISignalSource d_oldSourceObj;
        private final ISignalSource d_newSourceObj;

        public ReplaceSignalSourceDepTask(AInPin inputPin, ISignalSource old,
                ISignalSource replacement) {
            d_inputPin = inputPin;
            d_oldSourceObj = old;
            d_newSourceObj = replacement;
        }

        @Override
        public void undo() {
            // A null list means run had no replacement and only disconnected pins.
            if (d_connectedPins != null)
                for (IOutPin outPin : d_connectedPins)
                    d_inputPin.disconnect(outPin);

            for (IOutPin outPin : d_disconnectedPins)
                d_inputPin.connect(outPin);
        }

        @Override
        public void run() {
            // Pins of the old source are captured before any change, because the disconnects below
            // alter getConnections.
            d_disconnectedPins = d_inputPin.getConnectedPins(d_oldSourceObj);

            for (IOutPin disconnectPin : d_disconnectedPins)
                d_inputPin.disconnect(disconnectPin);

            if (d_newSourceObj != null) { // good replacement
                d_connectedPins = new ArrayList<>(d_disconnectedPins.size());

                for (IOutPin disconnectPin : d_disconnectedPins) {
                    // The matched pin is expected to exist because removeInvalidReplacements has
                    // already dropped replacements lacking one.
                    IOutPin newPin = d_inputPin.getMatchedOutPin(d_newSourceObj,
                            disconnectPin);
                    assert newPin != null;
                    // A pin that was already connected is not recorded, so undo will not
                    // disconnect a connection that existed before run.
                    if(d_inputPin.getConnections().contains(newPin))
                        continue;
                    d_inputPin.connect(newPin);
                    d_connectedPins.add(newPin);
                }
            } else
                d_connectedPins = null;
        }
    }

    /**
     * For the replacement of the source of the given out-pin, this
     * retrieves the out-pin with the same name on the replacement source
     * object.
     * 
     * @param source the replacement source object
     * @param pin out-pin of the replaced source that is connected to this in-pin
     * @return the matching pin if it is compatible with this in-pin; null if
     *      the matching pin is incompatible or no matching pin was found.
     */
    public IOutPin getMatchedOutPin(ISignalSource source, IOutPin pin) {
        IOutPin result = Util.getPin(source, pin.getName());
        return result != null && !isCompatible(result) ? null : result;
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        // Changes in a dependency need no work on this pin, so an empty task is returned.
        return EmptyTask.INSTANCE;
    }
}
