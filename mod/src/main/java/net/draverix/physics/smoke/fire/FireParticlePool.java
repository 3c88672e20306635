/*
 * Holds one fire type's particles in a structure of arrays: each per-particle field is its own
 * array, all sharing one capacity and indexed by slot. add hands out slot size, growing every
 * array first when they are full. syncPrevious copies the interpolated fields into their previous
 * twins. Slot numbers are not lasting identities, since a removal moves the last particle into the
 * freed slot. A new field has to be added to allocate, add and removeSwap, and to syncPrevious if
 * it is interpolated, or the arrays fall out of step.
 */
package net.draverix.physics.smoke.fire;

import java.util.Arrays;

/**
 * The particles of one fire type, kept as parallel arrays. Slots 0..size-1 are live; removal swaps
 * the last particle into the freed slot.
 */
final class FireParticlePool {
	/**
	 * Capacity of the first allocation. It doubles from here: 64, 128, 256 and so on.
	 */
	private static final int INITIAL_CAPACITY = 64;

	/**
	 * The fire type all particles in this pool share.
	 */
	final FireParticleType type;
	/**
	 * The count of live particles, and the next slot add returns. It is never above the array
	 * length.
	 */
	int size;
	/**
	 * Positions are kept as doubles for world-scale precision, with previous copies for
	 * interpolation between ticks.
	 */
	double[] x, y, z, previousX, previousY, previousZ;
	/**
	 * Per-particle float state, all arrays of the same length as x. Only velocity, frame and alpha
	 * have previous copies.
	 */
	float[] velocityX, velocityY, velocityZ, previousVelocityX, previousVelocityY, previousVelocityZ, frame, previousFrame, alpha, previousAlpha, sizeX, sizeY, rotation, noiseOffset, selfShadow, axisYx, axisYy, axisYz, pivotY, fuel, temperature, outwardX, outwardY, outwardZ, riseX, riseY, riseZ, flowSpeed, lifetime, phase, drag, sparkTurbulence, age;
	int[] flags, seed;
	/**
	 * The three parts of a normal, one byte each.
	 */
	byte[] normalX, normalY, normalZ;
	/**
	 * The FireFaceKey of each live slot, or null. Freed slots are nulled so that they hold no
	 * reference.
	 */
	FireFaceKey[] owner;

	FireParticlePool(FireParticleType type) {
		this.type = type;
		this.allocate(INITIAL_CAPACITY);
	}

