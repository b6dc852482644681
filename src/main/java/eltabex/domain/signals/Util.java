package eltabex.domain.signals;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.dependencies.DepSnapshot;

public class Util {

    /**
     * Collects every ControlBridge the sink depends on, together with everything each of those
     * bridges depends on.
     */
    public static Set<IPyroObject> getManualControlIgnoreRecs(ISignalSink sink) {

        DepSnapshot dp = new DepSnapshot();
        dp.takeSnapshot(sink);

        Set<IPyroObject> depends = dp.getAllDependedOn();
        Set<ControlBridge> branchesToPrune = depends.stream().filter(pyro -> {
            return pyro instanceof ControlBridge;
        }).map(pyro -> {
            return (ControlBridge) pyro;
        }).collect(Collectors.toSet());

        Set<IPyroObject> removeQueue = new HashSet<>();
        removeQueue.addAll(branchesToPrune);
        for (ControlBridge bridge : branchesToPrune) {
            DepSnapshot localBranch = new DepSnapshot();
            localBranch.takeSnapshot(bridge);
            removeQueue.addAll(localBranch.getAllDependedOn());
        }
        return removeQueue;
    }

    /**
     * Retrieves an out-pin attached to the given source with the given
     * name.
     * 
     * @param src
     * @param pinName
     * @return the matched out-pin, or <code>null</code> if no such pin was found.
     */
    public static IOutPin getPin(ISignalSource src, String pinName) {
        for (IOutPin pin : src.getOutputPins())
            if (pin.getName().equals(pinName))
                return pin;
        return null;
    }

    public static boolean areCompatible(Unit u1, Unit u2) {
        if (!u1.isCompatible(u2))
            return false;

        try {
            // Some compatible units throw when a converter is requested. Those are treated as
            // incompatible.
            return u1.getConverterTo(u2) != null;
        } catch (Exception exc) {
            return false;
        }
    }

    public static Collection<IInPin> getInputPins(
            Iterator<? extends ISignalSink> objs) {
        Collection<IInPin> pins = new ArrayList<>();

        // Consumes the iterator and collects one pin per sink, in iteration order.
        while (objs.hasNext())
            pins.add(objs.next().getInputPin());

        return pins;
    }

    /**
     * @param initialNode the initial sink to check for cycles
     * @return <code>true</code> if following the inputs from the given sink
     *         eventually comes back around to an already visited node through
     *         a closed cycle. Branches that merge again are not reported.
     */
    public static boolean isCycle(ISignalSink initialNode) {
        return containsCycleImpl(initialNode);
    }

    /**
     * Tests whether the target sink is reached by following the inputs of the
     * ctrl sink.
     * 
     * @param target the sink that must not be reached from the ctrl sink
     * @param ctrl the controlling sink
     * @return <code>true</code> if the target sink is reached from the ctrl
     *         sink or a cycle is found on the way, otherwise <code>false</code>.
     */
    public static boolean containsCycle(ISignalSink target, ISignalSink ctrl) {
        return containsCycleImpl(ctrl, target);
    }

    private static boolean containsCycleImpl(ISignalSink start, ISignalSink... extraStops) {
        // The stops are passed as two separate sets: one seeds the visited set, and the other is
        // the never-okay set that gets extended recursively.
        return containsCycleImpl(start, new HashSet<>(Arrays.asList(extraStops)), new HashSet<>(Arrays.asList(extraStops)));
    }

    private static boolean containsCycleImpl(ISignalSink start, Collection<ISignalSink> extraStops,
            Collection<ISignalSink> neverOkay) {
        Deque<ISignalSink> open = new ArrayDeque<>();
        // Because the stops are pre-visited, reaching one triggers the never-okay check below.
        Set<ISignalSink> visited = new HashSet<>(extraStops);

        open.push(start);
        while (!open.isEmpty()) {
            ISignalSink current = open.pop();
            if (neverOkay.contains(current) && visited.contains(current))
                return true; // found a real cycle

            // A revisit may only be a merge. For example, if A reads B and C, and both read D,
            // then D is popped twice. The search restarted from D never returns to D, so no cycle
            // is reported.
            if (visited.contains(current)) { // cycle (could be branch)
                HashSet<ISignalSink> updatedNever = new HashSet<>(neverOkay);
                updatedNever.add(current);
                boolean isTrueCycle = containsCycleImpl(current, new HashSet<>(), updatedNever);

                if (isTrueCycle)
                    return true;
                continue;
            } else
                visited.add(current);

            IInPin inPin = current.getInputPin();

            // Only sources that are also sinks are followed. A pure source ends that path.
            for (ISignalSource connSrc : inPin.getConnectedSources())
                if (connSrc instanceof ISignalSink)
                    open.push((ISignalSink) connSrc);
        }
        return false;
    }

    /**
     * Keeps only compatible bridges (or null entries) in the given set of
     * replacements.
     * 
     * @param old original object being replaced
     * @param replacementObjs the set of candidate replacements, filtered in place
     * @param oldConnections the out-pins of the original object that are connected
     */
    public static <T extends IPyroObject> void filterIncompatibleBridges(T old, Set<T> replacementObjs,
            List<IOutPin> oldConnections) {
        if (!(old instanceof ControlBridge))
            return; // only bridges are filtered
        ControlBridge oldBridge = (ControlBridge) old;
        boolean logicConnected = false;
        for (IOutPin oldOut : oldConnections) {
            if (oldOut instanceof ILogicOutPin) {
                logicConnected = true;
            }
        }
        // Activation is checked first. Detectors are filtered only when a logic pin was connected.
        // Every non-null candidate must be a ControlBridge here.
        if (oldBridge.isActivation()) {
            eltabex.util.Util.keepIfNullOr(replacementObjs, cb -> ((ControlBridge) cb).isActivation());
        } else if (oldBridge.isDetector() && logicConnected) {
            eltabex.util.Util.keepIfNullOr(replacementObjs, cb -> ((ControlBridge) cb).isDetector());
        } else if (oldBridge.isMathControl()) {
            eltabex.util.Util.keepIfNullOr(replacementObjs, cb -> ((ControlBridge) cb).isMathControl());
        }
    }

    /**
     * Connects the target in-pin to the same out-pin as the reference in-pin,
     * notifying the target object of a change when a new connection is made.
     * 
     * @param refInPin the in-pin whose connection is restored
     */
    public static void restoreInPin(IPyroObject targetObj, AOneInPin targetInPin,
            AOneInPin refInPin) {
        // Only the first connection of each pin is compared, and the comparison uses identity.
        IOutPin newSignalSrcPin = refInPin.getConnections().isEmpty() ? null
                : refInPin.getConnections().iterator().next();
        IOutPin currSignalSrcPin = targetInPin.getConnections().isEmpty() ? null
                : targetInPin.getConnections().iterator().next();
        if(currSignalSrcPin == newSignalSrcPin)
            /** nothing to do if the connection has not changed **/
            return;
        targetInPin.disconnectAll();
        if(newSignalSrcPin == null)
            return; // simple disconnect if the new signal source is null
        targetInPin.connect(newSignalSrcPin);
        // The change event fires only when a new connection is made, not on a plain disconnect.
        targetObj.changedEvt();
    }
}
