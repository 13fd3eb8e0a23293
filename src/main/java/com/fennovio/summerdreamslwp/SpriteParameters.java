package com.fennovio.summerdreamslwp;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * What Resources.parseSpriteParameters reads from an asset name: frames, size, position, delay,
 * gravity, wind, type and behaviours. A fresh instance is one STATIC frame.
 */
public class SpriteParameters {

	private int frames = 1;
	private int size;
	private Point position;
	private boolean trajectoryRandom;
	private int delay;
	private int gravity;
	private int wind;
	private SpriteType type = SpriteType.STATIC;
	private String name;
	private List<SpriteBehavior> behaviors = new ArrayList<SpriteBehavior>();

	public int getFrames() {
		return frames;
	}

	public void setFrames(int frames) {
		this.frames = frames;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * Percent offsets from the centre, or null for a sprite that is placed at random.
	 */
	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		this.position = position;
	}

	public boolean isTrajectoryRandom() {
		return trajectoryRandom;
	}

	public void setTrajectoryRandom(boolean trajectoryRandom) {
		this.trajectoryRandom = trajectoryRandom;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public int getGravity() {
		return gravity;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public int getWind() {
		return wind;
	}

	public void setWind(int wind) {
		this.wind = wind;
	}

	public SpriteType getType() {
		return type;
	}

	public void setType(SpriteType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addBehavior(SpriteBehavior behavior) {
		behaviors.add(behavior);
	}

	public List<SpriteBehavior> getBehaviors() {
		return behaviors;
	}
}
