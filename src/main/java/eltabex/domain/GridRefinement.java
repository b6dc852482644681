/*
 * An axis-aligned box region with a refinement amount, kept as a grid object. Its corners are
 * stored in Geometry.LU and exposed as box geometry for display and editing. Tag and dependency
 * handling is delegated to ITaggable helpers. Each setter fires changedEvt only when the value
 * really changes, and clone and getRestoreObject copy the state through imprint.
 */
package eltabex.domain;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Task;

public class GridRefinement extends NamedPyroObject
implements IGridObj, IPyroGeomSrc, ICustomFDSPropsContainer,
ITaggable, IDirectDependent {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant pairs a localized label with a cell multiplier of 2 or 4; both descriptions
     * are empty.
     */
    public enum RefinementAmount
    {
        X2(Intl.intl("2x"), "", 2),
        X4(Intl.intl("4x"), "", 4);

        private String d_name;
        private String d_desc;
        private int d_cellMult;

        private RefinementAmount(String name, String desc, int multiplier) {
            d_name = name;
            d_desc = desc;
            d_cellMult = multiplier;
        }

        public String getName() {
            return d_name;
        }

        public String getDesc() {
            return d_desc;
        }

        public int getCellMultiplier() {
            return d_cellMult;
        }
    }

    /**
     * Corners are held in Geometry.LU, and both start at the origin until a constructor or setGeom
     * replaces them.
     */
    private UnitPoint3D d_minPoint = new UnitPoint3D(0,0,0, Geometry.LU);
    private UnitPoint3D d_maxPoint = new UnitPoint3D(0,0,0, Geometry.LU);
    private RefinementAmount d_refinementAmount = RefinementAmount.X2;
    private boolean d_visible = true;
    /**
     * A null color means DEF_COLOR is used for display.
     */
    private Color d_color = null;
    private String d_description = "";
    /**
     * Starts as the shared empty set; setTags replaces the reference instead of modifying it.
     */
    private Set<Tag> d_tags = Collections.emptySet();
    private CustomFDSProps d_customProps = CustomFDSProps.EMPTY;

    public static final Color DEF_COLOR = new Color(0.7f, 0.2f, 0.9f, 0.2f);

    public GridRefinement(String name, AABoxGeom geom) {
        super(name);
        setGeom(geom);
    }

    /**
     * Stores the given points and amount as they are, without firing a change event.
     */
    public GridRefinement(String name, UnitPoint3D minPt, UnitPoint3D maxPt, RefinementAmount refinementAmount) {
        super(name);
        d_minPoint = minPt;
        d_maxPoint = maxPt;
        d_refinementAmount = refinementAmount;
    }

    @Override
    public Set<Tag> getTags() {
        return d_tags;
    }

    @Override
    public void setTags(Set<Tag> tags) {
        if (!(d_tags.equals(tags))) {
            d_tags = tags;
            changedEvt();
        }
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        ITaggable.addTagsToDepSnapshot(this, deps);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        ITaggable.removeInvalidTagReplacements(old, objs);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        return ITaggable.taskReplaceTagDep(old, replacement, this);
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        return ITaggable.getTagUpdateDep();
    }

    /**
     * Builds a new box node from the stored corners on every call, so callers never hold a live
     * reference to the stored points.
     */
    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(
                new AABoxGeom(
                        d_minPoint.getPoint3dValue(Geometry.LU),
                        d_maxPoint.getPoint3dValue(Geometry.LU)));
    }

    @Override
    public void setGeom(IGeomNode geom) {
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom) {
        if (geom instanceof AABoxGeom) {
            AABoxGeom aaBoxGeom = (AABoxGeom)geom;
            setGeom(aaBoxGeom.min, aaBoxGeom.max);
        }
    }

    /**
     * Wraps both points in Geometry.LU and fires a single change event only if either corner
     * differs from the stored one.
     */
    private void setGeom(Point3d minPoint, Point3d maxPoint) {
        UnitPoint3D minPointUnit = new UnitPoint3D(minPoint, Geometry.LU);
        UnitPoint3D maxPointUnit = new UnitPoint3D(maxPoint, Geometry.LU);
        if (!(d_minPoint.equals(minPointUnit)) || !(d_maxPoint.equals(maxPointUnit))) {
            d_minPoint = minPointUnit;
            d_maxPoint = maxPointUnit;
            changedEvt();
        }
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        return new DisplayGeom(getGeom(),
                new IPrimProps.Face(d_color != null ? d_color : DEF_COLOR, null, 2));
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    @Override
    public void setVisible(boolean visible) {
        if (d_visible != visible) {
            d_visible = visible;
            changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
        }
    }

    @Override
    public UnitPoint3D getMinPoint() {
        return d_minPoint;
    }

    @Override
    public UnitPoint3D getMaxPoint() {
        return d_maxPoint;
    }

    public RefinementAmount getRefinementAmount() {
        return d_refinementAmount;
    }

    public void setRefinementAmount(RefinementAmount refinementAmount) {
        if (d_refinementAmount != refinementAmount) {
            d_refinementAmount = refinementAmount;
            changedEvt();
        }
    }

    @Override
    public String getFYI() {
        return d_description;
    }

    @Override
    public void setFYI(String fyi) {
        if (!(d_description.equals(fyi))) {
            d_description = fyi;
            changedEvt();
        }
    }

    @Override
    public Color getColor() {
        return d_color;
    }

    @Override
    public void setColor(Color color) {
        // Keeps the red, green and blue of the given color but always takes DEF_COLOR's alpha.
        // Example: opaque red (255,0,0,255) is stored as (255,0,0,51). Null clears the stored
        // color so the default is used.
        Color newColor = (color != null)
                ? new Color(color.getRed(), color.getGreen(), color.getBlue(),
                        DEF_COLOR.getAlpha())
                        : null;
        if (!(Objects.equals(d_color, newColor))) {
            d_color = newColor;
            changedEvt();
        }
    }

    @Override
    public void getCustomFDSTypes(Collection<String> recTypes) {
        recTypes.add("MESH");
    }

    @Override
    public void setCustomFDSProps(String recType, CustomFDSProps props) {
        if (!(d_customProps.equals(props))) {
            d_customProps = props;
            changedEvt();
        }
    }

    @Override
    public CustomFDSProps getCustomFDSProps(String recType) {
        return d_customProps;
    }

    @Override
    public Object clone() {
        GridRefinement clone = (GridRefinement)super.clone();
        clone.imprint(this);
        return clone;
    }

    @Override
    public GridRefinement getRestoreObject() {
        return (GridRefinement)clone();
    }

    @Override
    public void imprint(IGridObj refObject) {
        if (refObject instanceof GridRefinement) {
            GridRefinement refRefinement = (GridRefinement)refObject;

            pauseUpdates(false);
            d_description = refRefinement.d_description;
            setName(refRefinement.getName());
            d_minPoint = refRefinement.d_minPoint;
            d_maxPoint = refRefinement.d_maxPoint;
            d_refinementAmount = refRefinement.d_refinementAmount;
            d_color = refRefinement.d_color;
            d_customProps = refRefinement.d_customProps;
            d_tags = refRefinement.d_tags;
            resumeUpdates();
            changedEvt();
        }
        else {
            assert false;
        }
    }

    @Override
    public String toString() {
        return String.format("GridRefinement[name=%s]", getName());
    }
}
