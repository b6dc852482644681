/*
 * A measurement stat that adds no fields or behaviour of its own.
 */
package eltabex.legacy.v172.domain.output;

/**
 * Gas measurement stat
 */
public class GasMsrStat extends AMsrStat {

    static final long serialVersionUID = 1L;

}
