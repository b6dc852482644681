package eltabex.domain;

import java.awt.Color;

import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tags.ITaggable;

import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.ICloneRequired;

/**
 * Interface for a grid object.
 */
public interface IGridObj extends
   INamed,
   IPyroGeomSrc,
   ICustomFDSPropsContainer,
   ITaggable,
   IDirectDependent,
   ICloneRequired,
   IImprintable<IGridObj>
{
  /**
   * Implementing classes see this constant, but Java serialization reads serialVersionUID only
   * from a class's own declaration.
   */
  public static final long serialVersionUID = -231736560118906394L;
  
  /**
   * Return the color for this grid object.
   */
  Color getColor();
  
  /**
   * Assign the color for this grid object.
   */
  void setColor(Color color);
  
  /**
   * Get the minimum point of this object. 
   */
  UnitPoint3D getMinPoint();
  
  /**
   * Get the maximum point of this grid object.
   */
  UnitPoint3D getMaxPoint();
  
  /**
   * Return the freeform FYI string for this grid object.
   */
  String getFYI();
  
  /**
   * Assign the freeform FYI string for this grid object.
   */
  void setFYI(String fyi);
}
