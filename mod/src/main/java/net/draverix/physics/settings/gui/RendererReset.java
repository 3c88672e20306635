/*
 * Declares one no-argument reset() for implementers to define.
 */
package net.draverix.physics.settings.gui;

public interface RendererReset {

    void reset();

}
