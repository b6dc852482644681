/*
 * Holds an ordered group of domain objects, which may include nested composites, and keeps the
 * tree consistent as members come and go. Adding or removing a member sets or clears that child's
 * domain and parent, then fires a children event. Bulk changes run between pauseUpdates and
 * resumeUpdates so their events are batched. Name lookups and flattening search either the direct
 * members or the whole tree. Property reads fold member values into one value or a NON_UNIFORM or
 * NOT_SUPPORTED sentinel, recursing into nested composites, and property writes push a value down
 * the same tree.
 */
package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.util.Util;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.MappedIterator;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class Composite<DataT extends IPyroObject> extends NamedPyroObject {

    static final long serialVersionUID = 1L;

    /**
     * Returned by property aggregation when members report different values; callers compare it by
     * identity.
     */
    public static final Object NON_UNIFORM = new Object();

    /**
     * Returned by property aggregation when no member supplies the property, for example an empty
     * collection or one holding only unrelated objects.
     */
    public static final Object NOT_SUPPORTED = new Object();

    /**
     * Declared member type: accept checks candidates against it, and get, getAll and flatten
     * search for it.
     */
    private Class<DataT> d_type;

    /**
     * The iteration order of this set is the member order that reorder, insert and indexOf work
     * with.
     */
    private Set<IPyroObject> d_members;

    public Composite(String name, Class<DataT> type) {
        super(name);
        d_type = type;
        d_members = new LinkedIdentityHashSet<>();
    }

    public Class<DataT> getType() {
        return d_type;
    }

    protected void legacySetType(Class<DataT> type) {
        d_type = type;
    }

    /**
     * A subclass that returns false here keeps its members out of the serialized form.
     */
    protected boolean getSerializeMembersEnabled() {
        return true;
    }

    /**
     * When member serialization is off, an empty set is swapped in only for the duration of
     * defaultWriteObject and the real members are then put back.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        if (getSerializeMembersEnabled()) {
            out.defaultWriteObject();
        }
        else {
            Set<IPyroObject> tempMembers = d_members;
            d_members = new LinkedIdentityHashSet<>();
            out.defaultWriteObject();
            d_members = tempMembers;
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException  {
        in.defaultReadObject();
    }

    /**
     * Adds obj only if no object of the declared type with the same name exists anywhere in the
     * tree, because get searches deeply.
     */
    protected boolean addDefault(DataT obj) {
        if ((get(Util.getName(obj))) == null) {
            add(obj);
            return true;
        }
        return false;
    }

    /**
     * Copies this composite's settings through the superclass clone, but the new group gets its
     * own empty member set and the given name.
     */
    public Composite<DataT> newGroup(String name) {
        @SuppressWarnings("unchecked")
        Composite<DataT> result = (Composite<DataT>)super.clone();
        result.d_members = new LinkedIdentityHashSet<>();
        result.setName(name);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this;
    }

    @Override
    public Composite<DataT> clone() {
        return clone(true);
    }

    /**
     * With deep set, each member is cloned and attached to the new composite with a null domain.
     * Otherwise the copy starts with no members at all, rather than sharing them.
     */
    public Composite<DataT> clone(final boolean deep)
    {
        @SuppressWarnings("unchecked")
        Composite<DataT> clone = (Composite<DataT>)super.clone();
        if (deep) {
            clone.d_members = new LinkedIdentityHashSet<>(d_members.size());
            for (IPyroObject member : d_members) {
                IPyroObject objClone = (IPyroObject)member.clone();
                objClone.setDomain(null, clone);
                clone.d_members.add(objClone);
            }
        }
        else {
            clone.d_members = new LinkedIdentityHashSet<>();
        }
        return clone;
    }

    public DataT get(String name) {
        return find(name, d_type, true);
    }

    public List<DataT> getAll(String name) {
        return findAll(name, d_type, true);
    }

    /**
     * When deep is set, the whole tree is searched through flatten; otherwise only direct members
     * of the given type are searched. Returns the first name match in that order, or null if there
     * is none.
     */
    public <T extends IPyroObject> T find(String name, Class<T> type, boolean deep) {

        Collection<T> objs = deep ? flatten(type) : getMembers(type);
        for (T obj : objs) {
            if (Util.getName(obj).equals(name)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Same search as find, but collects every name match in order; the list is empty when nothing
     * matches.
     */
    public <T extends IPyroObject> List<T> findAll(String name, Class<T> type, boolean deep) {

        List<T> result = new ArrayList<>();
        Collection<T> objs = deep ? flatten(type) : getMembers(type);
        for (T obj : objs) {
            if (Util.getName(obj).equals(name)) {
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * A nested Composite is accepted when its declared type is a subtype of this one's, for
     * example a composite of GridRefinement inside a composite of IGridObj. Any other object must
     * be an instance of d_type.
     */
    public boolean accept(IPyroObject obj) {
        return obj instanceof Composite ? d_type.isAssignableFrom(((Composite<?>)obj).getType()) : d_type.isInstance(obj);
    }

    /**
     * newOrder must be a permutation of the current members, which is checked only when assertions
     * are on. Member domains are left alone, and one EVT_CHILDREN_CHANGED event is fired.
     */
    public void reorder(Collection<? extends IPyroObject> newOrder) {
        assert d_members.containsAll(newOrder) && d_members.size() == newOrder.size();
        d_members.clear();
        d_members.addAll(newOrder);
        changedEvt(PyroMod.EVT_CHILDREN_CHANGED);
    }

    public boolean containsAny(Collection<? extends IPyroObject> objs) {
        for (IPyroObject obj : objs) {
            if (d_members.contains(obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserting at the end goes through addAll, so each object gets the accept check. Any other
     * position rebuilds the list instead. Example: members [A,B,C], objs [X,Y], insertPos 1 gives
     * [A,X,Y,B,C]. An out-of-range position throws from ArrayList before the members are cleared.
     */
    public boolean insert(Collection<? extends IPyroObject> objs,
            int insertPos)
    {
        if(objs.isEmpty()) {
            return false;
        }
        assert !containsAny(objs);
        if (insertPos == d_members.size()) {
            return addAll(objs);
        }
        List<IPyroObject> newList = new ArrayList<>(d_members);
        newList.addAll(insertPos, objs);
        d_members.clear();
        boolean isAdded = d_members.addAll(newList);
        addChildren(objs);
        return isAdded;
    }

    /**
     * Each position indexes the list as already grown by the earlier insertions. Example: members
     * [A,B], objs [X,Y], positions [0,2]: X goes in first to give [X,A,B], then Y at index 2 gives
     * [X,A,Y,B]. Any extra positions are ignored.
     */
    public void insert(IPyroObject[] objs, int[] insertPositions) {
        if(objs.length == 0) {
            return;
        }
        assert !containsAny(Arrays.asList(objs));
        assert objs.length <= insertPositions.length;
        List<IPyroObject> newList = new ArrayList<>(d_members);
        for (int m=0; m<objs.length; ++m) {
            newList.add(insertPositions[m], objs[m]);
        }
        d_members.clear();
        d_members.addAll(newList);
        addChildren(objs);

    }

    /**
     * Compares by identity in member order and returns -1 when obj is not a direct member.
     */
    public int indexOf(IPyroObject obj) {
        int ix = 0;
        for (Object child : d_members) {
            if (child == obj) {
                return ix;
            }
            ++ix;
        }
        return -1;
    }

    /**
     * If obj is a Composite, the setter will be called on all children that are or contain
     * matching instances.
     */
    public static interface IObjectProp<ObjT, PropT> {
        /**
         * Objects of this type are read or written directly; a Composite that is not of this type
         * is recursed into instead.
         */
        Class<ObjT> getType();
        void set(ObjT obj, PropT value);
        /**
         * Returns Object rather than PropT, so implementations can hand back the aggregation
         * sentinels.
         */
        Object get(ObjT obj);
        boolean equal(PropT obj1, PropT obj2);
    }

    /**
     * Base class that stores the target type and compares values with theUtil.equal.
     */
    public static abstract class AObjectProp<ObjT, PropT> implements IObjectProp<ObjT, PropT> {

        private final Class<ObjT> d_type;

        public AObjectProp(Class<ObjT> type) {
            d_type = type;
        }

        @Override
        public Class<ObjT> getType() {
            return d_type;
        }

        @Override
        public boolean equal(PropT obj1, PropT obj2) {
            return theUtil.equal(obj1, obj2);
        }
    }

    /**
     * Aggregates over the direct members; nested composites contribute their own aggregated value.
     */
    public <ObjT, PropT> Object getProperty(IObjectProp<ObjT, PropT> prop) {
        return getProperty(prop, d_members);
    }

    public static <ObjT extends IPyroObject, PropT> Property<PropT> getProp(IObjectProp<ObjT, PropT> prop,
            Collection<? extends IPyroObject> objs) {
        return getProp(prop, objs, Predicates.alwaysTrue());
    }

    /**
     * Narrows objs with theUtil.filter using the property's type and the filter, aggregates the
     * result, and maps the two sentinels onto the matching Property states.
     */
    public static <ObjT extends IPyroObject, PropT> Property<PropT> getProp(IObjectProp<ObjT, PropT> prop,
            Collection<? extends IPyroObject> objs,
            Predicate<ObjT> filter)
    {
        Object val = getProperty(prop, theUtil.filter(objs, prop.getType(), filter));
        if (val == NOT_SUPPORTED) {
            return Property.notSupported();
        }
        if (val == NON_UNIFORM) {
            return Property.nonUniform();
        }
        return Property.of(val);
    }

    @SuppressWarnings("unchecked")
    public static <ObjT, PropT> Object getProperty(IObjectProp<ObjT, PropT> prop, Collection<? extends IPyroObject> objs) {
        if (objs.isEmpty()) { return NOT_SUPPORTED; }
        return Composite.getProperty(theUtil.filter(objs, o -> (prop.getType().isInstance(o) || (o instanceof Composite)))
                .iterator(),
                pobj -> {
                    if (prop.getType().isInstance(pobj)) {
                        ObjT sobj = (ObjT)pobj;
                        return prop.get(sobj);
                    } else {
                        return ((Composite<?>)pobj).getProperty(prop);
                    }
                },
                prop::equal);
    }

    /**
     * MappedIterator applies the getter lazily, so when the fold stops early the remaining objects
     * are never read.
     */
    public static <ObjT, PropT> Object getProperty(
            Iterator<? extends ObjT> objs,
            Function<ObjT,Object> getter,
            BiPredicate<PropT, PropT> equals)
    {
        @SuppressWarnings("unchecked")
        Iterator<PropT> vals = (Iterator<PropT>)(Iterator<?>)new MappedIterator<>(objs, getter);
        return getProperty(vals, equals);
    }

    @SuppressWarnings("unchecked")
    public static <PropT> Object getProperty(Iterator<? extends PropT> vals, BiPredicate<PropT, PropT> equals) {
        if (!vals.hasNext()) {
            return NOT_SUPPORTED;
        }
        Object val = NOT_SUPPORTED;
        while (vals.hasNext()) {
            Object val2 = vals.next();
            if (val2 == NON_UNIFORM) {
                return NON_UNIFORM;
            }
            if (val2 != NOT_SUPPORTED) {
                if (val == NOT_SUPPORTED) {
                    val = val2;
                } else if (!(equals.test((PropT)val, (PropT)val2))) {
                    return NON_UNIFORM;
                }
            }
        }
        return val;
    }

    @SuppressWarnings("unchecked")
    public <ObjT, PropT> void setProperty(IObjectProp<ObjT, PropT> prop, PropT value) {
        pauseUpdates();
        setProperty(prop, value, d_members);
        resumeUpdates();
    }

    /**
     * Only a uniform value is written; any other state leaves all objects unchanged.
     */
    public static <ObjT, PropT> void setProp(IObjectProp<ObjT, PropT> prop,
            Property<PropT> value,
            Collection<? extends IPyroObject> objs)
    {
        assert value != null;
        if (value.isUniform()) {
            setProperty(prop, value.get(), objs);
        }
    }

    @SuppressWarnings("unchecked")
    public static <ObjT, PropT> void setProperty(IObjectProp<ObjT, PropT> prop,
            PropT value,
            Collection<? extends IPyroObject> objs)
    {
        for (IPyroObject member : objs) {
            if (prop.getType().isInstance(member)) {
                prop.set((ObjT)member, value);
            } else if (member instanceof Composite) {
                Composite<?> c = (Composite<?>)member;
                c.setProperty(prop, value);
            }
        }
    }

    public boolean contains(IPyroObject obj) {
        return d_members.contains(obj);
    }

    /**
     * Checks the direct members first, then recurses through each nested composite.
     */
    public boolean containsDeep(IPyroObject obj) {
        if (d_members.contains(obj)) {
            return true;
        }
        for (Composite<?> comp : getNodes()) {
            if (comp.containsDeep(obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live member set, so changes made through it skip addChild, removeChild and their
     * events.
     */
    @Override
    public Collection<IPyroObject> getMembers() {
        return d_members;
    }

    public Collection<Composite> getNodes() {
        return getMembers(Composite.class);
    }

    public Collection<DataT> flatten() {
        return flatten(d_type);
    }

    public Collection<DataT> flatten(Predicate<? super DataT> filter) {
        return Hierarchy.flatten(d_members, d_type, filter);
    }

    public Collection<Composite> flattenNodes() {
        return flatten(Composite.class);
    }

    public Collection<? extends IPyroObject> getDeepMembers() {
        return flatten(IPyroObject.class);
    }

    /**
     * Members are copied before clearing so removeChildren can still detach each of them
     * afterwards.
     */
    public void clear() {
        pauseUpdates();
        Collection<IPyroObject> members = new ArrayList<>(d_members);
        d_members.clear();
        removeChildren(members);
        resumeUpdates();
    }

    public boolean isEmpty() {
        return d_members.isEmpty();
    }

    public void prune() {
        prune(Predicates.alwaysTrue());
    }

    /**
     * Works depth first: each nested composite that matches the filter is pruned before its own
     * emptiness is checked, so chains of empty groups collapse bottom-up. Composites rejected by
     * the filter are neither pruned nor removed. The removal list is allocated only when something
     * needs removing.
     */
    public void prune(Predicate<Composite> filter) {
        pauseUpdates();
        Collection<Composite> toRemove = Collections.emptyList();
        for (Composite member : getMembers(Composite.class, filter)) {
            member.prune(filter);
            if (member.isEmpty()) {
                if (toRemove.isEmpty()) {
                    toRemove = new ArrayList<>();
                }
                toRemove.add(member);
            }
        }
        removeAll(toRemove);
        resumeUpdates();
    }

    public Collection<? extends IPyroObject> getChildren() {
        return d_members;
    }

    /**
     * A rejected object is still added, with only a message printed to stderr. addChild runs even
     * when the object was already a member and the result is false.
     */
    public boolean add(IPyroObject obj) {
        if (!accept(obj)) {
            System.err.println("Adding non-accepted object to group: "
                    + "[group=" + getName() + "], "
                    + "[object=" + Util.getName(obj) + "]");
        }
        boolean result = d_members.add(obj);
        addChild(obj);
        return result;
    }

    /**
     * Returns true only if every add returned true; an empty collection returns true.
     */
    public boolean addAll(Collection<? extends IPyroObject> objs) {
        boolean result = true;
        pauseUpdates();
        for (IPyroObject obj : objs) {
            result &= add(obj);
        }
        resumeUpdates();
        return result;
    }

    /**
     * Only an object that was actually a member is detached and reported.
     */
    public boolean remove(IPyroObject obj) {
        boolean result = d_members.remove(obj);
        if (result) {
            removeChild(obj);
        }
        return result;
    }

    /**
     * Returns true if at least one object was removed.
     */
    public boolean removeAll(Collection<? extends IPyroObject> objs) {
        boolean removed = false;
        pauseUpdates();
        for (IPyroObject obj : objs) {
            removed |= remove(obj);
        }
        resumeUpdates();
        return removed;
    }

    /**
     * Gives the child this composite's domain and this composite as its parent, firing one event
     * per child.
     */
    protected <T extends IPyroObject> void addChild(T child) {
        child.setDomain((PyroMod)getDomain(), this);
        changedEvt(PyroMod.EVT_CHILDREN_ADDED);
    }

    protected <T extends IPyroObject> void addChildren(@SuppressWarnings("unchecked") T... children) {
        addChildren(Arrays.asList(children));
    }

    /**
     * Attaches every child first and then fires a single EVT_CHILDREN_ADDED for the whole batch.
     */
    protected <T extends IPyroObject> void addChildren(Collection<T> children) {
        pauseUpdates();
        for (T child : children) {
            child.setDomain((PyroMod)getDomain(), this);
        }
        changedEvt(PyroMod.EVT_CHILDREN_ADDED);
        resumeUpdates();
    }

    /**
     * Clears the child's domain and parent.
     */
    protected <T extends IPyroObject> void removeChild(T child) {
        child.setDomain(null, null);
        changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
    }

    protected <T extends IPyroObject> void removeChildren(@SuppressWarnings("unchecked") T... children) {
        removeChildren(Arrays.asList(children));
    }

    protected <T extends IPyroObject> void removeChildren(Collection<T> children) {
        pauseUpdates();
        for (T child : children) {
            child.setDomain(null, null);
        }
        changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
        resumeUpdates();
    }
}
