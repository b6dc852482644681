package eltabex.gui.actions;

import java.awt.EventQueue;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import javax.swing.Icon;

import eltabex.EltaBex;
import eltabex.PyroMod;

import thunderheadeng.gui.guiAction;
import thunderheadeng.util.IEventObserver;

/**
 * An action whose enabled state follows the open model: {@link #updateEnabled()} runs after every change
 * of the model (its selection included).
 */
public abstract class ComponentSensitiveAction extends guiAction {
    private static final long serialVersionUID = 1L;

    private static final Map<guiAction, BiConsumer<guiAction, PyroMod>> s_actions = new WeakHashMap<>();
    private static final IEventObserver s_observer = events -> EventQueue.invokeLater(ComponentSensitiveAction::updateAll);
    private static PyroMod s_observed;

    public ComponentSensitiveAction(String name) {
        this(name, null);
    }

    public ComponentSensitiveAction(String name, Icon icon) {
        super(name, icon);
        follow(this, (a, mod) -> a.updateEnabled());
    }

    /**
     * Has any action's enabled state follow the open model as well: updater runs with the action and the
     * model after every change of it.
     * @return action
     */
    @SuppressWarnings("unchecked")
    public static <A extends guiAction> A follow(A action, BiConsumer<? super A, PyroMod> updater) {
        synchronized (s_actions) {
            s_actions.put(action, (BiConsumer<guiAction, PyroMod>) updater);
        }
        updateAll();
        return action;
    }

    /**
     * Brings the enabled state of every such action up to date, and follows the program's open model
     * from now on (call it when the open model is replaced).
     */
    public static void updateAll() {
        PyroMod mod = EltaBex.getAppOpt().map(EltaBex::getMediator).orElse(null);
        if (mod != s_observed) {
            if (s_observed != null) {
                s_observed.getEvents().removeObserver(s_observer);
            }
            s_observed = mod;
            if (mod != null) {
                mod.getEvents().addObserver(s_observer);
            }
        }
        if (mod == null) {
            return;
        }
        synchronized (s_actions) {
            new LinkedHashMap<>(s_actions).forEach((a, updater) -> updater.accept(a, mod));
        }
    }
}
