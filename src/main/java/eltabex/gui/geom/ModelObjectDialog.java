/*
 * Builds and runs a Swing dialog that adds one model object or edits a selection of them. The
 * constructor flattens the given objects, picks a geometry editor and a type-specific IEditor from
 * the object types, assembles the tabs, and then calls loadValues to fill every field.
 * validateData checks the editors, the target group and the name in that order. saveValues writes
 * the field values onto edit copies (the objects themselves in ADD mode, their restore objects in
 * EDIT mode) and then runs one undoable task through the mediator's task manager, together with
 * any tasks the editors supply.
 */
package eltabex.gui.geom;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.signals.Util;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.TagEditor;
import eltabex.gui.comboboxes.CompositeComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.controls.TextFldNameSource;
import eltabex.treeview.TVEntryPoints;
import eltabex.domain.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.CollectionMetrics;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Dialog for adding or editing one or more model objects. Common properties are shown on a general tab, and
 * type-specific editors and geometry editors may add further tabs.
 */
public class ModelObjectDialog extends guiDialog {

    /** An interface implemented by all object-specific editors. */
    public interface IEditor<T extends IModelObj> {
        /** Returns the title of the dialog. */
        String getDialogTitle();

        /**
         * The class that the objects must be instances of for isControllable to be asked about
         * them; objects of other classes are treated as not controllable.
         */
        Class<T> getType();

        /**
         * Allows the editor to add input components to the supplied panel. The parent dialog will display the panel
         * in the general tab.
         */
        void add(ModelObjectDialog parent, guiPanel panel);

        /**
         * Each returned pair is a tab title and its panel; the constructor appends these tabs
         * after the General tab and the Geometry tab, in list order.
         */
        List<Pair<String, guiPanel>> getExtraTabs();

        /**
         * Controllable objects have their event pins saved from the control panel, and the pins of
         * all other objects are disconnected.
         */
        boolean isControllable(T obj);

        /**
         * Invoked to load some values from the supplied object.
         */
        void load(PyroMod domain, Collection<? extends T> objs);

        /**
         * Called after the geometry editor has saved, with the edit copies rather than the live
         * objects in EDIT mode.
         */
        void save(PyroMod domain, Collection<? extends T> objs);

        /**
         * Lets the editor supply additional tasks that are executed together with the saved changes.
         *
         * @param dlgMode The mode that this dialog is invoked in.
         */
        default void getAdditionalSaveTasks(Component parent, int dlgMode, PyroMod domain,
                                            Collection<? extends IObstruction> directObjs,
                                            Collection<? extends IModelObj> editObjs,
                                            Consumer<Task> tasks) {
        }

        /**
         * Returns false if the editor contains invalid data.
         *
         * @param doAction If set to {@code false}, do not attempt any corrections if invalid data is detected,
         *                 just return {@code false}.
         */
        boolean validateData(Component parent,
                             Collection<? extends T> objs,
                             boolean showWarning,
                             boolean doAction);
    }

    /**
     * Dialog modes: adding a new object or editing existing ones.
     */
    public static final int ADD = 0;
    /**
     * Stored in d_type; validateData and saveValues branch on it.
     */
    public static final int EDIT = 1;

    private static final long serialVersionUID = 1921931658608874407L;
    /**
     * Both tab titles also serve as keys for indexOfTab, so adding, removing and checking tabs
     * depends on these exact strings.
     */
    public static final String EDITOR_PROPS_TAB = Intl.intl("General");
    public static final String GEOMETRY_PROPS_TAB = Intl.intl("Geometry");
    /**
     * Model that supplies the obstructions and controls lists, answers the name checks and
     * executes the final undoable task.
     */
    private final PyroMod d_mediator;
    /**
     * Objects as passed in, possibly groups; most steps first flatten them to their IModelObj
     * descendants.
     */
    private final Collection<? extends IPyroObject> d_objs;
    /**
     * Group preselected in the group box in ADD mode, and in EDIT mode only when every object
     * already belongs to it.
     */
    private final ModelComposite d_parent;
    private final JTabbedPane d_tabbedPane;
    private final guiTextField d_id;
    private final guiTextField d_desc;
    private final TagEditor d_tags;
    private final CompositeComboBox<IModelObj> d_group;
    private final ControlSelPnl d_controlPnl;
    private final guiMultiStateCheckBox d_cbSpecifyColor;
    private final ColorButton d_cbColor;
    /**
     * Chosen by createObjEditor; null when the selection matches none of its cases.
     */
    private final IEditor d_objEditor;
    private final IGeomEditor d_geomEditor;
    /**
     * Disabled, so the combined bounds of the selection are only shown and never edited.
     */
    private final AABoxGeomEditor d_boundsPanel;
    private final CustomFDSPanel d_customFDSPanel;
    /**
     * An empty placeholder panel when there is no geometry editor, which keeps the field final and
     * non-null.
     */
    private final guiPanel d_geomPanel;
    /**
     * ADD or EDIT; returned by getMode.
     */
    private int d_type;

