package net.draverix.physics;

/** Collects a block entity's geometry into the physics model being built. */
public class BlockEntityVertexConsumer {
    private Model model;

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }
}
