/*
 * Client settings as public static fields, each saved under its own name in the client JSON file
 * by ConfigFile's reflection. The two transient fields, fftOcean and smokeMode, are skipped by
 * that reflection and handled by hand: load reads the plain fields, then smokeMode, then the
 * fftOcean object, and finally pushes the ocean controls into fftOcean, while save writes the
 * plain fields and then adds the two. The getters read the fields directly, so a change to a field
 * takes effect at the next call but reaches the file only on save.
 */
package net.draverix.config;

import com.google.gson.JsonObject;

import net.draverix.physics.settings.blocks.BlockPhysicsType;
import net.draverix.physics.settings.blocks.BlockSetting;
import net.draverix.physics.settings.mobs.MobPhysicsType;
import net.draverix.physics.settings.mobs.MobSetting;
import net.draverix.render.fft.FftOceanSettings;
import net.minecraft.world.level.Level;

public class ConfigClient {
	private static final String FILE = "client";

	// Quick setup
	public static boolean quickSetupNormalComplete = false;
	/**
	 * shouldShowQuickSetup reads only the normal flag, so this one does not bring the wizard back.
	 */
	public static boolean quickSetupProComplete = false;

	// Blocks and mobs
	public static boolean mobPhysics = true;
	public static MobSetting mobSetting = new MobSetting(MobPhysicsType.BLOCKY, 4.0, 3.0, ConfigAnimations.DEFAULT_ANIMATION);
	public static boolean blockPhysics = true;
	public static BlockSetting blockSetting = new BlockSetting(BlockPhysicsType.PARTICLES, 4.0, 3.0, 1.0, ConfigAnimations.DEFAULT_ANIMATION);
	public static double blockPhysicsRange = 32.0;
	public static boolean minecraftBlockBreakParticles = true;
	public static boolean crackPhysicsParticles = true;

	// Weather, wind and others
	public static boolean weatherParticles = true;
	public static boolean windPhysics = true;
	public static boolean snowPhysics = false;
	public static int snowType = 0;
	public static boolean snowSmoothShading = false;
	public static boolean vinePhysics = false;
	public static boolean capePhysics = false;
	public static boolean guiPhysics = false;

	// Ocean
	public static boolean oceanPhysics = false;
	public static float oceanDetail = 0.5F;
	public static int oceanRenderer = 0;
	public static boolean oceanTessellation = false;
	public static boolean oceanRipples = true;
	public static float oceanFoamOpacity = 1.0F;
	public static float oceanParticleAlpha = 1.0F;
	/**
	 * Transient so the field loop skips it; load and save carry it as a nested fftOcean object
	 * instead.
	 */
	public static transient FftOceanSettings fftOcean = new FftOceanSettings();

	// Liquids
	public static boolean liquidPhysics = false;
	public static int liquidComputeAmount = 1;
	public static int liquidComputeMaxParticles = 262144;
	public static float liquidComputeParticleSize = 0.1F;
	public static float liquidComputeShrinkTime = 1.0F;
	public static float liquidComputeViscosity = 0.05F;
	public static float liquidComputeFriction = 0.2F;
	public static float liquidComputeSoundVolume = 1.0F;
	public static double particleLifetimeLiquids = 8.0;
	public static double particleLifetimeVarianceLiquids = 2.0;

	// Fire and smoke
	public static boolean fireVfx = true;
	public static boolean mobFireVfx = true;
	public static boolean smokePhysics = true;
	public static boolean smokeVolumetricPhysics = false;
	public static boolean pixelatedFireAndSmoke = false;
	/**
	 * Also transient: written by its enum name under smokeMode and read back through
	 * SmokeMode.read.
	 */
	public static transient SmokeMode smokeMode = SmokeMode.PIXELATED;
	public static double smokePhysicsRange = 64.0;
	public static int smokeParticleLimit = 4096;
	public static double particleLifetimeSmoke = 10.0;
	public static double particleLifetimeVarianceSmoke = 4.0;
	public static double particleDespawnTimeSmoke = 2.0;
	public static double particleDespawnTimeVarianceSmoke = 1.0;
	public static double particleLifetimeSmokeVolumetric = 12.0;
	public static double particleLifetimeVarianceSmokeVolumetric = 4.0;
	public static double particleDespawnTimeSmokeVolumetric = 3.0;
	public static double particleDespawnTimeVarianceSmokeVolumetric = 1.0;
	public static float smokeFire = 0.3F;
	public static float smokeDensity = 1.0F;
	public static float smokeColorRed = 0.25F;
	public static float smokeColorGreen = 0.25F;
	public static float smokeColorBlue = 0.25F;
	public static float smokeDenseColorRed = 0.1F;
	public static float smokeDenseColorGreen = 0.1F;
	public static float smokeDenseColorBlue = 0.1F;
	public static float fireParticleAmount = 1.0F;
	public static float mobFireParticleAmount = 1.0F;
	public static int fireParticleLimit = 8192;
	public static float fireParticleScale = 1.0F;
	public static float fireOpacityPower = 1.0F;
	public static float fireEmissionPower = 1.0F;

	/** The wizard runs on the title screen until its normal pages have been completed once. */
	public static boolean shouldShowQuickSetup() {
		return !quickSetupNormalComplete;
	}

	public static boolean areFireVfxEnabled() {
		return fireVfx;
	}

	public static boolean areMobFireVfxEnabled() {
		return mobFireVfx;
	}

	public static boolean areAnyFireVfxEnabled() {
		return fireVfx || mobFireVfx;
	}

	public static boolean arePixelatedSmokeEnabled() {
		return smokeMode == SmokeMode.PIXELATED;
	}

	public static boolean areVolumetricSmokePhysicsEnabled() {
		return smokeMode == SmokeMode.VOLUMETRIC;
	}

	public static boolean areOceanPhysicsEnabled() {
		return oceanPhysics;
	}

	public static boolean isSmokeSpawningEnabled(Level level) {
		// A null level always gives false, whatever the mode.
		return smokeMode != SmokeMode.OFF && level != null;
	}

	/** Brings the ocean simulation settings in line with the ocean controls. */
	public static void syncFftOceanSettings() {
		// Only detail and foam opacity come from the controls; the other two arguments are fixed
		// at 1.0.
		fftOcean.applyOceanControls(oceanDetail, 1.0F, 1.0F, oceanFoamOpacity);
	}

	public static void load() {
		JsonObject object = ConfigFile.read(FILE);
		// With no readable file the defaults stay, but fftOcean is still synced so it matches the
		// default controls.
		if (object == null) {
			syncFftOceanSettings();
			return;
		}
		ConfigFile.readFields(ConfigClient.class, object);
		smokeMode = SmokeMode.read(object);
		// A missing or non-object value leaves fftOcean as it was.
		if (object.get("fftOcean") instanceof JsonObject ocean) fftOcean.read(ocean);
		// Runs after fftOcean.read, so the ocean control values are applied after whatever the
		// file's nested object set.
		syncFftOceanSettings();
	}

	public static void save() {
		// writeFields covers only the non-transient fields, hence the two extra properties added
		// next.
		JsonObject object = ConfigFile.writeFields(ConfigClient.class);
		object.addProperty("smokeMode", smokeMode.name());
		object.add("fftOcean", fftOcean.write());
		ConfigFile.write(FILE, object);
	}
}