    /**
     * Constructor for displaying and editing property values of the supplied model objects.
     */
    public ModelObjectDialog(JFrame owner,
                             PyroMod mediator,
                             Collection<? extends IPyroObject> objs,
                             ModelComposite parent,
                             int type) {
        // Fields are assigned in a fixed order: d_controlPnl and d_geomEditor must already exist
        // when createObjEditor runs, because some editors receive them.
        super(owner, null, 9);

        d_objs = objs;
        d_parent = parent;
        d_type = type;
        d_mediator = mediator;
        d_id = new guiTextField();
        // The ID field is editable only if the tree-view entry point of every object allows
        // renaming; an empty collection leaves it editable, since allMatch on nothing is true.
        d_id.setEditable(objs.stream().allMatch(obj -> TVEntryPoints.ep(obj).canRename(mediator, obj)));
        d_desc = new guiTextField();
        d_tags = new TagEditor();
        d_group = new CompositeComboBox<>(d_mediator.getObstructions());
        d_cbSpecifyColor = new guiMultiStateCheckBox(Intl.intl("Specify Color"), false);
        d_cbColor = new ColorButton();
        LinkStatus.link(d_cbSpecifyColor, d_cbColor);
        d_controlPnl = new ControlSelPnl(mediator.getControls());
        Collection<IModelObj> deepObjs = Hierarchy.flatten(d_objs, IModelObj.class);
        // The control panel takes names from the ID field and the flattened objects.
        d_controlPnl.setNameSrc(d_id, deepObjs);
        d_geomEditor = GeomGuiUtil.newEditor(deepObjs);
        d_objEditor = createObjEditor(d_mediator, objs, d_geomEditor);
        d_boundsPanel = new AABoxGeomEditor(false, true, true);
        d_boundsPanel.setEnabled(false);
        d_customFDSPanel = new CustomFDSPanel(6);

        TitleSeparator boundingBoxLab;

        // put together the tab panel

        // the properties
        guiPanel descPanel = new guiPanel(new MigLayout("insets 0, gap 6, wrap 2", "[][fill, grow]"));
        descPanel.add(new guiLabel(Intl.intl("ID:")), "grow");
        descPanel.add(d_id, "span, grow");
        descPanel.add(new guiLabel(Intl.intl("Description:")), "grow");
        descPanel.add(d_desc, "span, grow");
        descPanel.add(new guiLabel(Intl.intl("Tags:")), "grow");
        descPanel.add(d_tags.getEditor(), "span, grow");
        descPanel.add(new guiLabel(Intl.intl("Group:")), "grow");
        descPanel.add(d_group, "grow 0");

        // editor-specific properties
        if (d_objEditor != null) {
            // The editor appends its own rows below the Group row in the same MigLayout panel.
            d_objEditor.add(this, descPanel);
        }

        guiPanel boundsPanel = new guiPanel(new MigLayout("insets 0, gap 6"));
        boundingBoxLab = new TitleSeparator(Intl.intl("Bounding Box"));
        boundsPanel.add(boundingBoxLab, "span, grow, wrap");
        boundsPanel.add(d_boundsPanel, "span, grow");
        guiPanel basePanel = new guiPanel(new MigLayout("insets 0, gap 6, wrap 1", "[fill, grow]"));
        basePanel.add(descPanel, "span, grow");
        basePanel.add(boundsPanel, "span, grow");

        d_tabbedPane = new JTabbedPane();
        d_tabbedPane.add(EDITOR_PROPS_TAB, createTab(basePanel));

        if (d_geomEditor != null) {
            d_geomPanel = new guiPanel(new GridBagLayout());

            TitleSeparator title = new TitleSeparator(String.format(Intl.intl("%s Properties"), d_geomEditor.getGeomName()));
            GridBagUtil.add(d_geomPanel, title, 0, 0, 2, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_geomPanel, d_geomEditor.getPanel(), 0, 1, 2, 1, 0, 12, 0, 0,
                            GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);

            // Geometry tab is only created when GeomGuiUtil supplied an editor for the flattened
            // objects.
            d_tabbedPane.add(GEOMETRY_PROPS_TAB, createTab(d_geomPanel));
        }
        else {
            d_geomPanel = new guiPanel();
        }

        if (d_objEditor != null) {
            List<Pair<String, guiPanel>> pairs = d_objEditor.getExtraTabs();

            for (Pair<String, guiPanel> pair : pairs) {
                d_tabbedPane.add(pair.v1, createTab(pair.v2));
            }
        }

        guiPanel mainPanel = getDialogPane();
        mainPanel.add(d_tabbedPane, BorderLayout.CENTER);
        setTitle(determineTitle(d_objEditor, objs));
        // Runs only after every tab exists, because loadValues may add the Advanced tab and ends
        // by clearing the modified flag.
        loadValues(d_objs);

        // Each time the dialog window gains focus, keyboard focus returns to the ID field.
        addWindowFocusListener(new WindowFocusListener() {

            @Override
            public void windowGainedFocus(WindowEvent e) {
                d_id.requestFocusInWindow();
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
            }
        });

    }