	/**
	 * Creates every array on the first call. Later calls copy the old contents into arrays of the
	 * new capacity, where the added slots start at zero or null. Growing one array without the
	 * others would break the shared-index rule.
	 */
	private void allocate(int capacity) {
		this.x = this.x == null ? new double[capacity] : Arrays.copyOf(this.x, capacity);
		this.y = this.y == null ? new double[capacity] : Arrays.copyOf(this.y, capacity);
		this.z = this.z == null ? new double[capacity] : Arrays.copyOf(this.z, capacity);
		this.previousX = this.previousX == null ? new double[capacity] : Arrays.copyOf(this.previousX, capacity);
		this.previousY = this.previousY == null ? new double[capacity] : Arrays.copyOf(this.previousY, capacity);
		this.previousZ = this.previousZ == null ? new double[capacity] : Arrays.copyOf(this.previousZ, capacity);
		this.velocityX = this.velocityX == null ? new float[capacity] : Arrays.copyOf(this.velocityX, capacity);
		this.velocityY = this.velocityY == null ? new float[capacity] : Arrays.copyOf(this.velocityY, capacity);
		this.velocityZ = this.velocityZ == null ? new float[capacity] : Arrays.copyOf(this.velocityZ, capacity);
		this.previousVelocityX = this.previousVelocityX == null ? new float[capacity] : Arrays.copyOf(this.previousVelocityX, capacity);
		this.previousVelocityY = this.previousVelocityY == null ? new float[capacity] : Arrays.copyOf(this.previousVelocityY, capacity);
		this.previousVelocityZ = this.previousVelocityZ == null ? new float[capacity] : Arrays.copyOf(this.previousVelocityZ, capacity);
		this.frame = this.frame == null ? new float[capacity] : Arrays.copyOf(this.frame, capacity);
		this.previousFrame = this.previousFrame == null ? new float[capacity] : Arrays.copyOf(this.previousFrame, capacity);
		this.alpha = this.alpha == null ? new float[capacity] : Arrays.copyOf(this.alpha, capacity);
		this.previousAlpha = this.previousAlpha == null ? new float[capacity] : Arrays.copyOf(this.previousAlpha, capacity);
		this.sizeX = this.sizeX == null ? new float[capacity] : Arrays.copyOf(this.sizeX, capacity);
		this.sizeY = this.sizeY == null ? new float[capacity] : Arrays.copyOf(this.sizeY, capacity);
		this.rotation = this.rotation == null ? new float[capacity] : Arrays.copyOf(this.rotation, capacity);
		this.noiseOffset = this.noiseOffset == null ? new float[capacity] : Arrays.copyOf(this.noiseOffset, capacity);
		this.selfShadow = this.selfShadow == null ? new float[capacity] : Arrays.copyOf(this.selfShadow, capacity);
		this.axisYx = this.axisYx == null ? new float[capacity] : Arrays.copyOf(this.axisYx, capacity);
		this.axisYy = this.axisYy == null ? new float[capacity] : Arrays.copyOf(this.axisYy, capacity);
		this.axisYz = this.axisYz == null ? new float[capacity] : Arrays.copyOf(this.axisYz, capacity);
		this.pivotY = this.pivotY == null ? new float[capacity] : Arrays.copyOf(this.pivotY, capacity);
		this.fuel = this.fuel == null ? new float[capacity] : Arrays.copyOf(this.fuel, capacity);
		this.temperature = this.temperature == null ? new float[capacity] : Arrays.copyOf(this.temperature, capacity);
		this.outwardX = this.outwardX == null ? new float[capacity] : Arrays.copyOf(this.outwardX, capacity);
		this.outwardY = this.outwardY == null ? new float[capacity] : Arrays.copyOf(this.outwardY, capacity);
		this.outwardZ = this.outwardZ == null ? new float[capacity] : Arrays.copyOf(this.outwardZ, capacity);
		this.riseX = this.riseX == null ? new float[capacity] : Arrays.copyOf(this.riseX, capacity);
		this.riseY = this.riseY == null ? new float[capacity] : Arrays.copyOf(this.riseY, capacity);
		this.riseZ = this.riseZ == null ? new float[capacity] : Arrays.copyOf(this.riseZ, capacity);
		this.flowSpeed = this.flowSpeed == null ? new float[capacity] : Arrays.copyOf(this.flowSpeed, capacity);
		this.lifetime = this.lifetime == null ? new float[capacity] : Arrays.copyOf(this.lifetime, capacity);
		this.phase = this.phase == null ? new float[capacity] : Arrays.copyOf(this.phase, capacity);
		this.drag = this.drag == null ? new float[capacity] : Arrays.copyOf(this.drag, capacity);
		this.sparkTurbulence = this.sparkTurbulence == null ? new float[capacity] : Arrays.copyOf(this.sparkTurbulence, capacity);
		this.age = this.age == null ? new float[capacity] : Arrays.copyOf(this.age, capacity);
		this.flags = this.flags == null ? new int[capacity] : Arrays.copyOf(this.flags, capacity);
		this.seed = this.seed == null ? new int[capacity] : Arrays.copyOf(this.seed, capacity);
		this.normalX = this.normalX == null ? new byte[capacity] : Arrays.copyOf(this.normalX, capacity);
		this.normalY = this.normalY == null ? new byte[capacity] : Arrays.copyOf(this.normalY, capacity);
		this.normalZ = this.normalZ == null ? new byte[capacity] : Arrays.copyOf(this.normalZ, capacity);
		this.owner = this.owner == null ? new FireFaceKey[capacity] : Arrays.copyOf(this.owner, capacity);
	}

	/** Adds a particle with every field reset and returns its slot. */
	int add() {
		// When full, capacity doubles before the new slot is used, so with 64 live particles the
		// 65th add grows the pool to 128.
		if (this.size == this.x.length) this.allocate(this.size * 2);
		// Post-increment: the old size becomes the new slot and size counts it at once.
		int i = this.size++;
		// Each field is reset, because a slot freed by removeSwap or clear still holds the old
		// particle's numeric values.
		this.x[i] = 0.0;
		this.y[i] = 0.0;
		this.z[i] = 0.0;
		this.previousX[i] = 0.0;
		this.previousY[i] = 0.0;
		this.previousZ[i] = 0.0;
		this.velocityX[i] = 0.0F;
		this.velocityY[i] = 0.0F;
		this.velocityZ[i] = 0.0F;
		this.previousVelocityX[i] = 0.0F;
		this.previousVelocityY[i] = 0.0F;
		this.previousVelocityZ[i] = 0.0F;
		this.frame[i] = 0.0F;
		this.previousFrame[i] = 0.0F;
		this.alpha[i] = 0.0F;
		this.previousAlpha[i] = 0.0F;
		this.sizeX[i] = 0.0F;
		this.sizeY[i] = 0.0F;
		this.rotation[i] = 0.0F;
		this.noiseOffset[i] = 0.0F;
		this.selfShadow[i] = 0.0F;
		this.axisYx[i] = 0.0F;
		this.axisYy[i] = 0.0F;
		this.axisYz[i] = 0.0F;
		this.pivotY[i] = 0.0F;
		this.fuel[i] = 0.0F;
		this.temperature[i] = 0.0F;
		this.outwardX[i] = 0.0F;
		this.outwardY[i] = 0.0F;
		this.outwardZ[i] = 0.0F;
		this.riseX[i] = 0.0F;
		this.riseY[i] = 0.0F;
		this.riseZ[i] = 0.0F;
		this.flowSpeed[i] = 0.0F;
		this.lifetime[i] = 0.0F;
		this.phase[i] = 0.0F;
		this.drag[i] = 0.0F;
		this.sparkTurbulence[i] = 0.0F;
		this.age[i] = 0.0F;
		this.flags[i] = 0;
		this.seed[i] = 0;
		this.normalX[i] = (byte) 0;
		this.normalY[i] = (byte) 0;
		this.normalZ[i] = (byte) 0;
		this.owner[i] = null;
		return i;
	}

