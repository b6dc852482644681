/*
 * Defines a model error that carries a severity level, a cause text, a text for the action taken,
 * and the model objects involved. makeWarningReport builds a report whose third column is filled
 * by getWarningInfo, which joins the names of those objects.
 */
package eltabex.domain;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import eltabex.Intl;

import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class SimError extends Warning {
	
	/**
	 * Severity levels of a simulation error.
	 */
	public enum Level implements Comparable<Level> {
        /**
         * Severity numbers rank the levels: CRITICAL at 10 is above MODERATE at 5.
         */
        MODERATE(Intl.intl("Warning"), 5),
        CRITICAL(Intl.intl("Error"),   10);

		public final String label;
		public final int severity;

		Level(String label, int       severity) {
			this.label    = label;
			this.severity = severity;
		}

	}
	
	/**
	 * Column id that getWarningInfo answers itself; any other id goes to Warning.
	 */
	public static final int WARNINGINFO_OBJS = 2;


    public final Level level;


	public final Set<? extends IPyroObject> causeObjs;
	/// description of the cause of the error
	public final String cause;


	/// Description of what was done to fix it if anything, NOT eventual ways it 'can be fixed'
	public final String fix;
	
	
	
	public SimError(Level t, String cs, String fi, IPyroObject ...o) { this(t, cs, fi, Arrays.asList(o)); }
	public SimError(Level t, String cs, String fi, Collection<? extends IPyroObject> o) {
		super(cs, fi);

		this.level    = t;
		this.cause    = cs;
		this.fix      = fi;
		// A Set argument is kept as given; any other collection is copied into a
		// LinkedIdentityHashSet.
		this.causeObjs = (o instanceof Set<? extends IPyroObject>) ?
			(Set<? extends IPyroObject>) o : new LinkedIdentityHashSet((Collection) o);
	}
	
	
	public String format() { return String.format(Intl.intl("%1$s: %2$s"), level.label, cause); }
	
	@Override
	public Comparable<?> getWarningInfo(int type) {
		if (type == WARNINGINFO_OBJS) {
			// Objects that are not INamed give an empty name, so a named "A" and one unnamed
			// object join as "A; ".
			List<String> strs = causeObjs.stream().map(o -> o instanceof INamed n ? n.getName() : "")
				.collect(Collectors.toList());
			return guiUtil.escapeHTML(String.join("; ", strs));
		}
		else
			return super.getWarningInfo(type);
	}
	
	public static WarningReport<SimError> makeWarningReport() {
		return new WarningReport(SimError.class, new int[] { 0, 1, WARNINGINFO_OBJS },
				new String[]{Intl.intl("Message"), Intl.intl("Action Taken"), Intl.intl("Components")}, 0);
	}
	
} ;
