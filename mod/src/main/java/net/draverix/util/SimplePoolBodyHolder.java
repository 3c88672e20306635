/*
 * Pool of reusable IRigidBodyHolder objects handed out in order by get. reset clears their body
 * references and rewinds the index, so holders are reused across rounds without new allocation.
 * When the pool is exhausted, the array doubles and keeps the existing holders.
 */
package net.draverix.util;

import net.draverix.physics.IRigidBody;

public class SimplePoolBodyHolder {

	private IRigidBodyHolder[] objects;
	private int index;

	public SimplePoolBodyHolder(int size) {
		objects = new IRigidBodyHolder[size];
		for (int i = 0; i < size; i++) {
			objects[i] = new IRigidBodyHolder();
		}
	}

	public IRigidBodyHolder get(IRigidBody body, double distanceToCamera) {
		if (index < objects.length) {
			return objects[index++].set(body, distanceToCamera);
		}
		// Doubling copies the existing holders and fills only the new upper half with fresh ones.
		resize();
		return objects[index++].set(body, distanceToCamera);
	}

	private void resize() {
		IRigidBodyHolder[] newArray = new IRigidBodyHolder[objects.length * 2];
		System.arraycopy(objects, 0, newArray, 0, objects.length);
		for (int i = objects.length; i < newArray.length; i++) {
			newArray[i] = new IRigidBodyHolder();
		}
		objects = newArray;
	}

	public void reset() {
		for (int i = 0; i < index; i++) {
			// Only the holders handed out since the last reset are cleared, so the pool keeps no
			// bodies reachable.
			objects[i].body = null;
		}
		index = 0;
	}
}
