/*
 * Implementations turn a model and the check that owns them into that check's warnings, and must
 * support serialization and cloning.
 */
package eltabex.domain.auditing;

import java.io.Serializable;
import java.util.Collection;

import eltabex.PyroMod;

import thunderheadeng.util.ICloneRequired;

public interface ICheckDesc extends Serializable, ICloneRequired {
    Collection<ModelWarning> getModelWarnings(PyroMod pyroMod, ModelCheck check);
    boolean equals(Object obj);
    public ICheckDesc clone();
}
