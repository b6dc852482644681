package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.Predicate;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.util.ANameSorter;
import eltabex.util.Util;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

/** ComboBox to display the objects of a manager */
public class PyroComboBox <T extends IPyroObject>
						extends guiComboBox <T>
						implements IEventObserver {
	private static final long serialVersionUID = -5876637113437920205L;
	
	private final Class <T> d_objType;
	private final IPyroObject d_manager;
	private final String d_nullName;
	
	/** A predicate on T that will filter out results */
	private Predicate <T> d_filter;
	
	private boolean d_includeImplicitObjs;
	
	public PyroComboBox (IPyroObject manager, Class <T> objType) {
		// The (T) cast selects the defObj constructor instead of the nullName one.
		this (manager, (T) null, objType);
		// Replaces the null default with the first object of the type; a null entry is skipped
		// because isInstance(null) is false.
		selectFirstInstance();
	}
	
	public PyroComboBox (IPyroObject manager, String nullName, Class <T> objType) {
		this (manager, null, nullName, objType);
		selectFirstInstance();
	}
	
	public PyroComboBox (IPyroObject manager, T defObj, Class <T> objType) {
		this (manager, defObj, null, objType);
	}
	
	public PyroComboBox (IPyroObject manager, T defObj, String nullName, Class <T> objType) {
				
		d_manager = manager;
		d_objType = objType;
		d_nullName = nullName;
		d_filter = Filters.<T>acceptAll();
		
		//use our own renderer that shows the objects by name; a null entry
		//gets the nullName, if there is one
		setRenderer (createRenderer ());
		// getObjList is overridable and runs here, inside the constructor, so an override sees its
		// subclass's instance fields still unset; only static state is usable.
		Collection <?> objList = getObjList ();
		
		setModel (createModel (objList.toArray(new Object [objList.size()])));
		
		setSelectedItem (defObj);

		// Without a domain no observer is registered, so the list never refreshes on changes.
		if (manager.getDomain() != null)
			((PyroMod)manager.getDomain()).getEvents ().addObserver(this);
		
		// Keeps the box from shrinking below the size it needs for its initial content.
		setMinimumSize (getPreferredSize ());
	}
	
	protected void selectFirstInstance () {
		for (int m = 0; m < getModel ().getSize (); m++){
			Object obj = getModel ().getElementAt(m);
			if (d_objType.isInstance (obj)) {
				setSelectedIndex (m);
				break;
			}
		}
	}
	
	protected ComboBoxModel createModel (Object [] items) {
		return new DefaultComboBoxModel<Object>(items);
	}
	
	public IPyroObject getManager () {
		return d_manager;
	}

	public Predicate <T> getFilter () {
		return d_filter;
	}
	
	public void setFilter (Predicate <T> filter) {
		// A null filter is rejected only when assertions are enabled.
		assert filter != null;
		d_filter = filter;
		// A new filter rebuilds the list at once and may change the selection.
		updateList ();
	}
	
	protected ListCellRenderer createRenderer() {
		return new UniqueObjCBRenderer();
	}
	
	protected class UniqueObjCBRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = -4890010126789220647L;

		 @Override
		 public Component getListCellRendererComponent(JList list,
				 					Object value,
				 					int index,
				 					boolean isSelected,
				 					boolean cellHasFocus) {
			 
			 // Components in the model are drawn as themselves.
			 if (value instanceof Component)
				 return (Component)value;
			 			 
			super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			
			String name;
			
			if (value == null) {
				// With no nullName, a null entry keeps the blank text set by the default renderer.
				if (d_nullName == null)
					return this;
				else	
					name = d_nullName;
			}
			else if (d_objType.isInstance(value)) {
				name = getObjName (d_manager, (T)value);
			}
			else
				name = value.toString();
			 
			 setText(name);
			 
			 return this;
		 }
	}
	
	/** Returns the name that should be used to display the given object.  The
	 *  default implementation forwards to {@link Util#getName}.
	 * @param manager the manager that the object belongs to
	 * @param val the object to display
	 */
	protected String getObjName (IPyroObject manager, T val) {
		return Util.getName(val);
	}
	
	protected Collection <?> getDefaultList () {
		Comparator <T> comparator = new ANameSorter<T> () {
			@Override
			protected String getName(T o) {
				return getObjName (d_manager, o);
			}
		};
		
		// Members of the type are collected through the manager's hierarchy and the filter, then
		// sorted by display name, so an override of getObjName also changes the order.
		Collection <T> coll = Hierarchy.flatten(d_manager.getMembers (),
				d_objType,
				d_filter);
        Collection <T> sortedObjs = theUtil.sort(comparator, coll);
        
        return sortedObjs;
        
	}
	
	protected Collection <?> getObjList () {
		Collection <?> sortedObjs = getDefaultList ();

        if (d_nullName != null) {
	        ArrayList <Object> objs = new ArrayList <Object> (sortedObjs.size()+1);
	        // The leading null is the entry that is displayed with the nullName.
	        objs.add(null);
	        objs.addAll(sortedObjs);
	        return objs;
        }
        else {
        	return sortedObjs;
        }
	}
	
	private T findFirstInstance (Collection <?> objs) {
		for (Object obj : objs) {
			if (d_objType.isInstance(obj))
				return d_objType.cast(obj);
		}
		
		return null;
	}
	
	private  boolean isInList (Collection <?> objs, T obj) {
		for (Object o : objs) {
			// Identity, not equals: a distinct but equal object counts as absent.
			if (obj == o)
				return true;
		}
		return false;
	}
	
	/** This will update the list of items of this combo box.  If the current
	 * selection is in the list afterwards it will be restored without firing
	 * the action and item listeners, which are removed during the update and
	 * added again afterwards.  Otherwise the first item of the object type in
	 * the list will be selected.
	 */
	protected void updateList () {
		// if nothing is selected then just continue with null
		// this works because the selection can only change if the item
		// is in the list.
		T selectedItem = (T)getSelectedItem();
		
		Collection <?> objList = getObjList ();
		Object newSelectedItem;
		
		//if we cannot keep the selected entry, select first item in list
		if (selectedItem != null && !isInList (objList, selectedItem)) {
			newSelectedItem = findFirstInstance(objList);
		}
		else {
			newSelectedItem = selectedItem;
		}
		
		setModel (createModel (objList.toArray(new Object [objList.size()]
		                                                   )));
		
		// A changed selection is set normally and notifies listeners; an unchanged one is restored
		// silently below.
		if (newSelectedItem != selectedItem) {
			setSelectedItem (newSelectedItem);
		}
		else {
			// prevent selection event
			boolean isAlreadyModified = isModified();
			
			ActionListener [] alisteners = getActionListeners ();
			ItemListener [] ilisteners = getItemListeners ();
			
			for (ActionListener listener : alisteners) {
				removeActionListener (listener);
			}
			
			for (ItemListener listener : ilisteners) {
				removeItemListener (listener);
			}

			// The new model starts with its own first item selected, so the previous selection
			// must be set again.
			setSelectedItem (newSelectedItem);
			
			for (ActionListener listener : alisteners) {
				addActionListener (listener);
			}
			
			for (ItemListener listener : ilisteners) {
				addItemListener (listener);
			}
			
			// Restores the modified flag as it was before the silent reselect.
			setModified(isAlreadyModified);
		}
	}


	@Override
	public void update(Events events) {
		// Rebuilds on any event for the object type or for the manager's class.
		if (!events.getAffectedChannels(d_objType).isEmpty() ||
			!events.getAffectedChannels(d_manager.getClass()).isEmpty())
			updateList();
	}
}
