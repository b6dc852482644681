package eltabex.domain.quantity;

/**
 * The phases that a quantity type may be output for.
 */
public enum QuantityType
{
	/**
	 * Only HVAC_DUCT and HVAC_NODE are flagged as HVAC. allQuantTypes() still includes both.
	 */
	GAS(false),
	SOLID(false),
	HVAC_DUCT(true),
	HVAC_NODE(true);

	/** Whether this is an HVAC quantity type. */
	public final boolean hvac;	
	
	private QuantityType(boolean hvac)
	{
		this.hvac = hvac;
	}
}
