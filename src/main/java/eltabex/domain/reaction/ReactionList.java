/*
 * Keeps a document's reactions as a composite and decides which of them are active, using each
 * reaction's enabled flag as the active state. The task factories snapshot the active set when the
 * task is created, and each undo restores that snapshot through setActiveReactionList, which
 * deactivates every flattened member before reactivating the saved ones. Reactions added to the
 * list start inactive.
 */
package eltabex.domain.reaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;

/**
 * Collection of reaction objects in a document.
 */
public class ReactionList extends Composite<Reaction> implements Serializable {
    private static final long serialVersionUID = 1L;

    @Deprecated
    private List<Reaction> d_changes;
    @Deprecated
    private boolean d_trackChanges;
    @Deprecated
    private transient List<Reaction> d_reactionsBeforePaste;
    @Deprecated
    private transient Reaction d_activeReacBeforePaste;

    /**
     * Initializes an empty collection of reactions.
     */
    public ReactionList() {
        this(Intl.intl("Reactions"));
        d_trackChanges = false;
        d_changes = null;
    }

    /**
     * Initializes an empty collection of reactions.
     * 
     * @param name
     *            The name of list
     */
    public ReactionList(String name) {
        super(name, Reaction.class);
    }

    /**
     * @return <code>Reaction</code> Objects which are active.
     */
    public List<Reaction> getActiveReactions() {
        // Flattening includes reactions held in nested lists, so actives inside sub-lists are
        // reported too.
        return flatten().stream().filter(r -> r.isActive())
                .collect(Collectors.toList());
    }

    public Task taskSetActiveReaction(final Reaction reac) {
        // Captured when the task is built, not when it runs, so undo returns to the state at
        // creation time.
        final List<Reaction> initialActives = getActiveReactions();
        final List<Reaction> newActives = new ArrayList<>();

        return new AUndoableTask() {

            @Override
            public void run() {
                pauseUpdates();

                // The first run computes the result through setActiveReaction and records it; any
                // later run replays that recorded list instead of recomputing.
                if (!newActives.isEmpty()) {
                    setActiveReactionList(newActives);
                } else {
                    setActiveReaction(reac);
                    newActives.addAll(getActiveReactions());
                }

                resumeUpdates();
            }

            @Override
            public void undo() {
                pauseUpdates();
                // Restores the snapshot exactly: reactions activated since then are cleared, and
                // the earlier actives are switched back on.
                setActiveReactionList(initialActives);
                resumeUpdates();
            }
        };
    }

    public Task taskClearActiveReaction(final Reaction reac) {
        final List<Reaction> initialActives = getActiveReactions();

        return new AUndoableTask() {

            @Override
            public void run() {
                pauseUpdates();
                // Only this reaction changes on run, but undo resets every member to the snapshot.
                reac.setActive(false);
                resumeUpdates();
            }

            @Override
            public void undo() {
                pauseUpdates();
                setActiveReactionList(initialActives);
                resumeUpdates();
            }
        };
    }

    public Task taskSetActiveReactions(final List<Reaction> reacs) {
        final List<Reaction> initialActives = getActiveReactions();

        return new AUndoableTask() {

            @Override
            public void run() {
                pauseUpdates();
                // The given list replaces the active set entirely; an empty list leaves nothing
                // active.
                setActiveReactionList(reacs);
                resumeUpdates();
            }

            @Override
            public void undo() {
                pauseUpdates();
                setActiveReactionList(initialActives);
                resumeUpdates();
            }
        };
    }

    /**
     * Deactivates all reactions, then activates those in the argument.
     * 
     * @param activateReacs
     *            The collection of reactions to be activated.
     */
    private void setActiveReactionList(Collection<Reaction> activateReacs) {
        // Clearing first makes the argument the complete active set rather than an addition to it.
        clearActiveReactionList();
        for (Reaction r : activateReacs) {
            r.setActive(true);
        }
    }

    /**
     * Deactivates all reactions in the collection.
     */
    private void clearActiveReactionList() {
        for (Reaction r : flatten()) {
            r.setActive(false);
        }
    }

    /**
     * Deactivates all reactions and activates <code>r</code>.
     * 
     * @param r
     *            The reaction that might be classified as type simple or
     *            complex.
     */
    public void setActiveReaction(Reaction r) {
        // After the full clear below, the type filter finds nothing left to change, so the net
        // result is that r is the only active reaction among the members.
        List<Reaction> actives = getActiveReactions();
        clearActiveReactionList();
        actives.stream()
                .filter(activeReac -> !activeReac.getReacType().equals(
                        r.getReacType()))
                .forEach(activeReac -> activeReac.setActive(false));
        r.setActive(true);
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append(getClass().getSimpleName());
        // Produces the class name followed by the members in brackets, for example
        // ReactionList[...] with each member's own toString.
        str.append(Arrays.toString(getMembers().toArray()));
        return str.toString();
    }

    @Override
    public boolean add(IPyroObject obj) {
        // Only reactions and nested reaction lists may be stored; anything else fails with the
        // offending class name.
        if (!(obj instanceof Reaction) && !(obj instanceof ReactionList)) {
            throw new IllegalArgumentException(obj.getClass().getName());
        }
        if (super.add(obj)) {
            // A newly added reaction is switched off, so adding never changes the active set; a
            // rejected add leaves the object untouched.
            if (obj instanceof Reaction) {
                ((Reaction) obj).setActive(false);
            }
            return true;
        }
        return false;
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {

        // The deprecated fields are read but not otherwise used after loading.
        in.defaultReadObject();
    }

}