    /**
     * Builds a new name source around the ID field on every call.
     */
    public ControlSelPnl.INameSource getNameSource() {
        return new TextFldNameSource(d_id);
    }

    public int getMode() {
        return d_type;
    }

    /**
     * Does nothing when no tab has that title.
     */
    protected void removeExtraTab(String name) {
        if (d_tabbedPane == null) {
            return; // guard against constructor screwups
        }

        int ix = d_tabbedPane.indexOfTab(name);

        if (ix < 0) {
            return;
        }

        d_tabbedPane.removeTabAt(ix);
    }

    /**
     * Does nothing if a tab with the title already exists, so repeated calls add it once; a tab
     * that was removed comes back at the end of the tab list, not at its old position.
     */
    protected void addExtraTab(String name, guiPanel panel) {
        int ix = d_tabbedPane.indexOfTab(name);

        if (ix >= 0) {
            return;
        }

        d_tabbedPane.addTab(name, createTab(panel));
    }

    /**
     * saveValues checks for the Geometry tab by title, so hiding the tab here also stops geometry
     * from being saved.
     */
    public void setGeomTabVis(boolean enable) {

        if (d_geomEditor == null) {
            return;
        }

        if (enable) {
            addExtraTab(GEOMETRY_PROPS_TAB, d_geomPanel);
        }
        else {
            removeExtraTab(GEOMETRY_PROPS_TAB);
        }
    }

    public ControlSelPnl getControlPanel() {
        return d_controlPnl;
    }

