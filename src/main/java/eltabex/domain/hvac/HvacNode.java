/*
 * Defines a point node of an HVAC network. Its location is either the stored XYZ point or, for a
 * VENT node, the centre of the attached vent's bounds. The node type AUTO is resolved from the
 * attached duct count by getFinalNodeType, and getOpenDuctCount reports how many more ducts may
 * attach. VENT_ID and FILTER_ID are dependencies with their own replacement tasks, and vent edits
 * mark the node as changed. Deserialization fills in XYZ and NETWORK_ID when an older saved object
 * lacks them. getProp and setProp assert that the DUCT_ID key is never used.
 */
package eltabex.domain.hvac;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.GeomUtil;
import eltabex.domain.IImplicitGeomSrc;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Task;

public class HvacNode extends AHvacGeomComponent implements IImplicitGeomSrc {
    
    private static final long serialVersionUID = 1414663300556603303L;
    
    static
    {
        // Runs once when the class loads, registering Vent with the tree view as a referenced
        // update type.
        TVEntryPoint.registerReferencedUpdateTypes(Vent.class);
    }     
    
    /**
     * One display style shared by all nodes, used by getDisplayGeom.
     */
    private static final IPrimProps s_primProps = new IPrimProps.Vertex(new Color(0xff8000), 15.0);
    
    public enum NodeType {
        AUTO(false),
        INTERNAL(false),
        AMBIENT(true),        
        VENT(true);
        
        /**
         * True for AMBIENT and VENT, the types that end a duct path; AUTO and INTERNAL are false.
         */
        public final boolean terminal;
        
        NodeType(boolean terminal) {
            this.terminal = terminal;
        }
    }
    public static final String OPT_NODETYPE = "OPT_NODETYPE";
    
    public HvacNode(String id)
    {
        super(id);
        setDefaults(this); // defaults
    }
    
    /**
     * Adds nothing beyond the superclass copy except the narrowed return type used by
     * getRestoreObject.
     */
    public HvacNode clone() {
        HvacNode clone = (HvacNode)super.clone();

        return clone;
    }
    
    //------------------------------------------------------------------------------ 
    // Implement custom readObject to set location if it is undefined,
    // and to define props missing from older saved objects.
    
    private void readObject( ObjectInputStream in ) 
        throws IOException, ClassNotFoundException
    {
        // default behavior
        in.defaultReadObject(); 
        // custom behavior: make sure location prop is defined
        if (getProp("XYZ") == null)
            setProp("XYZ", new UnitPoint3D(0.0, 0.0, 0.0, SI.METER));
        // make sure network prop is defined
        if (!isPropDefined("NETWORK_ID"))
            setProp("NETWORK_ID", null);        
    }
       
    /**
     * LOSS holds two entries in the order inLoss, outLoss, matching setTerminalLoss.
     */
    public static void setDefaults( HvacNode obj )
    {
        obj.setProp("TYPE_ID", "NODE");

        obj.setProp("OPT_NODETYPE", NodeType.AUTO);

        obj.setProp("FILTER_ID", null);        
        obj.setProp("LOSS", Arrays.asList( new UnitDouble[] {new UnitDouble(0.0, Unit.ONE), new UnitDouble(0.0, Unit.ONE)} ));
        obj.setProp("VENT_ID", null);
        obj.setProp("XYZ", new UnitPoint3D(0.0, 0.0, 0.0, SI.METER));
        obj.setProp("NETWORK_ID", null);
    }
    
    //-----------------------------------------------------------------------------------
    // Override props to catch attempts to use the DUCT_ID prop
    
    public Object getProp(String key)
    {
        // The check only runs with assertions enabled; without them a DUCT_ID lookup passes
        // straight to the superclass.
        assert ( !key.equals("DUCT_ID") ); // private internal logic, can't be used anymore
        return super.getProp(key);
    }

    public void setProp(String key, Object value)
    {
        assert ( !key.equals("DUCT_ID") ); // internal logic
        super.setProp(key, value);
    }

    /**
     * VENT_ID and the VENT type are set inside one paused update, so no listener sees a vent node
     * without a vent. Null is rejected; detaching a vent goes through setNodeType instead.
     */
    public void setVent(Vent obj)
    {
        assert( obj != null );
        pauseUpdates();
        setProp("VENT_ID", obj);
        setProp("OPT_NODETYPE", NodeType.VENT);
        resumeUpdates();
    }
    public Vent getVent()
    {
        return (Vent) getProp("VENT_ID");
    }
    
    @Override
    public Collection<IPyroGeomSrc> getDefiningObjs(Collection<IPyroGeomSrc> objs)
    {
        // Only a VENT node with a vent attached reports a defining object; every other node adds
        // nothing to objs.
        if (getNodeType() == NodeType.VENT)
        {
            if (getVent() != null)
                objs.add(getVent());
        }
        
        return objs;
    }
    
    public List<UnitDouble> getTerminalLoss()
    {
        List<UnitDouble> loss = (List<UnitDouble>) getProp("LOSS");
        return loss;
    }
    public void setTerminalLoss( UnitDouble inLoss, UnitDouble outLoss)
    {
        // Arrays.asList gives a fixed-size list, so callers of getTerminalLoss cannot add or
        // remove entries.
        List<UnitDouble> loss = Arrays.asList( new UnitDouble[] { inLoss, outLoss } );
        setProp("LOSS", loss);
    }

