package eltabex.util;

import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.Application;
import thunderheadeng.image.Image;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public class Util {
	/**
	 * removes items that don't match the filter.
	 *
	 * @return true if any item was removed
	 */
	public static <T> boolean keepIf(Collection<T> objs, Predicate<? super T> filter)
	{
		// These are identity checks against the shared predicate instances; an equivalent lambda
		// is not short-cut and runs through the loop.
		if (filter == Predicates.<T>alwaysTrue()) {
			return false;
		} else if (filter == Predicates.<T>alwaysFalse()) {
			boolean empty = objs.isEmpty();
			objs.clear();
			// Clearing counts as a removal only if the collection held something.
			return !empty;
		}
		boolean removed = false;
		// The collection's iterator must support remove().
		for (Iterator<T> it = objs.iterator(); it.hasNext();) {
			if (!filter.test(it.next())) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}
	public static <T> boolean keepIfNullOr(Collection<T> objs, Class<?> type)
	{
		// type.isInstance(null) is false, so nulls survive only because the wrapper below keeps
		// them.
		return keepIfNullOr(objs, o -> type.isInstance(o));
	}
	public static <T> boolean keepIfNullOr(Collection<T> objs, Predicate<? super T> filter)
	{
		// Null elements are always kept, and the filter is never called with null.
		return keepIf(objs, o -> (null == o || filter.test(o)));
	}
	public static boolean keepOnlyNull(Collection<?> objs)
	{
		return keepIf(objs, o -> null == o);
	}
	
	
	//
	// Create BG image transform for the image data object.  If the size of the image data object is not
	//  known, then use the size of the dxf file that tells how big the image should be.
	//
	public static BGImageXform createDxfImageTransform(Image img, Rectangle2D bounds, Unit boundsUnit, UnitDouble z)
	{
		int     iwidth = img.getWidth();
		int     iheight = img.getHeight();
		// A zero image size falls back to the bounds size, truncated to int.
		if (0 == iwidth) {
			iwidth = (int) bounds.getWidth();
		}
		if (0 == iheight) {
			iheight = (int) bounds.getHeight();
		}

		// Places the bounds origin in image pixels: minX = -5, width = 10 and iwidth = 200 give x
		// = 5 / 10 * 200 = 100.
		Point2d originImg = new Point2d(- bounds.getMinX() / bounds.getWidth() * iwidth,
				                        - bounds.getMinY() / bounds.getHeight() * iheight);
		BGImageXform xform = new BGImageXform(originImg,
				new Point3d(0, 0, z.getValue(SI.METER)),
				new Point2d(0, 0),
				new Point2d(iwidth, 0),
				UnitDouble.convert(bounds.getWidth(), boundsUnit, SI.METER),
				0);
		return xform;
	}
	
	public static void assignFinalField(Object obj, String strField, Object val) throws SecurityException, 
	NoSuchFieldException, IllegalArgumentException, IllegalAccessException
	{
		// getField finds only public fields, including inherited ones.
		Field f = obj.getClass().getField(strField);
		f.setAccessible(true);
		f.set(obj,val);
		f.setAccessible(false);
	}
	
	public static <T extends IPyroObject> Collection<? extends T> getAllObjects(
			PyroMod domain, 
			Class<T> type, 
			Predicate<T> filter, 
			boolean includeImplicitObjs) 
	{	
		Composite root = getCategoryRoot(domain,type);
		if (null==root) {
			// No matching category root yields an empty list rather than null.
			return Collections.EMPTY_LIST;
		}
		Collection<T> objs = root.flatten(type, filter);
		return objs;
	}
	public static Composite getCategoryRoot(PyroMod domain, Class<? extends IPyroObject> type) 
	{
		for (IPyroObject obj : domain.getMembers()) {
			// The first member in getMembers() order whose category type is `type` or a supertype
			// of it wins.
			if (obj instanceof Composite<?> && ((Composite<?>) obj).getType().isAssignableFrom(type)) { 
				return (Composite)obj;
			}
		}
		return null;
	}
	/** Returns the name of the category of <code>obj</code> as used in the domain tree. **/
	public static String getCatName(IPyroObject obj) {
		return TVEntryPoints.ep(obj).getCategoryName(obj);
	}
 	/** Extended nice name of `obj` **/
 	public static String getName(IPyroObject obj) {
 		TVEntryPoint ep = TVEntryPoints.ep(obj);
 		return ep.getName(obj);
 	}

 	public static boolean canDelete(PyroMod md, Object o) {
 		if (o instanceof IPyroObject) {
 			IPyroObject parent = ((IPyroObject) o).getParent();
 			if (null != parent) {
 				// Whether a child can be deleted is decided by the parent's entry point; objects
 				// without a parent cannot be deleted.
 				return TVEntryPoints.ep(parent).canDelete(md,parent,o);
 			}
 		}
 		return false;
 	}
 	
 	public static String validateName(PyroMod md, INamed obj, String name) 
 			throws Exception
 	{	
 		// The trimmed name is both checked and returned.
 		name=name.trim();
 		if (name.isEmpty()) {
 			throw new Exception(Intl.intl("Empty names are not allowed."));
 		} else if (obj.getName().equals(name)) {
 			return name;
 		}
 		TVEntryPoint ep=TVEntryPoints.ep(obj);
 		
 		// Check for conflict with name space registered in the Domain
 		Object catRoot=ep.getCategoryRoot(md, obj);
 		if (catRoot instanceof Composite) {
 			// The registry check applies only when the category root is a Composite and its name
 			// space forbids duplicates.
 			if (isKeyedByName(md, catRoot, obj)) {
 				if (md.getNames(obj).isRegistered(name)) {
 					String msg= String.format(Intl.intl("The name, \"%s,\" is already in use."), name);
 					throw new Exception(msg);
 				}
 			}
 		}
 		
 		// Check for conflict with name space grouping
 		TVEntryPoint.IRenameGroup renameGroup = ep.getRenameGroup(md,obj);
 		if (isNameInUse(md,renameGroup,name,obj)) {
 			String msg= String.format(Intl.intl("The name, \"%s,\" is already in use."), name);
			throw new Exception(msg);
 		}
 		
 		return name;
 	}
	public static boolean isNameInUse(PyroMod pyMod, TVEntryPoint.IRenameGroup nameGroup, String targetName, INamed obj) {
		if (null != nameGroup) {
			// Matching is case-sensitive; the renamed object itself (by identity) and members that
			// are not INamed are skipped.
			return (nameGroup.getGroupedObjects(pyMod).stream()
				.anyMatch(groupedObj -> groupedObj!=obj 
					&& (groupedObj instanceof INamed) 
					&& ((INamed)groupedObj).getName().equals(targetName)));
		}
		return false;
	}

 	/**
	 * @return true if the name space of <code>o</code> does not allow duplicate names
	 */
	public static boolean isKeyedByName(PyroMod md, Object o) {
		return !md.getNames(o).getAllowsDuplicates();
	}
	
 	
    /**
     * @param cr	(hint, ignored and avoid passing null)
     * @param o		if applies, use isKeyedByName(PyroMod, Object) instead
     * @return true if the name space of <code>o</code> does not allow duplicate names
     */
    public static boolean isKeyedByName(PyroMod md, Object cr, Object o) {
    	return !md.getNames(o).getAllowsDuplicates();
    }

	/**
	 * get the set of names of the provided objects
	 *
	 * @return the set of (INamed) object names in objs
	 */
	public static Set<String> getNames(Collection<?> objs)
	{
		Set<String> names = new HashSet<>();
		// Equal names collapse into one entry.
		for(INamed nobj : theUtil.filter(objs, INamed.class)) {
			names.add(nobj.getName());
		}
		return names;
	}
	
	/**
	 * get the objects in the group, in alpha sort order.
	 *
	 * @return a list providing this content, sorted in name order
	 */
	public static <T extends IPyroObject> List<T> sort(Composite<? extends T> group)
	{
		return Util.sort(group.flatten());
	}
	/**
	 * sort the provided objects in the collection
	 *
	 * @return a list providing coll's content, sorted in name order
	 */
	public static <T extends IPyroObject> List<T> sort(Collection<? extends T> objs)
	{
		// Sorts a copy; the input collection is left unchanged.
		ArrayList<T> members = new ArrayList<>(objs);
		Collections.sort(members, new NamedSorter());
		return members;
	}
	/**
	 * sort objs using the provided comparator
	 *
	 * @return a list providing objs's content, sorted by `sorter`
	 */
	public static <T> List<T> sort(Collection<? extends T> objs, Comparator<T> sorter)
	{
		ArrayList<T> members = new ArrayList<>(objs);
		Collections.sort(members, sorter);
		return members;
	}
	
	/** Returns the index of `obj` in `objs`. **/
	public static <T> int indexOf(Collection<? extends T> objs, T obj) {
		int     ix = 0;
		for (T o : objs) {
			// Compares by identity, not equals(), and the index follows the collection's iteration
			// order.
			if (o == obj) {
				return ix;
			}
			ix++;
		}
		return -1;
	}
	public static boolean identityMapsEqual(Map<?, ?> map1, Map<?, ?> map2) {
		if (map1.size() != map2.size()) {
			return false;
		}
		for (Map.Entry<?, ?> entry1 : map1.entrySet()) {
			Object key2 = null, val2 = null;
			for (Map.Entry<?, ?> entry2 : map2.entrySet()) {
				// Keys are matched with equals() by linear scan, and values with theUtil.equal.
				if (entry1.getKey().equals(entry2.getKey())) {
					key2 = entry2.getKey();
					val2 = entry2.getValue();
					break;
				}
			}
			if (null == key2) {
				return false;
			}
			if (! theUtil.equal(entry1.getValue(), val2)) {
				return false;
			}
		}
		return true;
	}

	
	public static boolean identitySetsEqual(Set<?> map1, Set<?> map2) {
		if (map1.size() != map2.size()) {
			return false;
		}
		for (Object val1 : map1) {
			boolean  found = false;
			for (Object val2 : map2) {
				if (theUtil.equal(val1, val2)) {
					found = true;
					break;
				}
			}
			if (! found) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @return true if only objects of a single type of the set in types collection
	 */
	public static boolean isExclusive(Collection<?> coll, Class<?>... types) {
		if (1 == types.length) {
			return theUtil.filter(coll, types[0]).isExclusive();
		}
		return theUtil.filter(coll, new TypeFilter(types)).isExclusive();
	}
	
	public static boolean containsAny(Collection<?> coll, Object... objs) {
		// No objects to look for yields false.
		for (Object o : objs) {
			if (coll.contains(o)) {
				return true;
			}
		}
		return false;
	}

	// This compares two maps for value equality based on keys and not identity.
	public static <K, V> boolean isObjMapEqual(Map<? extends K, ? extends V> map1,
			                                   Map<? extends K, ? extends V> map2)
	{
		if (null == map1  &&  null == map2) {
			return true;
		} else if (null == map1  ||  null == map2) {
			return false;
		}
		if (map1.size() != map2.size()) {
			return false;
		}

		// Marks map2 keys already paired, so each map2 entry matches at most one map1 key; the bit
		// indexes rely on map2.keySet() iterating in the same order on every pass.
		BitSet           foundBits = new BitSet(map2.size());
		for (K k1 : map1.keySet()) {
			boolean      found = false;
			int          ix = 0;

			for (K k2 : map2.keySet()) {
				// ix is advanced before the tests, so the matched entry's index is ix - 1.
				if (foundBits.get(ix++)) {
					continue;
				}
				if (! k1.equals(k2)) {
					continue;
				}
				if (! theUtil.equal(map1.get(k1), map2.get(k2))) {
					return false;
				}
				found = true;
				foundBits.set(ix-1);
				break;
			}
			if (! found) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * @return the unit system of the running application, else null if the
	 *         application is not {@link EltaBex}
	 */
	@Nullable
	public static UnitSystem getUnitSystemSafe() {
		Application app = Application.getApp();
		if (!(app instanceof EltaBex)) {
			return null;
		} else {
			return ((EltaBex)app).getUnitSystem();
		}
	}
	
}