    /**
     * Chooses the type-specific editor by counting the flattened objects of each known type.
     */
    @SuppressWarnings("unchecked")
    private IEditor createObjEditor(PyroMod domain,
                                    Collection<? extends IPyroObject> objs,
                                    IGeomEditor geomEditor) {

        // We have a list of objects. Find out what types the objects are.
        Collection<IModelObj> coll = Hierarchy.flatten(objs,
                                                       IModelObj.class);
        CollectionMetrics<IModelObj> metrics = new CollectionMetrics<>(coll);

        // ...and dispatch.

        int numHoles = metrics.getNum(IHole.class);
        int numObsts = metrics.getNum(IObstruction.class);
        int numClouds = metrics.getNum(PartCloud.class);
        int numVents = metrics.getNum(Vent.class);
        int numInit = metrics.getNum(InitRegion.class);
        int numGeneric = metrics.getNum(GenericGeomSrc.class);
        int numHvacNodes = metrics.getNum(HvacNode.class);
        int numHvacDucts = metrics.getNum(HvacDuct.class);
        int numFDS = metrics.getNum(FDSObject.class);

        boolean color = true;
        // FDS objects only turn on the control input for the generic editors; they are not one of
        // the counted groups below.
        boolean control = numFDS > 0;

        // Counts how many of the eight type categories occur at least once; for example 2
        // obstructions and 1 vent gives 2, which selects the multi-select editor.
        int numGroups = (int) IntStream.of(
                numHoles,
                numObsts,
                numClouds,
                numVents,
                numInit,
                numGeneric,
                numHvacNodes,
                numHvacDucts
        ).filter(i -> i != 0).count();

        // None of the eight types is present, so a plain group editor is used, without color or
        // control input.
        if (numGroups == 0) {
            return new DefModelObjEditor<>(IModelObj.class, Intl.intl("Group Properties"), false, false);
        }

        if (numGroups > 1) {
            return new DefModelObjEditor<>(IModelObj.class, Intl.intl("Multi-select Properties"), color,
                                           control);
        }

        // A dedicated editor is used only if every flattened object counts toward the same
        // category; for 3 obstructions numObsts is 3, which equals collSize 3, so
        // ObstructionEditor is chosen. If some object counts toward no category, no branch
        // matches.
        int collSize = coll.size();

        if (isExclusive(numObsts, collSize)) {
            return new ObstructionEditor(domain, geomEditor, d_controlPnl);
        }
        else if (isExclusive(numVents, collSize)) {
            return new VentEditor(this, domain);
        }
        else if (isExclusive(numHoles, collSize)) {
            return new HoleEditor(domain);
        }
        else if (isExclusive(numClouds, collSize)) {
            return new PartCloudEditor(this, domain);
        }
        else if (isExclusive(numInit, collSize)) {
            return new InitEditor(domain);
        }
        else if (isExclusive(numGeneric, collSize)) {
            return new GenericEditor();
        }
        else if (isExclusive(numHvacNodes, collSize)) {
            return new NodeEditor(this, domain, geomEditor);
        }
        else if (isExclusive(numHvacDucts, collSize)) {
            return new DuctEditor(domain, d_id);
        }
        // Fall back so that there will not be any editor-specific property
        // panel.
        return null;
    }

    /**
     * True only for a non-empty category that covers the whole collection; for example count 2 out
     * of 3 is false.
     */
    private static boolean isExclusive(int count, int totalCount) {
        return count != 0 && count == totalCount;
    }


    /**
     * Checks run in this order and stop at the first failure: base dialog, type editor, geometry
     * editor, group move (EDIT only), then the name.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }

        Collection<IModelObj> deepObjs = Hierarchy.flatten(d_objs, IModelObj.class);

        if (d_objEditor != null && !d_objEditor.validateData(this, deepObjs, showWarn, allowModify)) {
            return false;
        }

        if (d_geomEditor != null && !d_geomEditor.validateData(deepObjs, showWarn, allowModify)) {
            return false;
        }

        // check composite move

        if (d_type == EDIT) {
            // In EDIT mode the chosen group must accept the whole selection as a drop, judged
            // against the current common parent of the objects.
            Composite<IModelObj> newParent = (Composite<IModelObj>) d_group.getSelectedItem();

            if (newParent != null) {
                IPyroObject commonParent = Hierarchy.getCommonParent(d_objs);

                boolean canDrop = TVEntryPoints.ep(newParent).canDrop(d_mediator,
                                                                      newParent,
                                                                      new IdentityHashSet<>(d_objs),
                                                                      commonParent);

                if (!canDrop) {
                    // allowModify controls only whether focus moves to the group box; showWarn
                    // controls only whether the message is shown.
                    if (allowModify) {
                        d_group.requestFocusInWindow();
                    }

                    if (showWarn) {
                        String msg =
                                String.format(Intl.intl("Cannot move selected objects to group, \"%s.\""),
                                              newParent.getName());
                        showInvalidEntryMessage(this, msg);
                    }

                    return false;
                }
            }
        }

        try {
            // The second argument is true in ADD mode. Any exception thrown by the name check
            // becomes a failed validation, and its localized message is shown when warnings are
            // on.
            ModelDialogsUtil.validateName(d_mediator, d_type != EDIT, d_objs, d_id);
            return true;
        }
        catch (Exception e) {
            if (showWarn) {
                showInvalidEntryMessage(this, e.getLocalizedMessage());
            }

            return false;
        }
    }

    /**
     * GridBag variant: the checkbox goes in column 0 and the color button in column 1 of the given
     * row, and the next free row is returned; for example row 3 returns 4 because of the
     * post-increment.
     */
    protected int addColor(guiPanel panel, int row) {
        GridBagUtil.add(panel,
                        d_cbSpecifyColor,
                        0,
                        row,
                        1,
                        1,
                        0,
                        0,
                        6,
                        12,
                        GridBagConstraints.NONE,
                        0.0,
                        0.0,
                        GridBagConstraints.WEST);
        GridBagUtil.add(panel, d_cbColor, 1, row++, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
                        GridBagConstraints.WEST);

        return row;
    }

