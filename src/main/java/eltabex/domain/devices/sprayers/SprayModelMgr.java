package eltabex.domain.devices.sprayers;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;

/**
 * The spray models of the model.
 */
public class SprayModelMgr extends Composite<SprayModel> {
    static final long serialVersionUID = 1L;

    public SprayModelMgr() {
        super(Intl.intl("Spray Models"), SprayModel.class);
    }

    /** Adds, if missing, a water spray of the first liquid particle of parts. */
    public void addDefaults(ParticleList parts) {
        Particle water = first(parts);
        if (water != null)
            addDefault(new SprayModel(Intl.intl("Water Spray"), water));
    }

    /** The first spray model of the first liquid particle of parts, or null. */
    public SprayModel getDefaultWaterSpray(ParticleList parts) {
        Particle water = first(parts);
        return flatten(m -> water != null && m.getParticle() == water).stream().findFirst().orElse(null);
    }

    /** The first liquid particle of parts, or null. */
    public static Particle first(ParticleList parts) {
        return parts.flatten(p -> p.isType(Particle.Type.LIQUID)).stream().findFirst().orElse(null);
    }
}
