package eltabex.domain;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import thunderheadeng.util.Task;

/**
 * Interface to indicate we can update target objects with the properties of another of same type.
 *
 * @param <T> Type of source object used to imprint on target.
 */
public interface IImprintable<T extends IImprintable<T>> 
{
  /**
   * Return an object to be used by the caller to hold the return value of a call 
   * to getClone() such that in the case we need to save undo information, 
   * the memory footprint is lower.
   * 
   * @return an object to be used by the caller to hold the return value of a call 
   * to getClone().
   */
  public T getRestoreObject();

  /**
   * Update this object with targetObj so they are identical.
   * 
   * @param targetObj Object whose data is copied into this object.
   */
  public void imprint(T targetObj);
  
  /**
   * Copies sourceObj's data into targetObj and returns targetObj, so the call can be used inline.
   */
  public static <T extends IImprintable<T>,T2 extends IImprintable<T>> T2 imprintOn(T2 targetObj, T sourceObj)
  {
    targetObj.imprint(sourceObj);
    return targetObj;
  }
  
  /**
   * Task generator to return a task which imprints 'this' with the data of the 
   * given object. 
   * 
   * @param refObject Object to use as the basis of the imprint.
   * @return Imprint task which we can use to imprint the data contained in this object.
   */
  public default Task taskImprint(T refObject)
  {
    // Only checked when assertions are enabled; imprint expects both objects to be of the same
    // concrete class.
    assert(getClass().equals(refObject.getClass()));
    
    return new ImprintTask(this, refObject);
  }
  
  public static class ImprintTask<T extends IImprintable<T>> implements Task
  {
    private final T d_target, d_holder, d_newData;
    
    public ImprintTask(T target, T newData)
    {
      d_target  = target;
      d_newData = newData;
      // Taken when the task is built, not when it runs. Undo therefore restores the state at
      // construction and also reverts any change made between construction and run.
      d_holder  = d_target.getRestoreObject();
    }
        
    @Override
    public boolean canUndo()
    {
      return true;
    }

    @Override
    public void run()
    {
      d_target.imprint(d_newData);
    }

    @Override
    public void undo()
    {
      // Restore the saved state onto the target
      d_target.imprint(d_holder);
    }

    @Override
    public int getEst()
    {
      return 0;
    }    
  }
  
  /**
   * Each key is the target and its value the data source. Tasks follow the map's entry order, and
   * an empty map gives an empty list.
   */
  public static <T extends IImprintable<T>> Collection<Task> generateTasks(Map<T,T> imprintOjbs)
  {
    return imprintOjbs.entrySet().stream().map(kvPair -> kvPair.getKey().taskImprint(kvPair.getValue())).collect(Collectors.toList());
  }
}
