/*
 * Holds the settings of a single-input PID math operation: a target value and the proportional,
 * integral and derivative gains. All of them are plain doubles that start at 0.0 and are reached
 * through simple getters and setters.
 */
package eltabex.domain.controls.MathOps;

import eltabex.Intl;

public class PIDControllerOp extends ASingleInputMathOp {

	static final long serialVersionUID = (long)1;
	
	private double d_propGain, d_intGain, d_derivGain;
	private double d_targetValue;
	
	public void setTargetValue(double tv) { d_targetValue = tv; }
	public double getTargetValue() { return d_targetValue; }
	
	public void setProportionalGain(double P) { d_propGain = P; }
	public double getProportionalGain() { return d_propGain; }
	
	public void setIntegralGain(double I) { d_intGain = I; }
	public double getIntegralGain() { return d_intGain; }
	
	public void setDerivativeGain(double D) { d_derivGain = D; }
	public double getDerivativeGain() { return d_derivGain; }
	
	@Override
	public String getDefaultName() { return Intl.intl("pid"); }
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PIDControllerOp))
			return false;
		
		PIDControllerOp op = (PIDControllerOp)obj;
		// Values are compared with ==, so a NaN setting never equals itself, and 0.0 equals -0.0.
		return super.equals(obj) && d_propGain == op.d_propGain &&
				d_derivGain == op.d_derivGain && d_intGain == op.d_intGain &&
				d_targetValue == op.d_targetValue;
	}
	
	@Override
	public int hashCode() {
		// The target value is left out of the hash, so operations that differ only in target share
		// a hash code.
		return super.hashCode() + 148135147 + Double.hashCode(d_propGain) + Double.hashCode(d_intGain) + Double.hashCode(d_derivGain);
	}
	
	@Override
	public boolean isEquiv(Object obj) { return equals(obj); }
}
