// Stand-in for FML (not served here): marks the events posted on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {}
