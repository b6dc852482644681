/*
 * Builds a reverse dependency map by walking an object graph from a root PyroMod. Each reached
 * object maps either to the set of parents that reference it, or to null when nothing interesting
 * lies beneath it. IDirectDependent objects report their own links with a link strength. Other
 * objects are scanned reflectively through collections, maps, arrays and instance fields, skipping
 * primitives, strings and geometry types. An object is interesting when it is in the interesting
 * set, when that set is empty and the object is any IPyroObject, or when anything beneath it is
 * interesting. Query methods then walk the map upward from a child to find dependents or ancestors
 * of a wanted type.
 */
package eltabex.domain.dependencies;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class DepSnapshot {

	/**
	 * The map is keyed by identity in insertion order. An empty set means the object is still
	 * being visited or has no recorded parents, and null means it was visited and found
	 * unimportant.
	 */
	private final Map<Object, Set<IParentEntry>> d_map;
	/**
	 * When this set is empty, every IPyroObject counts as interesting.
	 */
	private final Set<?> d_interestingDepOns;
	/**
	 * Holds each class's filtered declared fields, filled lazily by s_fieldFunc and reused across
	 * the traversal.
	 */
	private Map<Class, List<Field>> d_fieldCache = new HashMap<>();

	public DepSnapshot() { this(Collections.EMPTY_LIST); }

	public DepSnapshot(Collection<?> interestingDepOns) {
		d_map = new LinkedIdentityHashMap<>();
		// A Set argument is used as given, so its own equality rules apply. Any other non-empty
		// collection is copied into an identity set.
		if (interestingDepOns instanceof Set)
			d_interestingDepOns = (Set)interestingDepOns;
		else if (interestingDepOns.isEmpty())
			d_interestingDepOns = Collections.EMPTY_SET;
		else
			d_interestingDepOns = new IdentityHashSet<>(interestingDepOns);
	}

	public void start(PyroMod root, Serialized ser) {
		theTimer timer = new theTimer();
		// The root is the parent here, so ser is visited and records the root as a weak parent if
		// it turns out to be important.
		add(root, ser, DLink.WEAK);
		System.out.println("DepSnapshot: " + timer.curr());
	}

	private static interface IParentEntry {
		public Object getSource();
		public DLink getLink();
	}
	private static class IndirectEntry implements IParentEntry {
		public final Object obj;
		public IndirectEntry(Object obj) { this.obj = obj; }
		@Override public int hashCode() { return System.identityHashCode(obj); }
		/**
		 * Equality is by identity of the wrapped object. It also returns true against the raw
		 * object itself, not only against another entry.
		 */
		@Override public boolean equals(Object o) {
			return o == this || (o == obj) || (o instanceof IndirectEntry && ((IndirectEntry)o).obj == obj);
		}
		@Override public Object getSource() { return obj; }
		@Override public DLink getLink() { return null; }
	}
	private static class DirectEntry implements IParentEntry {
		public final DLink link;
		public final IDirectDependent source;

		public DirectEntry(DLink link, IDirectDependent source) {
			this.source = source;
			this.link = link;
		}
		@Override public int hashCode() { return -1826424077 + System.identityHashCode(source); }
		/**
		 * Equality ignores the link, so a parent set holds at most one direct entry per source.
		 */
		@Override public boolean equals(Object obj) {
			return (obj == this) ||
					(obj instanceof DirectEntry && source == ((DirectEntry)obj).source);
		}
		@Override public Object getSource() { return source; }
		@Override public DLink getLink() { return link; }
	}
	private boolean add(Object parent, Object child, DLink link) {
		if (child == null)
			return false;

		assert parent != null;
		// takeSnapshot both visits the child and reports whether it matters, and the parent is
		// recorded only when it does.
		boolean childImportant = takeSnapshot(child);
		if (childImportant) {
			Set<IParentEntry> revDeps = d_map.get(child);
			assert revDeps != null;
			if (parent instanceof IDirectDependent) {
				DirectEntry entry = new DirectEntry(link, (IDirectDependent)parent);
				if (link != DLink.WEAK) {
					// Re-add to ensure strong entry always overwrites weak entry
					revDeps.remove(entry);
				}
				// A WEAK entry is added only when this source has no entry yet, because adding to
				// a set keeps an existing equal element.
				revDeps.add(entry);
			} else
				revDeps.add(new IndirectEntry(parent));
		}
		return childImportant;
	}

	/**
	 * Keeps instance fields whose declared type is not skippable and that lack the SkipDep
	 * annotation.
	 */
	private static final Predicate<Field> s_fieldFilter = field -> {
		return !Modifier.isStatic(field.getModifiers()) && !isSkippable(field.getType()) &&
				!field.isAnnotationPresent(SkipDep.class); };
	private static final Function<Class, List<Field>> s_fieldFunc = clazz ->
	new ArrayList<>(theUtil.filter(Arrays.asList(clazz.getDeclaredFields()), s_fieldFilter));

	public boolean takeSnapshot(Object obj) {
		// Since PyroMods are currently the roots of a traversal, we have to ignore them
		// to ensure we don't traverse through the entire tree
		if (obj instanceof PyroMod)
			return false;

		// A non-null set also covers an object still in progress, so a cycle counts as important.
		// For example, in the loop A to B to A, B sees A return true, so B is kept and records A
		// as its parent.
		if (d_map.containsKey(obj)) {
			Set<IParentEntry> parents = d_map.get(obj);
			return parents != null;
		}

		// First put the object in the map with an empty parent set to indicate that it is being checked.
		// It is set to null later if it turns out not to be important.
		// This prevents infinite recursion for circular references
		d_map.put(obj, new LinkedHashSet<>());

		boolean recordDependency = (d_interestingDepOns.isEmpty() && obj instanceof IPyroObject) ||
				d_interestingDepOns.contains(obj);

		// If obj is an IDirectDependent, we have to rely on it to store our dependency data.
		// If it's not, then a reference to it is added as a dependency and default dependency detection
		// is used to determine its members.
		if (obj instanceof IDirectDependent) {
			// The DepList collects the links that the object reports, and each one is added with
			// its own link type.
			DepList deps = new DepList((IDirectDependent)obj);
			((IDirectDependent)obj).takeDepSnapshot(deps);
			for (Pair<DLink, IPyroObject> dep : deps.getLinks())
				recordDependency |= add(obj, dep.v2, dep.v1);
		}

		// Composite members are visited without recording the composite as their parent.
		if (obj instanceof Composite)
			for (Object child : ((Composite)obj).getMembers())
				recordDependency |= takeSnapshot(child);
		else if (!(obj instanceof IDirectDependent) && obj instanceof Collection) {
			for (Object element : (Collection)obj)
				recordDependency |= checkTypeAndAdd(obj, element);
		} else if (!(obj instanceof IDirectDependent) && obj instanceof Map) {
			Set<Map.Entry> entries = ((Map)obj).entrySet();
			for (Map.Entry entry : entries) {
				recordDependency |= checkTypeAndAdd(obj, entry.getKey());
				recordDependency |= checkTypeAndAdd(obj, entry.getValue());
			}
		} else if (obj.getClass().isArray()) {
			Class<?> compType = obj.getClass().getComponentType();
			if (!isSkippable(compType)) {
				int len = Array.getLength(obj);
				for (int index = 0; index < len; index++)
					recordDependency |= checkTypeAndAdd(obj, Array.get(obj, index));
			}
		} else
			try {
				Class clazz = obj.getClass();
				// The walk stops at the first class whose name starts with "java", so fields of
				// JDK superclasses are not scanned.
				while (clazz != null && !clazz.getName().startsWith("java")) {
					for (Field field : d_fieldCache.computeIfAbsent(clazz, s_fieldFunc)) {
						// Field access is enabled only for the read and then restored to its
						// previous state.
						boolean accessible = field.isAccessible();
						if (!accessible)
							field.setAccessible(true);
						Object member = field.get(obj);
						if (!accessible)
							field.setAccessible(false);
						if (member != null)
							recordDependency |= checkTypeAndAdd(obj, member);
					}
					clazz = clazz.getSuperclass();
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				assert false;
			}

		// Marking the object null makes later visits return false at once and makes queries skip
		// it.
		if (!recordDependency)
			d_map.put(obj, null);
		return recordDependency;
	}

	private boolean checkTypeAndAdd(Object parent, Object child) {
		if (!isSkippable(child))
			return add(parent, child, DLink.WEAK);
		return false;
	}

	private static boolean isSkippable(Object o) {
		return o == null || isSkippable(o.getClass());
	}
	/**
	 * Listed classes match only exactly, while the geometry types match any subtype.
	 */
	private static boolean isSkippable(Class clazz) {
		return s_skipClazzes.contains(clazz) || IGeom.class.isAssignableFrom(clazz) ||
				IGeomNode.class.isAssignableFrom(clazz) || IElemSource.class.isAssignableFrom(clazz);
	}

	private static final Set<? extends Class> s_skipClazzes = Sets.fromArrayHS(
			String.class, Boolean.class, boolean.class, Character.class, char.class,
			Byte.class, byte.class, Short.class, short.class,
			Integer.class, int.class, Long.class, long.class,
			Float.class, float.class, Double.class, double.class,
			EltaBex.class
			);

	public <T> Set<T> findAllDependents(Class<T> dependentType, Object child) {
		Set<T> deps = new LinkedIdentityHashSet<>();
		findAllDependents(dependentType, Predicates.alwaysTrue(), child, (dep, link) -> deps.add(dep));
		return deps;
	}
	public Set<Object> findAllDependents(Predicate<Object> filter, Object child) {
		Set<Object> deps = new LinkedIdentityHashSet<>();
		findAllDependents(filter, child, deps);
		return deps;
	}
	public void findAllDependents(Predicate<Object> filter, Object obj, Set deps) {
		this.findAllDependents(Object.class, filter, obj, (dep, link) -> deps.add(dep));
	}
	/**
	 * Walks upward from obj depth-first. A parent that matches the type and filter is reported
	 * with its link, which is null for indirect entries, and is not explored further. A
	 * non-matching parent is queued once. A matching parent reached through several children is
	 * reported each time, and set-based consumers collapse those repeats.
	 */
	public <T> void findAllDependents(Class<? extends T> type, Predicate<? super T> filter, Object obj,
			BiConsumer<? super T, ? super DLink> deps) {
		Set<Object> closed = new LinkedIdentityHashSet<>();
		Deque<Object> open = new ArrayDeque<>();
		open.addLast(obj);
		closed.add(obj);
		while(!open.isEmpty()) {
			Object child = open.removeLast();
			Set<IParentEntry> parents = d_map.get(child);
			if (parents == null)
				continue;
			for (IParentEntry parentEntry : parents) {
				Object source = parentEntry.getSource();
				if (type.isInstance(source) && filter.test(type.cast(source)))
					deps.accept(type.cast(source), parentEntry.getLink());
				else if (closed.add(source))
					open.addLast(source);
			}
		}
	}

	/**
	 * Returns the IPyroObjects that have at least one recorded parent.
	 */
	public Set<IPyroObject> getAllDependedOn() {
		Predicate<IPyroObject> filter = new Predicate<IPyroObject>() {
			@Override
			public boolean test(IPyroObject o) {
				Set<?> parents = d_map.get(o);
				return parents != null && !parents.isEmpty();
			}
		};
		return theUtil.filter(d_map.keySet(), IPyroObject.class, filter);
	}

	public Set<Dependency> getDependents(IPyroObject o) {
		Set<IParentEntry> deps = d_map.get(o);
		if (deps == null || deps.isEmpty())
			return Collections.EMPTY_SET;

		Function<DirectEntry, Dependency> transformer = new Function<DirectEntry, Dependency>() {
			@Override
			public Dependency apply(DirectEntry obj) {
				return new Dependency(obj.link, obj.source);
			}
		};
		Function<Dependency, DirectEntry> invTransformer = new Function<Dependency, DirectEntry>() {
			@Override
			public DirectEntry apply(Dependency obj) {
				return new DirectEntry(obj.link, obj.source);
			}
		};
		// Only direct entries are returned, so parents found through reflection or collections are
		// left out.
		Set<DirectEntry> directParents = theUtil.filter(deps, DirectEntry.class);
		return theUtil.map(directParents, transformer, invTransformer, Dependency.class);
	}

	/**
	 * Works like findAllDependents without a filter or links. Matching ancestors are collected and
	 * not walked past.
	 */
	public <T> Set<T> getAncestors(Class<T> clazz, Object dependedOn) {
		Set<T> ancestors = new LinkedIdentityHashSet<>();
		Deque<Object> depOnQueue = new ArrayDeque<>();
		Set<Object> visited = new LinkedIdentityHashSet<>();
		visited.add(dependedOn);
		depOnQueue.push(dependedOn);
		while (!depOnQueue.isEmpty()) {
			Object currDepOn = depOnQueue.pop();
			Set<IParentEntry> parents = d_map.get(currDepOn);
			if (parents != null) {
				for (IParentEntry parentEntry : parents) {
					Object source = parentEntry.getSource();
					if (clazz.isInstance(source))
						ancestors.add(clazz.cast(source));
					else if (visited.add(source))
						depOnQueue.push(source);
				}
			}
		}
		return ancestors;
	}

	public void removeMappings(Collection<?> objs) {
		// Only the keys are removed. Entries that name the removed objects as parents stay in
		// other objects' sets.
		d_map.keySet().removeAll(objs);
	}
}
