// Stand-in for NeoForge's SPI (not served here): a loaded mod's id and version.
package net.neoforged.neoforgespi.language;

public interface IModInfo {

    String getModId();

    String getVersion();
}
