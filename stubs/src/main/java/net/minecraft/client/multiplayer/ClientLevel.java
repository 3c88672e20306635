// Stand-in for Minecraft: the level the client shows; its local sounds go to the sound manager.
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

    /** The game's level renderer re-meshes the changed section here (not modelled). */
    @Override
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
    }

    /** Hands the sound to the client's sound manager. */
    @Override
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
        net.minecraft.client.Minecraft.getInstance().getSoundManager()
                .play(new net.minecraft.client.resources.sounds.SimpleSoundInstance(sound, pitch));
    }
}
