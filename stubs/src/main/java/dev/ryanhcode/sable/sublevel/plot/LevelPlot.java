// Stand-in for Sable: the chunks of the level that hold a sub-level's blocks.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.ArrayList;
import java.util.List;

public class LevelPlot {
    private final List<PlotChunkHolder> loaded = new ArrayList<>();

    public List<PlotChunkHolder> getLoadedChunks() {
        return loaded;
    }
}
