package com.fennovio.summerdreamslwp;

/**
 * Kind of a sprite, set by a type word in its asset name; Sprite picks its movement and edge
 * handling by it. STATIC is the default.
 */
enum SpriteType {
	FIREFLY, STAR, BUTTERFLY, BUBBLE, LEAF, CLOUD, FISH, BIRD, DIAMOND, FLOWER, HEART, SNOW, COFFEE, NUT, RAIN, SNOWFALL, PUMPKIN, SPIDER, BAT, METEOR, STATIC;
}