    /**
     * MigLayout variant: the checkbox grows and the button is fixed at 70 by 25 pixels, and the
     * row then wraps.
     */
    protected void addColor(guiPanel basePanel) {
        basePanel.add(d_cbSpecifyColor, "grow");
        basePanel.add(d_cbColor, "width 70:70:70, height 25:25:25, wrap");
    }

    /**
     * Returns whatever row value the control panel reports after placing its components.
     */
    protected int addControlInput(guiPanel panel, int row) {
        return d_controlPnl.addToGridBag(panel, 0, row, 0, 0, 6, 0);
    }

    protected void addControlInput(guiPanel basePanel) {
        d_controlPnl.addToMig(basePanel);
    }

    /**
     * Sets a 12-pixel empty border on the panel it is given and returns that same panel; no
     * wrapper is created.
     */
    private static guiPanel createTab(guiPanel panel) {
        guiPanel tab = panel;
        tab.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        return tab;
    }

    /**
     * Falls back to a generic title when createObjEditor returned null; objs does not affect the
     * result.
     */
    private static String determineTitle(IEditor editor, Collection<? extends IPyroObject> objs) {
        if (editor != null) {
            return editor.getDialogTitle();
        }

        return Intl.intl("Object Properties");
    }

    /**
     * Fills every input from the objects and finally clears the modified flag, so loading does not
     * count as a user change.
     */
    @SuppressWarnings("unchecked")
    private void loadValues(Collection<? extends IPyroObject> objs) {

        // In ADD mode the group is always preselected. In EDIT mode it is preselected only when
        // all objects share d_parent; otherwise the box starts empty, and saveValues then moves
        // nothing.
        if (d_type != ADD && !sameParent(d_parent, objs)) {
            d_group.setSelectedComposite(null);
        }
        else {
            d_group.setSelectedComposite(d_parent);
        }

        d_group.setEnabled(true);

        Collection<IModelObj> deepObjs = Hierarchy.flatten(objs, IModelObj.class);
        // The name is read from the shallow objects, while the other fields read from the
        // flattened ones.
        ModelDialogsUtil.loadName(objs, d_id);
        ModelDialogsUtil.loadString(deepObjs, d_desc, IModelObj.descProp);
        ModelDialogsUtil.loadColor(deepObjs, d_cbSpecifyColor, d_cbColor);
        d_tags.initTags(Hierarchy.flatten(deepObjs, ITaggable.class));

        // Combined bounds of all flattened objects, shown in the read-only bounds editor.
        AABox bounds = GeomUtil.getBounds(deepObjs);
        d_boundsPanel.load(new AABoxGeom(bounds));

        if (d_geomEditor != null) {
            d_geomEditor.load(deepObjs);
        }

        if (d_objEditor != null) {
            d_objEditor.load(d_mediator, deepObjs);
        }

        // Loads the control panel from the one-logic input pins of the flattened objects that are
        // signal sinks.
        d_controlPnl.load(getEventPins(deepObjs));

        // Advanced panel
        Collection<ICustomFDSPropsContainer> customFDSObjs = theUtil.filter(deepObjs,
                                                                            ICustomFDSPropsContainer.class);

        if (customFDSObjs.isEmpty()) {
            d_tabbedPane.remove(d_boundsPanel);
        }
        else {
            // The Advanced tab is appended only when at least one flattened object holds custom
            // FDS properties, and it gets no createTab border.
            d_tabbedPane.addTab(Intl.intl("Advanced"), d_customFDSPanel);
            d_customFDSPanel.load(customFDSObjs);
        }

        setModified(false);
    }

