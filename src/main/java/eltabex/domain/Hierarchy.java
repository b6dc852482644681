/*
 * Static helpers for a tree of objects linked upward by getParent and downward by getMembers. The
 * upward helpers build root-first paths, find the nearest common ancestor, test ancestry, locate
 * the category root below a PyroMod and iterate ancestors of a given type. The downward helpers
 * return DeepCollection views that hand out DeepIterator walks. Those walks go depth-first,
 * pre-order, using a stack of member iterators and keeping the next match fetched ahead.
 * ParentIterator likewise fetches the next matching ancestor ahead of each call.
 */
package eltabex.domain;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

public class Hierarchy
{
  /**
   * Return an iterator which iterates the parents of a given type of a given object.
   */
  public static <T extends IPyroObject> Iterator<T> iterateParents(Class<T> parentType, IPyroObject child)
  {
    return new ParentIterator<T>(parentType, child);
  }
  public static Set<IPyroObject> getParents(Collection<? extends IPyroObject> objs)
  {
    Set<IPyroObject> parents = new LinkedIdentityHashSet();
    for (IPyroObject o : objs) parents.add(o.getParent());
    return parents;
  }
  public static boolean isDescendent(IPyroObject parent, IPyroObject child)
  {
    // The walk starts at child itself, so an object counts as its own descendant; a null child
    // returns false at once.
    while (child != null)
    {
      if (child == parent) return true;
      child = child.getParent();
    }
    return false;
  }
  public static IPyroObject getCommonParent(Collection<? extends IPyroObject> objs)
  {
    // Short circuit
    if (objs.isEmpty()) return null;

    Iterator<? extends IPyroObject> it = objs.iterator();

    IPyroObject[] path = getPath(it.next());
    // path runs from the root to the first object, and starting at length-2 makes the first
    // candidate that object's parent, so an object is never its own answer. For chain R>A>B with B
    // first, best is 1 (A); a later C under R but not A drops best to 0 and R is returned. A
    // single object yields its parent, and a root first object gives best -1 and thus null.
    int best = path.length-2; // Index of best parent potential.
    
    // Stop as soon as no candidate remains.
    while (it.hasNext() && best >= 0)
    {
      IPyroObject node = it.next();
      
      while (best >= 0 && !isDescendent(path[best], node)) best--;
    }
    
    return best >= 0 ?  path[best] : null;
  }
  public static IPyroObject[] getPath(IPyroObject child)
  {
    return getPath(child, null, false);
  }
  public static IPyroObject[] getPath(IPyroObject child, IPyroObject stopParent, boolean includeStopParent)
  {
    List<IPyroObject> path = new ArrayList<IPyroObject>();
    getPath(path, child, stopParent, includeStopParent);
    return path.toArray(new IPyroObject[path.size()]);
  }
  /**
   * Recursing to the parent before adding the child builds the path root-first, and recursion
   * depth equals tree depth. For R>A>B, getPath(B, A, false) gives [B] and includeStopParent true
   * gives [A, B]. A stopParent that is not an ancestor is never met, so the walk goes to the root.
   */
  private static void getPath(List<IPyroObject> path, IPyroObject child, IPyroObject stopParent, boolean includeStopParent)
  {
    if (child != stopParent) 
    {
      IPyroObject parent = child.getParent();
      if (parent != null) getPath(path, parent, stopParent, includeStopParent);
      
      path.add(child);
    }
    
    if (child == stopParent && includeStopParent) path.add(child);
  }
  public static <T extends IPyroObject> IPyroObject getCategoryRoot(T o)
  {
    // Climbs until the parent is a PyroMod and returns the object just below it, possibly o
    // itself. For PyroMod M>X>o the result is X. If no PyroMod is on the chain, including when o
    // has no parent, the result is null.
    IPyroObject obj = o, parent = obj.getParent();
    while (parent != null)
    {
      if (parent instanceof PyroMod) return obj;
      else obj = parent;
      parent = obj.getParent();
    }
    return null;
  }
  public static Collection<IPyroObject> flattenComposites(Collection<?> objs)
  {
    // Composite objects are left out of the results, but DeepIterator still descends into their
    // members, so only the composites themselves are skipped.
    return flatten(objs, IPyroObject.class, CompositeFilter.INSTANCE);
  }
  
