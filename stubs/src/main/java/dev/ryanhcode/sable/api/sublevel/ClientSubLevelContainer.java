// Stand-in for Sable: the client's sub-levels of a level.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

public class ClientSubLevelContainer extends SubLevelContainer {
    private final List<ClientSubLevel> subLevels = new ArrayList<>();

    @Override
    public List<ClientSubLevel> getAllSubLevels() {
        return subLevels;
    }

    /** Host side: a sub-level arrives. */
    public void add(ClientSubLevel subLevel) {
        subLevels.add(subLevel);
    }
}
