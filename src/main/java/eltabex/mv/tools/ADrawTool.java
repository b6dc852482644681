/*
 * Base for interactive drawing tools that keep registered listeners informed as a preview shape or
 * label is built, changed, removed and then committed or abandoned. Subclasses call the protected
 * fire methods with an integer slot id, and each fire method notifies every listener in
 * registration order. The constructor writes the geometry space into the given DrawProps, installs
 * the default snap filter, and relays every later change of those props to listeners as
 * updateProps. Both finish and cancel call reset before the superclass runs, so subclass reset
 * overrides can withdraw their preview slots first.
 */
package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;

import eltabex.EltaBex;
import eltabex.mv.gui.ValueEditorUtil;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.scene3d.tools.AdvancedTool;
import thunderheadeng.scene3d.tools.MouseHistory;

/** Abstract base tool for drawing geometry/text of any type.
 *
 */
public abstract class ADrawTool extends APyroTool
                             implements ValueEditor.IListener {

    public interface Listener {
        public void updateGeom(int id, IGeomNode node, IPropsSrc displayProps);
        public void updateText(int id, IDisplayableTextSrc textSrc, IPropsSrc displayProps);
        public void updateProps();
        public void remove(int id);
        public void finish(boolean commit);
    }

    /**
     * Kept in registration order; addListener skips a listener that is already present, so each
     * one is notified at most once per event.
     */
    private final List<Listener> d_listeners = new ArrayList<>();

    abstract public Class<? extends IGeom> getGeomType();

    public ADrawTool(IToolController mv, DrawProps toolProps, DrawProps.GeomSpace geomSpace) {

        this(mv, toolProps, new AdvancedTool.ToolFunc(), geomSpace);
    }

    public ADrawTool(IToolController mv, DrawProps toolProps, IToolFunction func, DrawProps.GeomSpace geomSpace) {

        super(mv, toolProps, func);
        // The space is set before the change listener is added below, so this write does not reach
        // listeners as an updateProps call.
        toolProps.set(DrawProps.GEOM_SPACE, geomSpace);

        setSnapInfo(SnapMode.FILTERED_ONE_PASS, getDefaultFilter());
        ChangeListener handler = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {

                fireUpdateProps();
            }
        };
        toolProps.addChangeListener(handler);
    }

    /**
     * Each call returns a new filter whose object test asks the tree-view entry point for that
     * object whether it can be snapped to while drawing, using the application's mediator.
     */
    public static DefaultIsectFilter getDefaultFilter() {

        DefaultIsectFilter filter = new DefaultIsectFilter();
        filter.obj = obj ->
            (TVEntryPoints.ep(obj).isDrawingSnappable(EltaBex.getApp().getMediator(), obj));
        return filter;
    }

    @Override
    public Point3d getAngledSnapBasis() {

        // Angled snapping is measured from the last committed click rather than from the current
        // hover position.
        return getClickHistory().getLastCommitted();
    }

    public void addListener(Listener listener) {

        // contains compares with equals, so a listener equal to one already registered is not
        // added again.
        if (!d_listeners.contains(listener)) {
            d_listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {

        d_listeners.remove(listener);
    }

    protected void fireRemove(int id) {

        for (Listener listener : d_listeners) {
            listener.remove(id);
        }
    }

    protected void fireUpdate(int id, IGeomNode geom, IPropsSrc displayProps) {

        for (Listener listener : d_listeners) {
            listener.updateGeom(id, geom, displayProps);
        }
    }

    /**
     * Text updates always pass null display props to listeners.
     */
    protected void fireUpdate(int id, IDisplayableTextSrc text) {

        for (Listener listener : d_listeners) {
            listener.updateText(id, text, null);
        }
    }

    protected void fireUpdateProps() {

        for (Listener listener : d_listeners) {
            listener.updateProps();
        }
    }

    protected void fireFinish(boolean commit) {

        for (Listener listener : d_listeners) {
            listener.finish(commit);
        }
    }

    protected boolean useQuickRepaint() {

        return true;
    }

    @Override
    public void finish() {

        reset();
        super.finish();
    }

    @Override
    public boolean cancel() {

        reset();
        return super.cancel();
    }

    public void mouseLost(MouseHistory mouseHistory) {
    }

    protected void initValueEditor(ValueEditor editor) {

        // Generic location and offset fields; the box and rectangle tools replace this with
        // labelled first-point and dimension fields.
        ValueEditorUtil.configure(editor, "LOCATION", "OFFSET");
    }

    protected String getStatusMessage() {

        return getValueEditor().getStatusMessage();
    }

    public void valueEditorChanged(ValueEditor editor,
                                   boolean commit) {

        valueEditorChangedHelper(editor, commit);
    }
}
