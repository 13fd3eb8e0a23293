/*
 * Behaviors listed in sprite parameters; Sprite uses these to rotate, swing or scale.
 */
package com.fennovio.summerdreamslwp;

enum SpriteBehavior {
	DEFAULT, ROTATE, PENDULUM, PRESS, SCALE, FIREWORK, STAMP;
}