    public void setNodeType( NodeType type )
    {
        assert( type != NodeType.VENT ); // use setVent() to set a vent node
        pauseUpdates();
        setProp("OPT_NODETYPE", type);
        // Clearing VENT_ID keeps the rule that only VENT nodes hold a vent reference.
        setProp("VENT_ID", null);
        resumeUpdates();
    }

    public NodeType getNodeType()
    {
        return (NodeType) getProp("OPT_NODETYPE");
    }

    public NodeType getFinalNodeType( int numDucts )
    {
        NodeType type = getNodeType();
        if (type != NodeType.AUTO)
            return type;

        // AUTO resolves by duct count: exactly 1 duct gives AMBIENT, while 0, 2 or more give
        // INTERNAL.
        if (numDucts == 1)
            return NodeType.AMBIENT;
        else
            return NodeType.INTERNAL;
    }

    public void setFilter(HvacFilter obj) {
        setProp("FILTER_ID", obj);
    }

    public HvacFilter getFilter() {
        return ((HvacFilter)getProp("FILTER_ID"));
    }

    @Override
    public void takeDepSnapshot(DepList deps)
    {
        super.takeDepSnapshot(deps);
        addDep( deps, "VENT_ID" );
        addDep( deps, "FILTER_ID" );
    }
    
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
    {
        super.removeInvalidReplacements(old, objs);

        // Candidates are filtered to the same type as old; other types leave the set unchanged
        // apart from the superclass filtering.
        if( old instanceof Vent )
            Util.keepIfNullOr(objs, Vent.class);
        else if (old instanceof HvacFilter )
            Util.keepIfNullOr(objs, HvacFilter.class);
        else if (old instanceof HvacDuct )
            Util.keepIfNullOr(objs, HvacDuct.class);
    }
    
    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        if( old instanceof Vent )
            return new AReplaceRefTask<Vent>(old, replacement)
            {
                protected void set(Vent obj) 
                { 
                    // When the vent is removed (null replacement), the node becomes AMBIENT, which
                    // also clears VENT_ID.
                    if (obj != null)
                        setVent(obj);
                    else
                        setNodeType(NodeType.AMBIENT);
                }
            };
        else if (old instanceof HvacFilter )
            return new AReplaceRefTask<HvacFilter>(old, replacement)
            {
                protected void set(HvacFilter obj) { setFilter(obj); }
            };
        else
            return super.taskReplaceDep(old, replacement);
    }
    
    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
    {
        if( !(dep instanceof Vent) )
            return super.taskUpdateDep(dep, changes);
        
        // a change to a Vent must mark this node as changed too
        return GeomUtil.taskChanged(this);
    }
    
    public Point3d getLocation()
    {
        if (getNodeType() == NodeType.VENT)
        {
            Vent v = getVent();
            // Relies on VENT nodes always holding a vent, which setVent and setNodeType maintain;
            // a null vent here would throw.
            return v.getBounds().getCenter();
        }
        // Non-vent nodes return the stored XYZ point converted to the geometry length unit.
        return ((UnitPoint3D) getProp("XYZ")).getPoint3dValue(eltabex.geom.Geometry.LU);
    }
    
    public void setLocation(Point3d p)  
    {
        setLocation( new UnitPoint3D(p, eltabex.geom.Geometry.LU) );
    }
    
    public void setLocation(UnitPoint3D p)                  { setProp("XYZ", p); }
   
    public DisplayGeom getDisplayGeom(IDisplayProps props)
    {
        IGeomNode geom = getGeom(); // internal node
        return new DisplayGeom(geom, s_primProps);
    }
    public IGeomNode getGeom()
    {
        return GeomNodeUtil.newNode(getNodeGeom());
    }
    // point geometry at the node location
    public IGeom getNodeGeom()
    {
        return new Point(getLocation());
    }
    public void setGeom(IGeomNode geom) {
        setGeom( geom.flatten().getLocalGeom() );
    }
    public void setGeom(IGeom geom) {
        // Geometry edits are ignored for VENT nodes because their location follows the vent.
        // Geometry that is not a Point is ignored for every node.
        if (geom instanceof Point && getNodeType() != NodeType.VENT)
        {
            Point p = (Point) geom;
            setLocation(p.loc);
        }
    }

    public int getOpenDuctCount( int numDucts )
    {
        switch( getNodeType() )
        {    
            // A node without a filter allows unlimited ducts (MAX_VALUE); a filter limits it to 2,
            // so with 1 duct attached the result is 1.
            case AUTO:              return (getFilter() == null) ? Integer.MAX_VALUE : 2-numDucts;
            case INTERNAL:          return (getFilter() == null) ? Integer.MAX_VALUE : 2-numDucts;
            // Terminal types allow one duct: with 1 attached the result is 0, and with 2 it is -1,
            // meaning one too many.
            case AMBIENT:           return 1-numDucts;
            case VENT:              return 1-numDucts;
            default:                return 0;
        }        
    }
    
    // -----------------------------------------------------------------------------------
    // High level restore
    public IModelObj getRestoreObject() 
    {         
        // The restore snapshot is a clone, not the imprint-on-new-object route used by filters and
        // leaks.
        return this.clone();
    }
    public void imprint( IModelObj obj )
    {
        // Only another HvacNode can be imprinted; any other object trips the assertion.
        if (obj instanceof HvacNode)
        {
            HvacNode node = (HvacNode) obj;
            pauseUpdates();
            super.imprint(node);
            resumeUpdates();
        }
        else
            assert false;
    }            
}
