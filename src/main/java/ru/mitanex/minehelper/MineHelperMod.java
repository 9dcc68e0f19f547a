/*
 * Fabric entry point that defines the mod id and the shared logger used by the license service,
 * and logs one line at startup.
 */
package ru.mitanex.minehelper;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MineHelperMod implements ModInitializer {
	public static final String MOD_ID = "minehelper";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		LOGGER.info("MineHelper mod initialized");
	}
}
