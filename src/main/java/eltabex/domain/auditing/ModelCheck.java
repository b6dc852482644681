/*
 * A named, taggable check on the model that pairs a description with a result condition and a
 * check description that finds the warnings. getModelWarnings passes the model and this check to
 * the check description, which can call back into checkCondition to test rendered records against
 * the result condition. Tags take part in dependency snapshots and replacements through the
 * ITaggable helpers. getRestoreObject builds a blank check and passes it with this one to
 * IImprintable.imprintOn; imprint copies values through restoreFrom, which fires a change event.
 * Equality compares values, including the enabled flag, not object identity.
 */
package eltabex.domain.auditing;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.util.Util;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public class ModelCheck extends NamedPyroObject
                        implements ITaggable, IImprintable<ModelCheck> {
    private static final long serialVersionUID = -753615434228082754L;

    /**
     * Comparison operators. toString returns the localized symbol rather than the constant name,
     * so a list of these shows "≠" instead of NEQ.
     */
    public enum Condition {
	EQ(Intl.intl("=")),
	NEQ(Intl.intl("≠")),
	LT(Intl.intl("<")),
	GT(Intl.intl(">")),
	LTE(Intl.intl("<=")),
	GTE(Intl.intl(">="));

	public final String presentationStr;
	Condition(String presentationStr) {
	    this.presentationStr = presentationStr;
	}

	@Override
	public String toString() {
	    return presentationStr;
	}
    }

    /**
     * How a filter joins the filters before it: RecordCheckDesc.filter intersects on AND and takes
     * a union on OR.
     */
    public enum Op {
	AND,
	OR
    }

    private String          d_description;
    private Set<Tag>        d_tags;
    private IResultCondition d_resultCondition;
    private ICheckDesc      d_checkDesc;

    public ModelCheck(String name, String description, IResultCondition resultCondition, ICheckDesc checkDesc) {
	super(name);
	d_description = description;
	d_resultCondition = resultCondition;
	d_checkDesc = checkDesc;
	// An immutable empty set, so tags must be changed by replacing the whole set through setTags,
	// not by adding to what getTags returns.
	d_tags = Collections.emptySet();
    }
    
    /**
     * Passes this check along so the check description can read its name, description and result
     * condition.
     */
    public Collection<ModelWarning> getModelWarnings(PyroMod pyroMod) {
	return d_checkDesc.getModelWarnings(pyroMod, this);
    }
    
    public String getDescription() {
	return d_description;
    }

    public void setDescription(String desc) {
	d_description = desc;
	changedEvt();
    }

    public IResultCondition getResultCondition() {
	return d_resultCondition;
    }

    public void setResultCondition(IResultCondition condition) {
	d_resultCondition = condition;
    }
    
    public ICheckDesc getCheckDesc() {
	return d_checkDesc;
    }
   
    public void setCheckDesc(ICheckDesc checkDesc) {
	d_checkDesc = checkDesc;
    }

    public boolean checkCondition(Collection<FDSRenderRecord> records) {
	return getResultCondition().checkCondition(records);
    }
    
    private void readObject(ObjectInputStream in)
        throws IOException,
               ClassNotFoundException
    {
	// A stream with no tags field leaves d_tags null after the default read, so it falls back to
	// the empty set and getTags does not return null.
	in.defaultReadObject();
	if (d_tags == null)
	    d_tags = Collections.emptySet();
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
	ITaggable.addTagsToDepSnapshot(this, deps);
    }

    @Override
    public <T extends IPyroObject> void
    removeInvalidReplacements(T old, Set<T> objs) {
	ITaggable.removeInvalidTagReplacements(old, objs);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
	return ITaggable.taskReplaceTagDep(old, replacement, this);
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
    	// Changes inside a dependency need no update here, so no work is scheduled.
    	return EmptyTask.INSTANCE;
    }

    @Override
    public Set<Tag> getTags() {
	return d_tags;
    }

    @Override
    public void setTags(Set<Tag> tags) {
	d_tags = tags;
	changedEvt();
    }

    public ModelCheck clone() {
	ModelCheck clone = (ModelCheck)super.clone();
	// The check description gets its own clone; the tags set and result condition are left as
	// super.clone produced them.
	clone.d_checkDesc = d_checkDesc.clone();
	return clone;
    }
    
    @Override
    public ModelCheck getRestoreObject() {
	// The blank has this check's name, an empty description, a ResultsEmptyCondition and a
	// SurfaceCheckDesc; IImprintable.imprintOn receives it together with this check.
	return IImprintable.imprintOn(
		new ModelCheck(getName(), "",
			new ResultsEmptyCondition(), new SurfaceCheckDesc()),
		this);
    }

    @Override
    public void imprint(ModelCheck refObject) {
	restoreFrom(refObject);
    }

    /**
     * Copies references, so afterwards the tags set, result condition and check description are
     * shared with the given check.
     */
    public void restoreFrom(ModelCheck check) {
	d_description = check.getDescription();
	d_tags = check.getTags();
	d_resultCondition = check.getResultCondition();
	d_checkDesc = check.getCheckDesc();
	changedEvt();
    }
    
    @Override
    public boolean isEquiv(Object obj) {
	return equals(obj);
    }
    
    /**
     * Needs super.equals plus equal description, check description, result condition and enabled
     * flag. Tags are compared with Util.identitySetsEqual.
     */
    @Override
    public boolean equals(Object obj) {
	if (!(obj instanceof ModelCheck)) return false;

	ModelCheck modelCheck = (ModelCheck) obj;
	return super.equals(modelCheck)
		&& modelCheck.getDescription().equals(getDescription())
		&& modelCheck.getCheckDesc().equals(getCheckDesc())
		&& modelCheck.getResultCondition().equals(getResultCondition())
		&& modelCheck.isEnabled() == isEnabled()
		&& Util.identitySetsEqual(getTags(), modelCheck.getTags());
    }
}
