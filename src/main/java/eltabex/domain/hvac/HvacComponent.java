package eltabex.domain.hvac;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.evac.MultiKeyReplTask;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.util.Util;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Common base class for all objects in the HVAC tree.
 * 
 */
public abstract class HvacComponent extends NamedPyroObject
implements IDirectDependent, ICustomFDSPropsContainer, ITaggable {
    static final long serialVersionUID=1L;
    /*
     *  M E M B E R S
     */
    
    /**
     * Generic properties for this component.
     * Property names are made based on their keyword value in the FDS guide.
     */
    protected Map<String, Object> d_props;

    private String d_desc=null;
    
    private CustomFDSProps d_customFDSProps;
    
    private Set<Tag> d_tags;
    
    /*
     *  C O N S T R U C T O R S
     */
    
    protected HvacComponent(final String id) {

        super(id);
        d_props=new HashMap<String, Object>();
        // These defaults keep both fields non-null; readObject restores the same values when the
        // stream leaves them null.
        d_customFDSProps=CustomFDSProps.EMPTY;
        d_tags=Collections.emptySet();
    }
    
    /*
     *  M E T H O D S
     */

    /**
     * Sets the description of this component.
     * 
     * @param desc
     * the desc to set
     */
    public void setDesc(final String desc) {
        // An equal description fires no change event.
        if(theUtil.equal(desc,d_desc)) return;
        d_desc=desc;
        changedEvt();
    }
    
    /**
     * Returns the description of this component.
     * 
     * @return the description of this component
     */
    public String getDesc() {
        return d_desc;
    }

    /**
     * Returns true if the given property key is defined.
     * 
     * @param key
     * @return
     */
    public boolean isPropDefined(final String key) {
        // These "ID" checks only run when Java assertions are enabled.
        assert(!"ID".equals(key));
        return d_props.containsKey(key);
    }
    
    /**
     * Returns the property for the given key.
     * 
     * @param key
     */
    public Object getProp(final String key) {
        assert(!"ID".equals(key));
        return d_props.get(key);
    }
    
    /**
     * Sets the property for the given key.
     * Note: the key must not be "ID".
     * 
     * @param key
     * @param value 
     */
    public void setProp(final String key, final Object value) {
        assert(!"ID".equals(key));
        // Unlike setDesc, this always fires a change event, even when the value is unchanged.
        d_props.put(key, value);

        changedEvt();
    }

    @Override
    public void getCustomFDSTypes(final Collection<String> recTypes) {
        // Only the "HVAC" record type exists, so recType is ignored and one props object serves
        // every request.
        recTypes.add("HVAC");
    }

    @Override
    public CustomFDSProps getCustomFDSProps(final String recType) {
        return d_customFDSProps;
    }

    @Override
    public void setCustomFDSProps(
        final String recType, 
        final CustomFDSProps props) 
    {
        d_customFDSProps=props;
        changedEvt();
    }
    
    @Override
    public Set<Tag> getTags() {
        return d_tags;
    }

    @Override
    public void setTags(final Set<Tag> tags) {
        // The given set is stored as is and a change event always fires.
        d_tags=tags;
        changedEvt();
    }
    
    @Override
    public void takeDepSnapshot(final DepList deps) {
        // If this object is tagged add those tags as dependencies
        ITaggable.addTagsToDepSnapshot(this,deps);
    }
    
    @Override
    public <T extends IPyroObject> 
    void removeInvalidReplacements(final T old, final Set<T> objs) {
        // If the old object is a tag remove those with the same name from
        // the set so that the old tags will be kept.
        ITaggable.removeInvalidTagReplacements(old,objs);
    }
    
    @Override
    public Task taskReplaceDep(final IPyroObject old, final IPyroObject repl) {
        // If the old object was a tag return the task replacing the tag names
        Task tagReplace=ITaggable.taskReplaceTagDep(old,repl,this);
        // Any task other than the empty one means old was a tag, so properties are not searched.
        if(tagReplace!=EmptyTask.INSTANCE) return tagReplace;
        
        // Otherwise search generic parameters for occurrences of the old object.
        Task propsReplacer=new MultiKeyReplTask(this,d_props,old,repl);
        return propsReplacer;
    }

    @Override
    public Task taskUpdateDep(final IPyroObject src, final Collection<Object> evt) {
        return EmptyTask.INSTANCE;
    }
    
    /**
     * Adds the object(s) stored under the given property key as weak dependencies.
     */
    protected void addDep(final DepList deps, final String key) {
        // A single object or a collection is added as weak dependencies; a missing key or any
        // other value adds nothing. A collection here must hold only IPyroObject elements.
        final Object obj=getProp(key);
        if(obj instanceof IPyroObject) {
            deps.add(DLink.WEAK, (IPyroObject)obj);
        } else if(obj instanceof Collection) {
            deps.add(DLink.WEAK, (Collection<IPyroObject>)obj);
        }
    }

    /**
     * Fills in defaults for fields missing from the serialized data.
     */
    private void readObject(final ObjectInputStream is) 
    throws IOException, ClassNotFoundException {
        // Fields absent from the serialized data are left null, so they are reset to the
        // constructor's defaults.
        is.defaultReadObject();
        if(d_customFDSProps==null) {
            d_customFDSProps=CustomFDSProps.EMPTY;
        }
        if(d_tags==null) {
            d_tags=Collections.emptySet();
        }
    }
    
    /**
     * Copy all state of other into this object.
     * 
     * @param other
     */
    protected void imprint(final HvacComponent other) {
        pauseUpdates();
        // A new map is built so that later setProp calls on either object do not affect the other;
        // the values themselves are shared.
        d_props=new HashMap<String, Object>(other.d_props);
        // Replacing the map bypasses setProp, so the change event has to be fired explicitly.
        changedEvt();
        setName(other.getName());
        setDesc(other.getDesc());
        setCustomFDSProps(other.getCustomFDSProps());
        setTags(other.getTags());
        setEnabled(other.isEnabled());
        setForceWrite(other.isForceWrite());
        resumeUpdates();
    }
    
    @Override
    public Object clone() {
        HvacComponent clone=(HvacComponent)super.clone();
        // super.clone is shallow, so the map is cloned to avoid sharing it. The cast holds while
        // d_props is only ever assigned a HashMap, as the constructor and imprint do.
        clone.d_props=(Map<String,Object>)((HashMap<String,Object>)d_props).clone();
        return clone;
    }

    @Override
    public boolean equals(Object other) {
        // Tags are compared as identity sets, and d_desc is not part of the comparison.
        return
            other instanceof HvacComponent && 
            (super.equals(other) &&
             d_props.equals(((HvacComponent)other).d_props) && 
             d_customFDSProps.equals(
                     ((HvacComponent)other).getCustomFDSProps()
            ) &&
            Util.identitySetsEqual(getTags(), ((HvacComponent)other).getTags())
        );
    }

}
