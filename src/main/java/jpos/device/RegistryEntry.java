/*
 * Pairs a registry key with the device link it names.
 */
package jpos.device;

final class RegistryEntry {
	
	public String key = null;
	public AbstractDevice device = null;

	RegistryEntry() {}
	
}
