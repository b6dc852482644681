package eltabex.mv.displays;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.mv.ModelView;
import eltabex.mv.PyroDrawProps;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.node.GeomNodeLeaf;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;

/**
 * TextDisplayMgr -- display manager for all the text in 3D.  Each text
 * source is shown through a GeomDisplay with an empty geometry node.
 *
 */
public class TextDisplayMgr extends APyroDisplayMgr<IDisplayableTextSrc, TextDisplayMgr.TextDisplay>
{
    private final PyroDrawProps d_drawProps;

    /**
     * Create a new TextDisplayMgr
     *
     * @param mod The mediator to manage.
     * @param mv The model view in which we are working.
     * @param scenes The target scenes for the displays.
     * @param drawProps The default draw props for the text elements
     * @param dispFilter The display filter for this text manager.
     * @param filter Custom filter for text objects.
     */
    public TextDisplayMgr(PyroMod mod, ModelView mv, APyroDisplayMgr.TargetSceneMap scenes,
                          PyroDrawProps drawProps, DisplayFilter dispFilter,
                          Predicate<IDisplayableTextSrc> filter)
    {
        // Only IDisplayableTextSrc objects that also pass the given predicate are managed.
        super(mod, mv, scenes, dispFilter, new IPyroDisplayMgr.ObjFilter(IDisplayableTextSrc.class, filter));
        d_drawProps = drawProps;
    }

    @Override
    protected TextDisplay createDisplay(IDisplayableTextSrc obj, boolean visible,
                                        boolean selected)
    {
        // Visibility and selection are applied right after construction, so the display starts in
        // the manager's current state.
        TextDisplay display = new TextDisplay(obj, d_drawProps);
        display.setVisible(visible);
        display.setSelected(selected);
        return display;
    }

    @Override
    protected boolean isVisible(IDisplayableTextSrc obj)
    {
        //We are always visible, so long as we don't fall to the filter
        return !isFiltered(obj);
    }

    @Override
    public void addAll()
    {
        //Noop -- nothing is added up front.
    }

    public static class TextDisplay implements IPyroDisplay
    {
        private final IDisplayableTextSrc d_textSrc;
        private final GeomDisplay d_geomDisplay;

        public TextDisplay(IDisplayableTextSrc textSrc, INativeDisplayProps dispProps)
        {
            //This GeomDisplay doesn't do anything but display the text string
            //itself, so pass an empty node.
            d_textSrc = textSrc;
            // The empty leaf node means the geometry draws nothing. All visible output comes from
            // d_textSrc, passed as the text source.
            d_geomDisplay = new GeomDisplay(dispProps,
                                            new GenericGeomSrc("", GeomNodeLeaf.EMPTY_NODE, null),
                                            d_textSrc);
        }
        @Override
        public void setVisible(boolean visible)
        {
            d_geomDisplay.setVisible(visible);
        }
        @Override
        public void setSelected(boolean selected)
        {
            d_geomDisplay.setSelected(selected);
        }
        @Override
        public void update()
        {
            d_geomDisplay.update();
        }
        @Override
        public void getDisplayObjs(RenderTarget target,
                                   Collection<? super IDisplayable> displays)
        {
            // The render target is ignored. Every display object of the wrapped GeomDisplay goes
            // to every target.
            Collections.addAll(displays, d_geomDisplay.getDisplayObjs());
        }
        @Override
        public AABox getBounds()
        {
            return d_geomDisplay.getBoundingBox();
        }

        /**
         * Empty bodies mean text never yields ray hits, box hits or pick candidates.
         */
        public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
        {
            //Text is not pickable.
        }

        public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region)
        {
            //Text is not pickable.
        }

        public void getAll(Consumer<Object> result, IIsectFilter filter)
        {
            //Text is not pickable.
        }
    }
}
