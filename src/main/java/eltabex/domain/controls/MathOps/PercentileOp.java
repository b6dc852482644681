/*
 * Holds a single percentile setting for a one-input math operation and includes it in equality and
 * hashing alongside the superclass state.
 */
package eltabex.domain.controls.MathOps;

import eltabex.Intl;

public class PercentileOp extends ASingleInputMathOp {
	static final long serialVersionUID = (long)1;
	
	private double d_percentile;
	
	public double getPercentile() { return d_percentile; }
	public void setPercentile(double percentile) { d_percentile = percentile; }
	
	@Override
	public String getDefaultName() { return Intl.intl("percentile"); }
	@Override
	public boolean equals(Object obj) {
		// The double is compared with ==, so a NaN percentile never equals another one.
		return obj instanceof PercentileOp && super.equals(obj) && d_percentile == ((PercentileOp)obj).d_percentile;
	}
	@Override
	public int hashCode() { return super.hashCode() - 927268416 + Double.hashCode(d_percentile); }
	@Override
	public boolean isEquiv(Object obj) { return equals(obj); }
}
