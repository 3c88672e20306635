// Stand-in for Iris (an earlier version): draws the player's hand (a mixin target here).
package net.irisshaders.iris.pathways;

public class HandRenderer {
    private boolean renderingSolid;
}
