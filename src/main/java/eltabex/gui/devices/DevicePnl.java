/*
 * Builds a Swing form for editing one or more devices of type T. It arranges optional name, tags
 * and geometry sections, chosen by option bits, and alarm, trip-flag and control-input sections,
 * chosen by the device type, around the data panel of an IDevcEditor. Callers are expected to call
 * load with a non-empty selection, then validateData, then save and getBundledUpdates. load keeps
 * the selection in d_loadedObj, which validation checks against. With several devices, a section
 * shows a value only when they agree, and save pushes each section's values back onto the devices
 * it is given, creating fresh ones through the editor when there are none.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JSeparator;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.IDetector;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tags.ITaggable;
import eltabex.gui.IGridBagAdder;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.geom.AttachedPointGeomEditor;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.guiListBuilder;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public class DevicePnl<T extends IDevice> extends guiPanel {
	private static final long serialVersionUID = 1967996334902404556L;

	/**
	 * bit flag used to indicate that this panel should have a name panel
	 */
	public static final int OPT_NAME = 0x1;
	/**
	 * bit flag used to indicate that this panel should have a geometry panel
	 */
	public static final int OPT_GEOM = 0x2;
	/**
	 * bit flag used to indicate that this panel should have a tags panel
	 */
	public static final int OPT_TAGS = 0x4;

	/**
	 * optional flags to enable all fields for this device
	 */
	public static final int OPT_ALL = OPT_NAME | OPT_GEOM | OPT_TAGS;

	/**
	 * Kept only to be returned by getDevcType; the constructor's type checks use the parameter
	 * directly.
	 */
	private final Class<T> d_type;
	private final IDevcEditor<T> d_editor;

	private final NamePnl d_namePnl;
	private final TagsPnl d_tagPnl;
	/**
	 * Null unless OPT_GEOM is set, and also when the editor's createGeomEditor returns null; load,
	 * save and validateData then skip geometry entirely.
	 */
	private final IGeomEditor<? extends IGeom> d_geomEditor;
	/**
	 * Each of these three sections exists only when T implements the matching interface, so in
	 * load and save a non-null panel means the devices are cast to that interface.
	 */
	private final AlarmInfoPanel d_alarmPanel;
	private final TripFlagsPanel d_tripFlagsPanel;
	private final ControlSelPnl d_eventPanel;

	/**
	 * Selection passed to the last load call; stays null on a panel never loaded, which
	 * validateData treats as a new device.
	 */
	private Collection<T> d_loadedObj;

	/**
	 * Filled by the constructor with sections that both lay themselves out and implement
	 * Validateable, in layout order; validateData runs them in that order.
	 */
	private List<Validateable> d_toValidate = new ArrayList<Validateable>();

	public DevicePnl(PyroMod pyMod, Class<T> type, IDevcEditor<T> editor, int options) {

		d_editor = editor;
		d_type = type;

		// Option bits decide the optional sections; e.g. options 0x3 (OPT_NAME | OPT_GEOM) gives
		// name and geometry but no tags panel.
		d_geomEditor = test(options, OPT_GEOM) ? d_editor.createGeomEditor() : null;
		d_namePnl = test(options, OPT_NAME) ? new NamePnl(pyMod, editor.getDefName()) : null;
		d_tagPnl = test(options, OPT_TAGS) ? new TagsPnl() : null;
		d_alarmPanel = IMeasurer.class.isAssignableFrom(type) ? editor.createAlarmPanel() : null;
		d_tripFlagsPanel = IDetector.class.isAssignableFrom(type) ? editor.createTripPanel() : null;
		// The control-input panel receives the name panel, which is null when OPT_NAME is not set.
		d_eventPanel = ISignalSink.class.isAssignableFrom(type) ? editor.createCtrlInputPanel(pyMod, d_namePnl) : null;

		// Fixed top-to-bottom order: name, tags, control input, the editor's data panel, then
		// alarm, trip flags and geometry with separators between them; sections that were not
		// built are added as null.
		guiListBuilder<Object> panels = new guiListBuilder<Object>();

		panels.add(d_namePnl);
		panels.add(d_tagPnl);
		panels.add(d_eventPanel);
		panels.add(editor.getDataPanel());
		panels.addSeparator();
		panels.add(d_alarmPanel);
		panels.addSeparator();
		panels.add(d_tripFlagsPanel);
		panels.addSeparator();
		panels.add(d_geomEditor);

		GridBagHelper gb = new GridBagHelper(this);

		for (Object panel : panels.finalizeList()) {
			// Sections that lay themselves out are handed the helper; plain Swing components get a
			// full-width row instead.
			if (panel instanceof IGridBagAdder) {
				((IGridBagAdder) panel).add(gb);
				if (panel instanceof Validateable) {
					d_toValidate.add((Validateable) panel);
				}
			} else if (panel instanceof Component) {
				gb.addFilledRow((Component) panel);
			} else if (panel == null) {
				// null entries mark separators
				gb.addFilledRow(new JSeparator());
			}
		}

		gb.finalizeRows();

		// I don't know why we have to force a minimum panel size here....
		if (d_eventPanel != null) {
			// Only the width is constrained; height 0 leaves vertical sizing to the layout.
			this.setMinimumSize(new Dimension(400, 0));
		}

	}

	public IDevcEditor<T> getDevcEditor() {
		return d_editor;
	}

	public Class<T> getDevcType() {
		return d_type;
	}

	/**
	 * True only when every bit of flag is set in flags; e.g. test(0x5, OPT_GEOM) is (5 & 2) == 2,
	 * which is false.
	 */
	private static final boolean test(int flags, int flag) {
		return (flags & flag) == flag;
	}

	/**
	 * The collection must be non-empty, since its first element is read unconditionally. Each
	 * device is cast to the interface of every section that exists. Each section that loads sets
	 * loaded, and the final assertion requires at least one to have done so.
	 */
	public void load(Collection<T> devices) {
		boolean loaded = false;

		boolean isSingleDevc = devices.size() == 1;
		T first = devices.iterator().next();

		// name

		if (d_namePnl != null) {

			// With three devices the field shows the localized form of "<3 Devices Selected>" and
			// is made read-only, so no single name can be typed for the group.
			String multiStr = String.format(Intl.intl("<%s Devices Selected>"), devices.size());
			d_namePnl.load(isSingleDevc ? first.getName() : multiStr);

			d_namePnl.getNameField().setEditable(isSingleDevc);

			loaded = true;

		}

		// tags

		Collection<ITaggable> tagView = devices.stream().filter(obj -> obj instanceof ITaggable)
				.map(obj -> (ITaggable) obj).collect(Collectors.toList());

		// containsAll holds only when every device is ITaggable, so a mixed selection leaves the
		// tags panel untouched.
		if (d_tagPnl != null && tagView.containsAll(devices)) {
			d_tagPnl.load(tagView);
			loaded = true;
		}

		// data

		d_editor.load(devices);

		// event panel

		if (d_eventPanel != null) {

			if (d_namePnl != null) {
				d_eventPanel.setNameSrc(d_namePnl.getNameField(), devices);
			}

			// Each device is taken as an ISignalSink whose input pin is a OneLogicInPin; a pin
			// that tests equal across the selection is loaded, otherwise an empty list is.
			IInPin firstInPin = ((ISignalSink) first).getInputPin();

			if (DeviceEditorUtil.testIfAllElementsAreEqual(
					devices.stream().map(t -> ((ISignalSink) t).getInputPin()), firstInPin)) {
				d_eventPanel.load(Arrays.asList((OneLogicInPin) firstInPin));
			} else {
				d_eventPanel.load(Collections.emptyList());
			}
			loaded = true;
		}

		if (d_alarmPanel != null) {

			// Same element as first; only measurement 0 is consulted, and the assertions expect
			// exactly one measurement per device.
			T d = devices.iterator().next();

			if (d instanceof IMeasurer) {

				IMeasurer msr = (IMeasurer) d;

				if (DeviceEditorUtil.testIfAllElementsAreEqual(
						devices.stream().map(e -> ((IMeasurer) e).getMsrInfo(0).getAlarmInfo()),
						((IMeasurer) d).getMsrInfo(0).getAlarmInfo())) {

					assert msr.getNumMeasurements() == 1;

					// Equal alarms may all be null; then the panel gets a null alarm rather than
					// the first device's info.
					if (devices.stream().allMatch(e -> ((IMeasurer) e).getMsrInfo(0).getAlarmInfo() == null)) {
						d_alarmPanel.load(msr.getQuantity(0), null);
					} else {
						d_alarmPanel.load(msr.getQuantity(0), msr.getMsrInfo(0).getAlarmInfo());
					}
					loaded = true;
				} else {

					// differing alarms: the panel is loaded empty only when not all
					// measurements are enabled and none has an alarm; otherwise it is
					// loaded with a tri-state checkbox.

					if (!(devices.stream().allMatch(e -> ((IMeasurer) e).getMsrInfo(0).isEnabled())
							|| devices.stream()
									.anyMatch(e -> ((IMeasurer) e).getMsrInfo(0).getAlarmInfo() != null))) {

						d_alarmPanel.load(msr.getQuantity(0), null);
					} else {
						assert msr.getNumMeasurements() == 1;
						// The extra true argument selects the mixed display; save later reads the
						// checkbox state to decide whether to clear alarms.
						d_alarmPanel.load(msr.getQuantity(0), null, true);
						loaded = true;

					}
				}

				// Applied after every branch, so the editor decides whether the alarm section can
				// be edited.
				d_alarmPanel.setEnabled(d_editor.enableAlarmPanel());
			}
		}

		if (d_tripFlagsPanel != null && (first instanceof IDetector)) {

			// One flag value per detector in iteration order; e.g. two detectors with flags 1 and
			// 3 give {1, 3}, leaving the panel to reconcile differences.
			int[] flags = devices.stream().map(e -> ((IDetector) e).getTripFlags()).mapToInt(i -> i).toArray();

			d_tripFlagsPanel.load(flags);
			loaded = true;
		}

		if (d_geomEditor != null) {

			// Null values are enabled before loading so the point editors can accept an empty
			// value for the selection.
			if (d_geomEditor instanceof FreePointGeomEditor) {
				((FreePointGeomEditor) d_geomEditor).allowNullValues(true);
			}

			if (d_geomEditor instanceof AttachedPointGeomEditor) {
				((AttachedPointGeomEditor) d_geomEditor).allowNullValues(true);
			}

			d_geomEditor.load(devices);
			loaded = true;
		}

		assert loaded;

		// Stored only after every section has loaded, so an exception part way through leaves the
		// previous selection in place.
		d_loadedObj = devices;

	}

	/**
	 * Returns the collection actually written: a null collection, or one holding only nulls, is
	 * replaced by the editor's create result, so callers must use the return value. The name is
	 * applied first and geometry last.
	 */
	public Collection<T> save(Collection<T> devices) {

		// has to handle case where object is "new" (all null)

		if (devices == null || devices.stream().allMatch(Objects::isNull)) {
			// has to be "new"
			devices = d_editor.create();
		}

		// When the name panel yields an empty Optional, every device keeps its current name.
		if (d_namePnl != null && d_namePnl.save().isPresent()) {

			String name = d_namePnl.save().get();

			for (T d : devices) {
				d.setName(name);
			}
		}

		d_editor.save(devices);

		// Each device's own input pin receives the panel's settings, then changedEvt is fired for
		// that device.
		if (d_eventPanel != null && devices.stream().allMatch(e -> e instanceof ISignalSink)) {

			for (T device : devices) {

				d_eventPanel.save(Arrays.asList((OneLogicInPin) ((ISignalSink) device).getInputPin()));
				device.changedEvt();
			}
		}

		if (d_alarmPanel != null && devices.stream().allMatch(e -> e instanceof IMeasurer)) {

			T devc = devices.iterator().next();

			assert ((IMeasurer) devc).getNumMeasurements() == 1;

			// Checkbox state is read before save; when save yields no alarm, state 0 clears the
			// alarm on every device, while any other state leaves existing alarms as they are.
			int CBstate = d_alarmPanel.getEnableAlarmCBState();
			// next the value:
			Optional<AlarmInfo> info = d_alarmPanel.save();

			if (info.isPresent()) {
				for (T m : devices) {
					((IMeasurer) m).getMsrInfo(0).setAlarmInfo(info.get());
					IMeasurer msr = (IMeasurer) m;

					assert IntStream.range(0, msr.getNumMeasurements())
							.mapToObj(i -> msr.getMsrInfo(i).getAlarmInfo())
							.allMatch(alarm -> Objects.equals(alarm, msr.getMsrInfo(0).getAlarmInfo()));
				}
			} else {
				if (CBstate == 0) {
					for (T m : devices) {
						((IMeasurer) m).getMsrInfo(0).setAlarmInfo(null);
					}
				}
			}
		}

		if (d_tripFlagsPanel != null) {

			// Non-detectors are filtered out instead of cast, unlike the sections above.
			List<IDetector> detectors = devices.stream().filter(obj -> obj instanceof IDetector)
					.map(obj -> (IDetector) obj).toList();

			d_tripFlagsPanel.save(detectors);

		}
		if (d_geomEditor != null) {
			d_geomEditor.save(devices);

			for (T devc : devices) {
				// Runs after the geometry editor writes, so each device's new geometry is replaced
				// by whatever bakeIfRecommended returns.
				devc.setGeom(devc.getGeom().bakeIfRecommended());
			}
		}

		return devices;
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {

		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}

		if (d_loadedObj == null) {
			// if there is no loaded object then we definitely have
			// valid data.. just starting a new object
			return true;
		}

		for (Validateable v : d_toValidate) {
			if (!v.validateData(showWarn, allowModify)) {
				return false;
			}
		}

		if (!d_editor.validateData(this, d_loadedObj, showWarn, allowModify)) {
			return false;
		}

		if (d_geomEditor != null) {
			if (!d_geomEditor.validateData(d_loadedObj, showWarn, allowModify)) {
				return false;
			}
		}

		if (d_eventPanel != null) {
			if (!d_eventPanel.validateData(this, d_loadedObj, showWarn, allowModify)) {
				return false;
			}

		}

		return true;
	}

	/**
	 * Tag changes are not written by save; they come back as a Task from the tags panel for the
	 * caller to run, or EmptyTask.INSTANCE when there is no tags panel.
	 */
	public Task getBundledUpdates(PyroMod domain, Collection<T> devc) {

		if (d_tagPnl != null) {
			Collection<ITaggable> taggables = devc.stream().filter(obj -> obj instanceof ITaggable)
					.map(obj -> (ITaggable) obj).toList();

			assert taggables.containsAll(devc);
			return d_tagPnl.getSaveAction(domain, taggables);
		}
		return EmptyTask.INSTANCE;
	}
}