    /**
     * Saving works on edit copies: in ADD mode each flattened object maps to itself, and in EDIT
     * mode it maps to its restore object. The map is later turned into imprint tasks, so the live
     * objects change only when the undoable task runs.
     */
    @SuppressWarnings({"unchecked",
                       "rawtypes"})
    public void saveValues(final Collection<? extends IPyroObject> shallowObjs) {
        final Map<IModelObj, IModelObj> imprintableObjs = new LinkedIdentityHashMap<>();

        Hierarchy.flatten(shallowObjs, IModelObj.class).forEach(modelObj -> {
            if (d_type == ADD) {
                imprintableObjs.put(modelObj, modelObj);
            }
            else {
                imprintableObjs.put(modelObj, modelObj.getRestoreObject());
            }
        });

        // For each top-level object that is itself a model object, its edit copy in the same
        // order; only these are passed to the name saving.
        final Collection<IPyroObject> shallowCopies = new ArrayList<>();

        for (IPyroObject obj : shallowObjs) {
            if (imprintableObjs.containsKey(obj)) {
                shallowCopies.add(imprintableObjs.get(obj));
            }
        }

        List<Task> additionalSaveTasks = new ArrayList<>();

        // Packed as a one-time task but run directly below, right after the chosen group is read.
        Task commitChanges = new AOneTimeTask() {
            @Override
            public void run() {
                // Store (temporary) values on all objects.
                Collection<IModelObj> allEditObjs = imprintableObjs.values();
                ModelDialogsUtil.saveName(d_mediator, d_type == ADD, shallowCopies, d_id);
                ModelDialogsUtil.saveString(allEditObjs, d_desc, IModelObj.descProp);
                ModelDialogsUtil.saveColor(d_mediator, allEditObjs, d_cbSpecifyColor, d_cbColor);

                // Save logical graph connections.
                Pair<Collection<IModelObj>, Collection<IModelObj>> controllableObjs =
                        filterControllableObjs(d_objEditor != null ? allEditObjs : List.of());
                d_controlPnl.save(getEventPins(controllableObjs.v1));

                for (OneLogicInPin pin : getEventPins(controllableObjs.v2)) {
                    pin.disconnectAll();
                }

                // Save geometry (and geometry modifications, if applicable).
                if (d_geomEditor != null && d_tabbedPane.indexOfTab(GEOMETRY_PROPS_TAB) >= 0) {
                    d_geomEditor.save(allEditObjs);
                    ModelDialogsUtil.bakeTransforms(d_mediator, allEditObjs);
                }

                if (d_objEditor != null) {
                    d_objEditor.save(d_mediator, allEditObjs);
                    Consumer<Task> addTasks = additionalSaveTasks::add;
                    // Editors get the dialog as parent component while it is visible, and
                    // otherwise the application's active frame.
                    d_objEditor.getAdditionalSaveTasks(isVisible() ? ModelObjectDialog.this :
                                                               EltaBex.getApp().getActiveFrame(),
                                                       d_type,
                                                       EltaBex.getApp().getMediator(),
                                                       (Collection) imprintableObjs.keySet(),
                                                       allEditObjs,
                                                       addTasks);
                }

                // Save custom FDS properties (if applicable).
                d_customFDSPanel.save(theUtil.filter(allEditObjs, ICustomFDSPropsContainer.class));
            }
        };

        Composite<IModelObj> newParent = (Composite<IModelObj>) d_group.getSelectedItem();
        commitChanges.run();

        // In ADD mode, the first edit object from the map is added to the chosen group by an
        // auto-rename add task inside a select task. Tag updates and editor tasks run after the
        // add, all under one undo entry.
        if (d_type == ADD) {
            IModelObj editObj = imprintableObjs.values().iterator().next();

            Task t = new AddAutoRenameTask<>(newParent, editObj);

            // add the object and select it
            SelectTask compositeUndoable = new SelectTask(d_mediator, editObj);
            compositeUndoable.addTask(t);

            if (editObj instanceof ITaggable) {
                ITaggable taggable = (ITaggable) editObj;
                compositeUndoable.addTask(d_tags.getUpdateTagsTask(d_mediator, taggable));
            }

            for (Task undoTask : additionalSaveTasks) {
                compositeUndoable.addTask(undoTask);
            }

            d_mediator.getTaskManager().exec(compositeUndoable, Intl.intl("Add Object"));
        }
        else if (d_type == EDIT) {
            // In EDIT mode, imprint tasks built from the original-to-copy map come first, then
            // editor tasks, then the tag update on the flattened taggable objects.
            CompositeTask<PyroMod> compositeUndoable = new CompositeTask<>(d_mediator);
            compositeUndoable.addTasks((Collection) IImprintable.generateTasks(imprintableObjs));

            for (Task undoTask : additionalSaveTasks) {
                compositeUndoable.addTask(undoTask);
            }

            compositeUndoable.addTask(d_tags.getUpdateTagsTask(d_mediator,
                                                               Hierarchy.flatten(shallowObjs, ITaggable.class)));

            // Only top-level objects whose parent differs from the chosen group are moved, and
            // they are placed after the group's existing members; for example with 3 selected and
            // 1 already in the group, 2 are moved.
            if (newParent != null) {
                List<IPyroObject> moveObjs = new ArrayList<>();

                for (IPyroObject obj : shallowObjs) {
                    if (obj.getParent() != newParent) {
                        moveObjs.add(obj);
                    }
                }

                if (!moveObjs.isEmpty()) {
                    compositeUndoable.addTask(new ReorderObjectsTask(newParent,
                                                                     newParent.getMembers().size(),
                                                                     moveObjs));
                }
            }

            d_mediator.getTaskManager().exec(compositeUndoable, Intl.intl("Edit Obstructions"));
        }
    }