	/** The previous state (for interpolation) becomes the current one. */
	void syncPrevious(int i) {
		// Only the eight interpolated fields are copied, so afterwards the previous and current
		// state of these match and interpolation shows no movement until the next change.
		this.previousX[i] = this.x[i];
		this.previousY[i] = this.y[i];
		this.previousZ[i] = this.z[i];
		this.previousVelocityX[i] = this.velocityX[i];
		this.previousVelocityY[i] = this.velocityY[i];
		this.previousVelocityZ[i] = this.velocityZ[i];
		this.previousFrame[i] = this.frame[i];
		this.previousAlpha[i] = this.alpha[i];
	}

	/** Removes the particle in slot i, moving the last particle into it. */
	void removeSwap(int i) {
		// Precondition is 0 <= i < size. Calling with an empty pool would drive size to -1 and
		// index owner at -1.
		int last = --this.size;
		// Removing the last slot needs no copy. Any other slot is refilled from the last, which
		// renumbers that particle to i, so a loop removing as it goes must look at slot i again or
		// run from the end.
		if (i != last) {
			// Every field array is copied, so the moved particle keeps all of its state.
			this.x[i] = this.x[last];
			this.y[i] = this.y[last];
			this.z[i] = this.z[last];
			this.previousX[i] = this.previousX[last];
			this.previousY[i] = this.previousY[last];
			this.previousZ[i] = this.previousZ[last];
			this.velocityX[i] = this.velocityX[last];
			this.velocityY[i] = this.velocityY[last];
			this.velocityZ[i] = this.velocityZ[last];
			this.previousVelocityX[i] = this.previousVelocityX[last];
			this.previousVelocityY[i] = this.previousVelocityY[last];
			this.previousVelocityZ[i] = this.previousVelocityZ[last];
			this.frame[i] = this.frame[last];
			this.previousFrame[i] = this.previousFrame[last];
			this.alpha[i] = this.alpha[last];
			this.previousAlpha[i] = this.previousAlpha[last];
			this.sizeX[i] = this.sizeX[last];
			this.sizeY[i] = this.sizeY[last];
			this.rotation[i] = this.rotation[last];
			this.noiseOffset[i] = this.noiseOffset[last];
			this.selfShadow[i] = this.selfShadow[last];
			this.axisYx[i] = this.axisYx[last];
			this.axisYy[i] = this.axisYy[last];
			this.axisYz[i] = this.axisYz[last];
			this.pivotY[i] = this.pivotY[last];
			this.fuel[i] = this.fuel[last];
			this.temperature[i] = this.temperature[last];
			this.outwardX[i] = this.outwardX[last];
			this.outwardY[i] = this.outwardY[last];
			this.outwardZ[i] = this.outwardZ[last];
			this.riseX[i] = this.riseX[last];
			this.riseY[i] = this.riseY[last];
			this.riseZ[i] = this.riseZ[last];
			this.flowSpeed[i] = this.flowSpeed[last];
			this.lifetime[i] = this.lifetime[last];
			this.phase[i] = this.phase[last];
			this.drag[i] = this.drag[last];
			this.sparkTurbulence[i] = this.sparkTurbulence[last];
			this.age[i] = this.age[last];
			this.flags[i] = this.flags[last];
			this.seed[i] = this.seed[last];
			this.normalX[i] = this.normalX[last];
			this.normalY[i] = this.normalY[last];
			this.normalZ[i] = this.normalZ[last];
			this.owner[i] = this.owner[last];
		}
		// The vacated last slot drops its owner reference. Its numeric leftovers stay until add
		// resets them.
		this.owner[last] = null;
	}

	void clear() {
		// Only owner references are released. The numeric arrays keep their values because add
		// overwrites every field of a reused slot.
		Arrays.fill(this.owner, 0, this.size, null);
		// The capacity stays allocated, so refilling after a clear does not grow the arrays again.
		this.size = 0;
	}
}
