// Stand-in for Minecraft: the level the client shows.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
    }

    public ClientLevel(int minY, int height) {
        super(minY, height);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }
}