  public static <T> Collection<T> flattenComposites(Collection<?> objs, Class<T> clazz)
  {
    return flatten(objs, clazz, CompositeFilter.INSTANCE);
  }
  public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type)
  {
    return new DeepCollection<T>(objs, type, Predicates.<T>alwaysTrue());
  }
  public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type, Predicate<? super T> filter)
  {
    return new DeepCollection<T>(objs, type, filter);
  }
  
  public static class CompositeFilter<T> implements Predicate<T>
  {
    /**
     * One raw shared instance serves every element type, since the test only checks for Composite.
     */
    public static final CompositeFilter INSTANCE = new CompositeFilter();
    
    @Override
    public boolean test(T o)
    {
      return !(o instanceof Composite);
    }    
  }
  
  public static class DeepCollection<T> extends AbstractCollection<T>
  {
    /**
     * size of collection, computed lazily in size(). -1 if no count has been done.
     */
    private int d_size = -1;
    
    private final Class<T> d_typeFilter;
    
    private final Predicate<? super T> d_filter;
    
    private final Collection<?> d_objs;
    
    public DeepCollection(Object root, Class<T> typeFilter, Predicate<? super T> filter)
    {
      // Wraps a single root as a one-element list of roots.
      this(Arrays.asList(root), typeFilter, filter);
    }

    public DeepCollection(Collection<?> objs, Class<T> typeFilter, Predicate<? super T> filter)
    {
      d_typeFilter = typeFilter;
      d_filter = filter;
      d_objs = objs;
    }

    @Override
    public Iterator<T> iterator()
    {
      return new DeepIterator<T>(d_objs, d_typeFilter, d_filter);
    }

    @Override
    public int size()
    {
      // -1 marks that no count has been made. The first call walks the whole tree once, and later
      // calls return the stored count without walking again.
      if (d_size == -1)
      {
        d_size = 0;
        for (Iterator<T> it = iterator(); it.hasNext();) 
        {
          d_size++;
          it.next(); // Have to step through it.
        }
      }
      return d_size;
    }

    @Override
    public boolean isEmpty()
    {
      // A fresh iterator fetches ahead on construction, so hasNext is true only if at least one
      // object passes both filters.
      return !iterator().hasNext();
    }

    @Override
    public boolean contains(Object o)
    {
      // Objects failing the type or predicate check can never be elements, so they are rejected
      // before any tree search.
      if (!d_typeFilter.isInstance(o) || !d_filter.test((T)o)) return false;
      
      if (d_objs instanceof Set)
      {
        // Short circuit first level
        if (d_objs.contains(o)) return true;
        
        for (Object obj : d_objs) if (containsDeep(obj, o)) return true;
      }
      else
      {
        // Top-level roots are compared by identity, and then each root's members are searched.
        for (Object obj : d_objs) if ((obj == o) || containsDeep(obj, o)) return true;
      }
      
      return false;
    }
    private static boolean containsDeep(Object parent, Object child)
    {
      if (!(child instanceof IPyroObject)) return false;
      
      // A Composite answers through its own containsDeep; other objects recurse through getMembers
      // by identity. A child that is not an IPyroObject is never found below the top level.
      if (parent instanceof Composite) return ((Composite)parent).containsDeep((IPyroObject)child);
      else if (parent instanceof IPyroObject) {
        for (IPyroObject pchild : ((IPyroObject)parent).getMembers()) if ((pchild == child) || containsDeep(pchild, child)) return true;
      }
      
      return false;
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
      // AbstractCollection's version calls contains for each element, so each one may search the
      // whole tree.
      return super.containsAll(c);
    }
  }
  
  private static class DeepIterator<T> implements Iterator<T>
  {
    private final Class<T> d_typeFilter;
    
    private final Predicate<? super T> d_filter;
    
    /**
     * Stack of iterators. 
     * Head of stack should be first iterator of children at current depth 
     * of traversal. 
     * Iterator must be pushed on stack before returning candidate iterator.  
     */
    private final Deque<Iterator<?>> d_iteratorStack;
    
    /**
     * Next object to return on an iteration. 
     */
    private T d_nextObj;
    
    public DeepIterator(Collection<?> objs, Class<T> typeFilter, Predicate<? super T> filter)
    {
      d_typeFilter = typeFilter;
      d_filter     = filter;
      
      d_iteratorStack = new ArrayDeque<Iterator<?>>();
      // The stack starts with the roots' iterator; prefetchNext then positions on the first match.
      d_iteratorStack.push(objs.iterator());
      
      prefetchNext();
    }
    
    private void prefetchNext()
    {
      while (!d_iteratorStack.isEmpty())
      {
        Iterator<?> curIt  = d_iteratorStack.peek();
        
        // Check current iterator and continue recursion.
        while (curIt.hasNext())
        {
          boolean found = false; 
          Object  next  = curIt.next();
          
          // An element failing the filters is not returned, but its members are still walked
          // below.
          if (d_typeFilter.isInstance(next) && d_filter.test((T)next))
          {
            d_nextObj = (T)next;
            found     = true;
          }
          
          Collection<? extends IPyroObject> children = (next instanceof IPyroObject) 
            ? ((IPyroObject)next).getMembers() 
            : (Collection<? extends IPyroObject>)Collections.EMPTY_LIST;
  
          // Pushing the member iterator before returning makes the next call resume at the first
          // child, giving pre-order. For root A with members [B, C], the order is A, B, C.
          if (!children.isEmpty())
          {
            curIt = children.iterator();
            // Push before return
            d_iteratorStack.push(curIt);
          }
          
          if (found) return;
        }
        
        // Done with curIt, pop.
        d_iteratorStack.pop();
      }      
    }
        
    @Override
    public boolean hasNext()
    {
      // The stack is non-empty only when prefetchNext stopped on a match, because it empties the
      // stack fully when nothing remains.
      return !d_iteratorStack.isEmpty();
    }

    @Override
    public T next()
    {
      T next = d_nextObj;
      // The stored match is returned and the walk advances one match ahead.
      prefetchNext();
      return next;
    }

    @Override
    public void remove()
    {
      // Not supported. Could get weird if removing from a middle iterator.
      throw new UnsupportedOperationException();
    }
  }
  

  /** Iterator which iterates through parents of a specific type.
   */
  public static class ParentIterator<T extends IPyroObject> implements Iterator<T>
  {
    private Class<T> d_parentType;
    private T d_nextParent = null;
    
    public ParentIterator(Class<T> parentType, IPyroObject o)
    {
      d_parentType = parentType;
      
      prefetchNext(o);
    }
    
    private void prefetchNext(IPyroObject o)
    {
      // The search begins at o's parent, so o itself is never yielded, and any ancestor not of
      // d_parentType is skipped.
      IPyroObject next = o.getParent();
      
      while (next != null && !d_parentType.isInstance(next)) 
        next = next.getParent();
      
      if (next == null)
        d_nextParent = null;
      else 
        d_nextParent = (T)next;
    }
    
    @Override
    public boolean hasNext()
    {
      return d_nextParent != null;
    }

    @Override
    public T next()
    {
      T next = d_nextParent;
      // The next search continues above the parent just returned.
      prefetchNext(next);
      return next;
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }
}
