package eltabex.domain.boundcond.surf;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Icon;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.GeomUtil;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.gui.PyroGuiUtil;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class Surface extends NamedPyroObject implements IMaterial, IDirectDependent, ICustomFDSPropsContainer, ITaggable, IImprintable<Surface> {

    static final long serialVersionUID = 1L;

    /** Event constant used to notify view when APPEARANCE property is changed. */
    public static final Object EVT_APPEARANCE = new Object();

    /** Event constant used to notify view when COLOR property is changed. */
    public static final Object EVT_COLOR = new Object();

    /** Event constant used to notify view when FYI text is changed. */
    public static final Object EVT_FYI = new Object();

    static {
        TVEntryPoint.registerReferencedUpdateTypes(Material.class);
    }

    /** Returns a new instance of a basic (inert) surface description. */
    public static ISurfDesc newBasicDesc() {
        return new SurfDescStatic.Inert();
    }

    /** Returns true if {@code desc} is not a phase changing or burning surface description. */
    public static boolean isBasicDesc(ISurfDesc desc) {
        return desc instanceof SurfDescStatic.Inert;
    }

    /** Returns true if this surface is allowed to be the default or generic surface for a mesh. */
    public boolean isValidDefault() {
        /* Among the predefined surfaces, only "INERT" and "ADIABATIC" are valid defaults. */
        return !isPredefined() ||
                equals(((PyroMod) getDomain()).getSurfaceMgr().get(PredefSurf.INERT.name())) ||
                equals(((PyroMod) getDomain()).getSurfaceMgr().get(PredefSurf.ADIABATIC.name()));
    }

    /** Creates a surface with the specified name and default values for all properties. */
    public Surface(String name) {
        this(name, new Color(255, 204, 102), null);
    }

    /** @param name surface name
     * @param color color for surface (as seen in graphics)
     * @param texInfo texture for surface (as seen in graphics)
     */
    public Surface(String name, Color color, Material texInfo) {
        this(name, color, texInfo, newBasicDesc());
    }

    public Surface(String name, Color color, Material texInfo, ISurfDesc desc) {
        super(name);

        // d_defAttrs must exist before setColor, which derives new attributes from it.
        d_defAttrs = new MatAttrs();
        d_appearance = texInfo;
        d_surfDesc = desc;
        d_fyi = "";
        d_customFDSProps = CustomFDSProps.EMPTY;
        d_tags = Collections.emptySet();

        // set color *after* all other properties are initialized
        setColor(color);
    }

    /**
     * The transient icon cache is null after reading and is rebuilt lazily by getIcons.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        if (d_customFDSProps == null)
            d_customFDSProps = CustomFDSProps.EMPTY;

        if (d_tags == null)
            d_tags = Collections.emptySet();
    }

    public Surface clone() {
        Surface clone = (Surface) super.clone();
        return clone;
    }

    public void imprint(Surface surf) {
        restoreFrom(surf);
    }

    public Surface getRestoreObject() {
        return IImprintable.imprintOn(new Surface(getName()), this);
    }

    public void restoreFrom(Surface surf) {
        pauseUpdates();
        // The default attributes are rebuilt from scratch, so only surf's color carries over, not
        // its other default attributes.
        d_defAttrs = new MatAttrs();
        d_appearance = surf.getAppearance();
        d_surfDesc = surf.getSurfDesc();
        d_fyi = surf.getFYI();
        // The record type is ignored, so any string returns the single SURF props.
        d_customFDSProps = surf.getCustomFDSProps("");
        d_tags = surf.getTags();
        setColor(surf.getColor());
        setForceWrite(surf.isForceWrite());

        changedEvt();
        resumeUpdates();
    }

    /**
     * An appearance overrides the default attributes completely. d_defAttrs is only used when
     * there is no appearance.
     */
    public IMatAttrs getAttributes() {
        if (d_appearance != null)
            return d_appearance.getAttributes();
        return d_defAttrs;
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (!(obj instanceof Surface s)) return false;

        // The surfaces compare unequal whenever either side has null default attributes, unless
        // obj is this object. FYI text is not compared, and appearances are matched with
        // pseudoEquals.
        return super.equals(obj) &&
                d_defAttrs != null && s.d_defAttrs != null && MatUtil.makeImagesHashable(d_defAttrs).equals(s.d_defAttrs) &&
                equal(d_appearance, s.d_appearance) &&
                d_surfDesc.equals(s.d_surfDesc) &&
                d_customFDSProps.equals(s.d_customFDSProps) &&
                Util.identitySetsEqual(d_tags, s.d_tags)
                ;
    }

    private static boolean equal(Material app1, Material app2) {
        return app1 == null ? app2 == null : app1.pseudoEquals(app2);
    }

    public void getCustomFDSTypes(Collection<String> recTypes) {
        recTypes.add("SURF");
    }

    public CustomFDSProps getCustomFDSProps(String recType) {
        return d_customFDSProps;
    }

    public void setCustomFDSProps(String recType, CustomFDSProps props) {
        d_customFDSProps = props;
        changedEvt();
    }

    public void setSurfDesc(ISurfDesc desc) {
        d_surfDesc = desc;
        changedEvt();
    }

    public ISurfDesc getSurfDesc() {
        return d_surfDesc;
    }

    public Color getColor() {
        return d_defAttrs.getDiffuseColorWithOpacity();
    }

    public void setColor(Color col) {
        d_defAttrs = d_defAttrs.applyColorToDiffuseAndOpacity(col);
        changedEvt(EVT_COLOR);
    }

    /** Returns surface appearance, or null if the surface has none. */
    public Material getAppearance() {
        return d_appearance;
    }

    /** Sets the appearance of the surface. */
    public void setAppearance(Material mat) {
        if (d_appearance == mat)
            return;
        d_appearance = mat;
        changedEvt(EVT_APPEARANCE);
    }

    /** Returns the FYI string for this object. */
    public String getFYI() {
        return d_fyi;
    }

    /** Sets the FYI string for this object. */
    public void setFYI(String fyi) {
        d_fyi = fyi;
        changedEvt(EVT_FYI);
    }

    /**
     * A change with no listed events counts as a general change and also clears the icons. A
     * change carrying only EVT_FYI keeps them.
     */
    public boolean changedEvt(Object... changes) {
        /* Instead of rebuilding the icons for the Surface whenever its color or
		 appearance would cause the icon to be changed, set the icons to null so
		 the icons will be rebuilt the next time someone calls the icons getter.
		 */
        if (changes.length == 0 || theUtil.contains(EVT_COLOR, changes) ||
                theUtil.contains(EVT_APPEARANCE, changes))
            invalidateIcon();

        return super.changedEvt(changes);
    }

    /**
     * Uses the same lock as getIcons, so a clear cannot interleave with a build.
     */
    private synchronized void invalidateIcon() {
        d_icons = null;
    }

    /** Returns the normal and disabled icons for this surface, building them if needed.
     If the surface has an appearance, the icons are loaded asynchronously and {@code whenDone}
     receives the finished icons.
     @param width icon width
     @param height icon height
     @param whenDone called with the finished icons once asynchronous loading completes
     @return a pair of icons: the normal icon and the disabled icon
     */
    public synchronized Icon[] getIcons(int width, int height, Consumer<Icon[]> whenDone) {
        if (d_icons == null) {
            Material ti = getAppearance();
            int colorOptions = 3;
            if (ti != null) {
                // d_icons holds whatever getIconsAsync returns right away. On completion the cache
                // is cleared, so the next call builds again.
                d_icons = PyroGuiUtil.getIconsAsync(finishedIcons -> {
                    invalidateIcon();
                    whenDone.accept(finishedIcons);
                }, ti, width, height, colorOptions, new guiUtil.ImageFilter[]{guiUtil.ImageFilter.NORMAL,
                        guiUtil.ImageFilter.DISABLED
                });
            } else {
                // Without an appearance, the normal and disabled entries are the same ColorIcon.
                Icon icon = new ColorIcon(getColor(), width, height, colorOptions);
                d_icons = new Icon[]{icon, icon};
            }
        }
        return d_icons;
    }

    /** Returns true if this surface is one of the predefined surfaces. */
    public boolean isPredefined() {
        for (PredefSurf psurf : PredefSurf.values()) {
            if (isPredefined(psurf))
                return true;
        }
        return false;
    }

    /** Returns true if this surface is the specified one of the predefined surfaces. */
    public boolean isPredefined(PredefSurf psurf) {
        // Matching is by name only, so any surface bearing a predefined name counts as predefined.
        return theUtil.equal(getName(), psurf.name);
    }

    public String toString() {
        return toString(getName());
    }

    /** Alternate toString() that uses the given name instead of this surface's name. */
    public String toString(String name) {
        return "Surface: " + name + " (" + d_fyi + ")";
    }

    private MatAttrs d_defAttrs;
    private Material d_appearance;
    @SkipDep
    private transient Icon d_icons[] = null;
    private ISurfDesc d_surfDesc = null;
    private String d_fyi;
    private CustomFDSProps d_customFDSProps;
    private Set<Tag> d_tags;

    public void takeDepSnapshot(DepList deps) {
        // A null appearance is passed through unchanged as a weak link.
        deps.add(DLink.WEAK, d_appearance);
        ITaggable.addTagsToDepSnapshot(this, deps);
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old,
                                                                  Set<T> objs) {
        if (old instanceof Material)
            Util.keepIfNullOr(objs, Material.class);
        ITaggable.removeInvalidTagReplacements(old, objs);
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // A tag replacement takes precedence. When one applies, the appearance is not checked.
        Task tagReplace = ITaggable.taskReplaceTagDep(old, replacement, this);
        if (tagReplace != EmptyTask.INSTANCE)
            return tagReplace;

        if (old == d_appearance) {
            // The replacement goes through setAppearance, which raises EVT_APPEARANCE and clears
            // the cached icons.
            return new AReplaceRefTask<Material>(old, replacement) {
                @Override
                protected void set(Material obj) {
                    setAppearance(obj);
                }
            };
        } else
            return EmptyTask.INSTANCE;
    }

    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        // Only a change to the current appearance marks this surface as changed.
        if (dep == d_appearance)
            return GeomUtil.taskChanged(this);
        else
            return EmptyTask.INSTANCE;
    }

    public Set<Tag> getTags() {
        return d_tags;
    }

    public void setTags(Set<Tag> tags) {
        d_tags = tags;
        changedEvt();
    }
}