    /**
     * Returns false at the first object whose parent differs, compared with Objects.equals; an
     * empty collection yields true, because 0 matches equals size 0.
     */
    private boolean sameParent(Composite<? extends IPyroObject> parent,
                               Collection<? extends IPyroObject> objs) {
        int numEqual = 0;

        for (IPyroObject o : objs) {
            IPyroObject p = o.getParent();

            if (Objects.equals(p, parent)) {
                numEqual++;
            }
            else {
                return false;
            }
        }

        if (numEqual == objs.size()) {
            return true;
        }

        return false;
    }

    /**
     * Splits the objects into two lists: those of the editor's type that the editor calls
     * controllable, and all the rest. Requires d_objEditor to be non-null.
     */
    @SuppressWarnings("unchecked")
    private Pair<Collection<IModelObj>, Collection<IModelObj>> filterControllableObjs(Collection<? extends IModelObj> deepObjs) {
        Predicate<IModelObj> controlFilter = new Predicate<IModelObj>() {
            @Override
            public boolean test(IModelObj o) {
                return d_objEditor.getType().isInstance(
                        o) && d_objEditor.isControllable(o);
            }
        };

        return new Pair<>((Collection<IModelObj>) (Collection<?>) theUtil.filter(deepObjs, controlFilter),
                          (Collection<IModelObj>) (Collection<?>) theUtil.filter(deepObjs,
                                                                                 controlFilter.negate()));
    }

    /**
     * Keeps the signal-sink objects, collects their input pins, and returns only the OneLogicInPin
     * ones.
     */
    @SuppressWarnings({"unchecked",
                       "rawtypes"})
    private Collection<OneLogicInPin> getEventPins(Collection<? extends IModelObj> deepObjs) {
        return (Collection) theUtil.filter(Util.getInputPins(theUtil.filter(deepObjs,
                                                                            ISignalSink.class).iterator()),
                                           OneLogicInPin.class);
    }

}
