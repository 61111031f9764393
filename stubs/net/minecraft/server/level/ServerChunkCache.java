// Stand-in for Minecraft (not served here): a level's loaded chunks.
package net.minecraft.server.level;

public class ServerChunkCache {

    private final int loadedChunks;

    public ServerChunkCache(int loadedChunks) {
        this.loadedChunks = loadedChunks;
    }

    public int getLoadedChunksCount() {
        return loadedChunks;
    }
}
