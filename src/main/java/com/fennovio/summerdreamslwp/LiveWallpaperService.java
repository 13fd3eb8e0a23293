/*
 * Runs an animated Android live wallpaper: each engine loads images and sprite layers through the
 * Resources singleton, then redraws its surface on a Handler loop of about 40 ms per frame.
 * Settings come from the default SharedPreferences and are read again in start() whenever the
 * wallpaper becomes visible or the surface changes, while releaseResources() drops the loaded
 * state when it is hidden or destroyed. A frame is either one background image, fixed or cycling
 * through a gallery with a cross-fade, or stacked ground bitmaps interleaved with sprite layers,
 * followed by fog, a glass or overlay effect that touches wipe away, and spark or firework
 * particles. Touch input pans the background, pushes sprites aside, plays a sound and spawns
 * sparks, fireworks or stamps.
 */
package com.fennovio.summerdreamslwp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class LiveWallpaperService extends WallpaperService {

	/**
	 * One Handler, bound to the thread that creates the service, schedules frames for every
	 * engine; each engine removes only its own drawIterator from it.
	 */
	private final Handler drawHandler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	/**
	 * Owns all drawing state for one wallpaper surface; drawFrame, start() and releaseResources()
	 * all read and write the same fields, so they must stay on the Handler's thread.
	 */
	class WallpaperEngine extends Engine {

		/**
		 * Effect flags are set to true only in start() and cleared only in releaseResources();
		 * redraw asks drawFrame to rebuild the glass overlay, and isGallery is true when the
		 * background preference is "-1".
		 */
		private boolean sparksEnabled, fireworksEnabled, resLoaded, fogEnabled, stampsEnabled, webEnabled, glassEnabled,
				redraw, isGallery;
		/**
		 * xPixelOffset is how far the background is scrolled left, clamped by ACTION_MOVE to
		 * between 0 and background width minus displayWidth; finger is the wipe radius, computed
		 * at the first touch; xPosOld and yPosOld stay -1 until a move records a spark start.
		 */
		private int changePeriod, nextID = 0, startX, displayWidth, displayHeight, xPixelOffset, finger = 0,	pointsAlpha, xPos, yPos,
				xPosOld = -1, yPosOld = -1, mistPos;
		/**
		 * overlayBitmap is the untouched effect image and overlay its mutable copy that touch
		 * strokes erase through overlayCanvas; imgCurrent and imgNext are the two gallery images a
		 * transition fades between.
		 */
		private Bitmap overlayBitmap, overlay, imgCurrent, imgNext, fog;
		/**
		 * sprites are the animated layer objects built by addObjects; sparks holds both spark and
		 * firework particles, which drawFrame drops when off screen or older than 2000 ms.
		 */
		private ArrayList<Sprite> sprites, sparks;
		/**
		 * pointsArr holds finished glass strokes and alphas the frames each has left, index for
		 * index, so both lists are always added to and removed from together.
		 */
		private ArrayList<ArrayList<Point>> pointsArr;
		private ArrayList<Point> points;
		private ArrayList<String> imageList, imageLandscapeList, imagePortraitList;
		private ArrayList<Integer> alphas;
		private String efPath;
		/**
		 * startDraw marks when the current gallery image started showing, or when its fade began;
		 * started is the wall time at the start of the current frame, used to size the delay
		 * before the next one.
		 */
		private long startDraw, started;
		private Paint alphaPaint;
		private Canvas overlayCanvas;
		private SharedPreferences prefs;
		private Context context;
    	private Resources resources;
    	private ArrayList<Sprite> stamps;
    	/**
    	 * True while the gallery shows imgCurrent alone, false while drawTransition fades to
    	 * imgNext.
    	 */
    	private boolean isDrawImgRep = true;
    	//Transition parameters
		private float speedChng = 0.125f;
		
		Random randomGen = new Random();

		private GestureDetector gestureDetector;

		/**
		 * Sorts asset names by the text Ncdr.decryptName returns: names with "ground_" but not
		 * "blankstub" go to the portrait list when marked "_vert" or "_portrait" and to the
		 * landscape list when marked "_hor" or "_landscape"; other ground assets are skipped.
		 */
		WallpaperEngine() {
			context = getBaseContext();
			imageList = new ArrayList<String>();
			imageLandscapeList = new ArrayList<String>();
			imagePortraitList = new ArrayList<String>();
			prefs = PreferenceManager.getDefaultSharedPreferences(LiveWallpaperService.this);
			resources = Resources.getAnInstance();
			String[] arr = null;
			try {
				arr = context.getAssets().list("");
			} catch (IOException e) {
				e.printStackTrace();
			}			
			for(String s : arr){
				String sDecr = Ncdr.decryptName(s);
				if(sDecr.contains("ground_") && !sDecr.contains("blankstub")){
					if(sDecr.contains("_vert") || sDecr.contains("_portrait")){
						imagePortraitList.add(s);
					} else if(sDecr.contains("_hor") || sDecr.contains("_landscape")){
						imageLandscapeList.add(s);
					}
				}	
			}
			
			// When no asset carries an orientation marker, the background preference is set to
			// "0", so start() treats the wallpaper as a single image rather than a gallery, and
			// every "ground_" asset, "blankstub" ones included, is used as a landscape image.
			if(imagePortraitList.size() == 0 && imageLandscapeList.size() == 0){
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putString("listBackground", "0"); 
				prefEditor.commit(); 
				for(String s : arr){
					String sDecr = Ncdr.decryptName(s);
					try {
						if(sDecr.contains("ground_")){
							imageLandscapeList.add(s);
						}
					} catch (Exception e){						
					}					
				}
				
			}
		}

		/**
		 * Touch events must be enabled for onTouchEvent to be called at all.
		 */
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			setTouchEventsEnabled(true);

			// With SRC_OUT the result alpha is source alpha times one minus destination alpha; the
			// source here is fully transparent, so any path drawn with this paint clears the
			// overlay pixels it covers, which is how touch strokes wipe the glass.
			alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			alphaPaint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.SRC_OUT));
			alphaPaint.setColor(0x00000000);
			alphaPaint.setAlpha(0);

			points = new ArrayList<Point>();
			alphas = new ArrayList<Integer>();
			sparks = new ArrayList<Sprite>();
			pointsArr = new ArrayList<ArrayList<Point>>();
			mistPos = 0;
			
			// A double tap opens SettingsActivity in a new task unless the "double_tap" preference
			// is off; the tap is consumed either way.
			gestureDetector = new GestureDetector(context,
					new GestureDetector.SimpleOnGestureListener() {
						public boolean onDoubleTap(MotionEvent event) {
							if (prefs.getBoolean("double_tap", true)) {
								Intent settingsActivity = new Intent(context,
										SettingsActivity.class);
								settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(settingsActivity);
							}
							return true;
						}
						
					});
		}

		public void onDestroy() {
			super.onDestroy();
			// Stops the pending frame before the resources it draws are released.
			drawHandler.removeCallbacks(drawIterator);
			releaseResources();
		}

		public void onVisibilityChanged(boolean visible) {
			// Frames are skipped and touches ignored until start() reports resources loaded again.
			resLoaded = false;
			// A settings change flagged by SettingsFragmentActivity forces a full release so that
			// start() below rebuilds everything from the new preferences.
			if (SettingsFragmentActivity.sharedPreferenceChanged) {
				drawHandler.removeCallbacks(drawIterator);
				releaseResources();
				SettingsFragmentActivity.sharedPreferenceChanged = false;
			}
			// Becoming visible loads and draws at once, and drawFrame then keeps posting itself;
			// hiding frees bitmaps and stops the sound and the frame loop.
			if (visible) {
				start();
				drawFrame();
			} else {
				releaseResources();
				resources.stopSound();
				drawHandler.removeCallbacks(drawIterator);
			}
		}

		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// New dimensions mean every bitmap must be decoded again at the new size.
			resLoaded = false;

			displayWidth = width;
			displayHeight = height;
			if (this.isVisible()) {
				start();
				drawFrame();
			} else {
				releaseResources();
			}
		}
		
		/**
		 * Loads resources for the current size, reads preferences and builds the background,
		 * overlays and sprites; it must run before drawFrame or onTouchEvent use imgCurrent,
		 * overlay or sprites, and addObjects needs imgCurrent to be set first.
		 */
		private void start(){
			resLoaded = resources.LoadResources(context, displayWidth, displayHeight);
			stamps = new ArrayList<Sprite>();
			prefs = PreferenceManager.getDefaultSharedPreferences(LiveWallpaperService.this);
			// The period preference is in seconds; "15" gives a 15000 ms gallery change period.
			changePeriod = Integer.valueOf(prefs.getString("period", "15")) * 1000;
			// Only the value "-1" selects the rotating gallery; any other value names the single
			// background to show.
			isGallery = prefs.getString("listBackground", "-1").equals("-1");
			efPath = "0";
			
			// An empty list is never chosen while the other has entries; with both present, a
			// surface taller than it is wide picks portrait images.
			if(imagePortraitList.size() == 0){
				imageList = imageLandscapeList;
			} else if(imageLandscapeList.size() == 0){
				imageList = imagePortraitList;
			} else if(displayWidth < displayHeight){ 
				 imageList = imagePortraitList;
			} else imageList = imageLandscapeList; 			
			
			// imgCurrent and imgNext are used only when Resources supplied no ground layers.
			if(resources.grounds.size() == 0){
				if (!isGallery) {												
					// In preview, or without landscape images, the image is decoded at screen
					// width; otherwise at twice the width so it can be panned, e.g. 2160 px wide
					// on a 1080 px screen.
					if((isPreview()) || imageLandscapeList.size() == 0){
						imgCurrent = resources.getBitmap(context, prefs.getString("listBackground", imageList.get(0)), displayWidth, displayHeight);
					} else {
						imgCurrent = resources.getBitmap(context, prefs.getString("listBackground", imageList.get(0)), displayWidth * 2, displayHeight);
					}		
				} else {					
					// After a turn to a shorter list, the gallery goes on from within that list.
					nextID = nextID % imageList.size();
					imgCurrent = resources.getBitmap(context, imageList.get(nextID), displayWidth, displayHeight);
					imgNext = resources.getBitmap(context, imageList.get(nextID + 1 == imageList.size() ? 0 : nextID + 1), displayWidth, displayHeight);
				}
			}

			// Only one of the listed effects can be chosen; the glass, crash and overlay choices
			// set efPath, which names the overlay image, and "0" means none. Fog is independent of
			// them.
			String effect = prefs.getString("effects", "0");
			fogEnabled = prefs.getBoolean("mist_enabled", false);
			if (effect.equals("web_enabled")) {
				webEnabled = true;
			} else if (effect.equals("sparks_enabled")) {
				sparksEnabled = true;
			} else if (effect.equals("fireworks_enabled")) {
				fireworksEnabled = true;
			} else if (effect.equals("stamps_enabled")) {
				stampsEnabled = true;
			} else if (effect.equals("drops_on_glass")) {
				efPath = "drops_on_glass";
			} else if (effect.equals("frozen_glass")) {
				efPath = "frozen_glass";
			} else if (effect.equals("misted_glass")) {
				efPath = "misted_glass";
			} else if (effect.equals("crash_glass")) {
				efPath = "crash_glass";
			} else if (effect.equals("overlay_enabled")) {
				efPath = "overlay";
			}
			
			// Only the misted, drops and frozen glass effects get a mutable copy that touches can
			// erase; crash_glass and overlay are drawn unchanged.
			if (!efPath.equals("0")) {
				glassEnabled = efPath.equals("misted_glass")
						|| efPath.equals("drops_on_glass")
						|| efPath.equals("frozen_glass");
				overlayBitmap = resources.getOverlay(context, efPath, displayWidth, displayHeight);
				if (glassEnabled) {
					overlay = overlayBitmap.copy(Bitmap.Config.ARGB_8888, true);
					overlayCanvas = new Canvas(overlay);
				}
			}
			// The fog is decoded twice as wide as the screen and scrolled in drawFrame.
			if(fogEnabled){
				fog = resources.getMist(context, displayWidth * 2, displayHeight);
			}
			// The web effect reuses the glass machinery with its own overlay, so web strokes are
			// erased in the same way.
			if (webEnabled) {
				glassEnabled = true;
				overlayBitmap = resources.getOverlay(context, "web_", displayWidth, displayHeight);
				overlay = overlayBitmap.copy(Bitmap.Config.ARGB_8888, true);
				overlayCanvas = new Canvas(overlay);
			}
			// Sprites are built after imgCurrent is known because their movement area is taken
			// from its width.
			addObjects();
			// The view starts centred: a 2160 px background on a 1080 px screen gives an offset of
			// (2160 - 1080) / 2 = 540.
			if(resources.grounds.size() == 0){
				xPixelOffset = (imgCurrent.getWidth() - displayWidth) / 2;
			}
			else{
				xPixelOffset = (resources.grounds.get(0).getWidth() - displayWidth) / 2;
			}                                        			
		}

		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			drawHandler.removeCallbacks(drawIterator);
		}

		/**
		 * Launcher scroll offsets are not followed; with glass or web active the background is
		 * only re-centred, otherwise the offset stays where touch panning left it.
		 */
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xStep, float yStep, int xPixels, int yPixels) {
			if(glassEnabled || webEnabled) {
				if(resources.grounds.size() == 0){
					xPixelOffset = (imgCurrent.getWidth() - displayWidth) / 2;
				}
				else{
					xPixelOffset = (resources.grounds.get(0).getWidth() - displayWidth) / 2;
				}
			}
		}

		public void onTouchEvent(MotionEvent event) {
			int action = event.getAction();
			if (isVisible() && resLoaded) {
				// finger is the mean of width and height divided by 15, e.g. (1080 + 1920) / 2 /
				// 15 = 100 px.
				if (finger == 0)
					finger = (displayWidth + displayHeight) / 2 / 15;
				gestureDetector.onTouchEvent(event);
				switch (action) {
				// Касание поверхности
				case MotionEvent.ACTION_DOWN:
					// startX is the touch point in background coordinates, so later moves can pan
					// relative to where the finger went down.
					startX = (int) event.getX() + xPixelOffset;
					int radius = displayHeight / 5;
					if (glassEnabled) {
						points = new ArrayList<Point>();
						pointsAlpha = 100;
						points.add(new Point((int) event.getX(), (int) event.getY()));
					}
					
					// The sound plays only for a touch in the central band, between a third and
					// six tenths of each dimension, and only while the "seekBarEnabled0"
					// preference is on.
					if (event.getX() > displayWidth / 3
							&& event.getX() < displayWidth * 0.6
							&& event.getY() > displayHeight / 3
							&& event.getY() < displayHeight * 0.6
							&& prefs.getBoolean("seekBarEnabled" + 0, true)) {
						resources.playSound(context);
					}

					if (sprites != null && sprites.size() > 0) {
						for (Sprite sprite : sprites) {
							// Random-trajectory sprites other than rain, meteors and birds are
							// pushed away from the touch when their centre lies within a fifth of
							// the screen height of it; distance uses background coordinates, hence
							// the added xPixelOffset.
							if (sprite.isTrajectoryRandom()) {
								if (sprite.getSpriteType() != SpriteType.RAIN &&
										!sprite.getSpriteType().equals(SpriteType.METEOR) &&
										!sprite.getSpriteType().equals(SpriteType.BIRD)) {
									int distance = (int) Math.abs(Math.sqrt(Math.pow(sprite.getXPosition() + sprite.getWidth() / 2 
											- (event.getX() + xPixelOffset), 2)
											+ Math.pow(sprite.getYPosition() + sprite.getHeight()/2 - event.getY(),2)));
									if(distance < radius) {
										if(sprite.getXPosition() + sprite.getWidth()/2 > event.getX() + xPixelOffset) sprite.setTempXDirection(1);
									else sprite.setTempXDirection(-1);
									if(sprite.getYPosition() + sprite.getHeight()/2 > event.getY()) sprite.setTempYDirection(1);
									else sprite.setTempYDirection(-1);
									// The push lasts longer the closer the sprite is: with a 384
									// px radius and a distance of 84 px the counter is (384 - 84)
									// / 10 = 30.
									sprite.setTempCounter((radius - distance)/10);
									}									
								}

							}
						}
					}

					// Each touch starts ten particles per firework image, numbered 1 to 10, all
					// from the touch point.
					if (fireworksEnabled) {
						for (int i = 0; i < 10; i++)
							for (int j = 0; j < resources.fireworks.size(); j++) {
								xPos = (int) event.getX();
								yPos = (int) event.getY();
								sparks.add(new Sprite(context, resources.fireworks.get(j), resources.fireworksParameters.get(j),
												displayWidth, displayHeight, i + 1,	xPos, yPos, xPos, yPos));
							}
					}
					if (stampsEnabled) {
						int num = randomGen.nextInt(resources.stamps.size());
						xPos = (int) event.getX();
						yPos = (int) event.getY();
						// The stamp is centred on the touch; the bitmap width is divided by the
						// frame count because the image holds several frames side by side.
						Sprite s = new Sprite(context, stamps.size(), resources.stamps.get(num), resources.stampsParameters.get(num), displayWidth, displayHeight, 0, 0);
						s.setXPosition(xPos - resources.stamps.get(num).getWidth()
								/ resources.stampsParameters.get(num).getFrames() / 2);
						s.setYPosition(yPos - resources.stamps.get(num).getHeight() / 2);
						stamps.add(s);
					}
					break;
				// Поднятие пальца
				case MotionEvent.ACTION_UP:
					if (glassEnabled) {
						// The finished stroke is kept with 200 frames of life so it can be erased
						// again after the overlay is rebuilt.
						pointsArr.add(points);
						points = new ArrayList<Point>();
						alphas.add(200);
					}					
					break;
				// Перемещение пальца в момент касания поверхности
				case MotionEvent.ACTION_MOVE:
					if (glassEnabled) {
						points.add(new Point((int) event.getX(), (int) event.getY()));
					} else if (!webEnabled && !sparksEnabled && !fireworksEnabled) {
						// The offset is the start point minus the current x, clamped to 0 and
						// background width minus displayWidth: startX 1140 and x 400 give 740,
						// which is within the 1080 limit of a 2160 px image on a 1080 px screen.
						xPixelOffset = startX - (int) event.getX();
						if (xPixelOffset < 0)
							xPixelOffset = 0;
						else
							if(resources.grounds.size() == 0){
								if (xPixelOffset > imgCurrent.getWidth()- displayWidth)
									xPixelOffset = imgCurrent.getWidth() - displayWidth;
							}
							else{
								if (xPixelOffset > resources.grounds.get(0).getWidth()- displayWidth)
									xPixelOffset = resources.grounds.get(0).getWidth() - displayWidth;
							}								
					}
					// Each move adds a spark that runs from the previous move point to the current
					// one; the first one after the engine starts begins at -1, -1.
					if (sparksEnabled) {
						int num = randomGen.nextInt(resources.sparks.size());
						xPos = (int) event.getX();
						yPos = (int) event.getY();
						sparks.add(new Sprite(context, resources.sparks.get(num), resources.sparksParameters.get(num),
										displayWidth, displayHeight, 0,	xPosOld, yPosOld, xPos, yPos));
						xPosOld = xPos;
						yPosOld = yPos;
					}
					break;
				}
			}
			super.onTouchEvent(event);
		}

		/**
		 * Draws one frame if resources are loaded, then, while the wallpaper is visible, schedules
		 * the next one about 40 ms after this one started.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			started = System.currentTimeMillis();

			if (resLoaded) {
				try {									
					canvas = holder.lockCanvas();
					if (canvas != null) {
						canvas.drawColor(Color.BLACK);
						// With no ground layers the background is imgCurrent, fixed or cycling,
						// and every sprite layer is drawn above it; otherwise grounds and sprite
						// layers are stacked by index.
						if(resources.grounds.size() == 0){
							if (!isGallery) 
								canvas.drawBitmap(imgCurrent, -xPixelOffset, 0, null);
							else
							{
								if(!isDrawImgRep){
									// Если изображения сменились, а старое изображение полностью перешло в новое,
									// нужно произвести замену изображений в imgCurrent и imgNext
									if(drawTransition(canvas)){
										isDrawImgRep = true;
											
										//Устанавливаем текущий фон по ID изображения, которое уже появилось
										imgCurrent = imgNext;
										// The new image starts centred, as in start().
										xPixelOffset = (imgCurrent.getWidth() - displayWidth) / 2;
																				
										//ID нового изображения устанавливаем в соответствии со списком изображений, 
										//если он больше списка, значит фон уже прошёлся до самого  начала, то есть next：=0	
										// The new next image is the one after the new current one (nextID + 1), wrapped into the list.
										int modID = (nextID + 2) % imageList.size();
										// With three images and nextID 2, modID is (2 + 2) % 3 = 1
										// and nextID wraps to 0 below, so current and next stay
										// one apart in the list.
										imgNext = resources.getBitmap(context, imageList.get(modID), displayWidth, displayHeight);
											
										//Увеличиваем ID изображения, чтобы следующее значение 
										//imageList в следующий раз получало на единицу больше
										if(nextID + 1 == imageList.size()){
											nextID = 0;
										} else nextID++;
										
										// The period is read again so a change made in settings
										// applies from the next image on.
										changePeriod = Integer.valueOf(prefs.getString("period", "15")) * 1000;
									}
								} else //Пока смена не началась, просто рисуем текущее изображение
												drawImage(canvas);
							}
							
							for (int i=0; i< resources.sprites.size(); i++){
								renderLayer(canvas, i);
							}
							renderStamps(canvas);
						
						}else{
							int arraySize;
							if(resources.grounds.size() > resources.sprites.size()) 
								arraySize = resources.grounds.size();
								
							else
								arraySize = resources.sprites.size(); 
							// Ground i is drawn before sprite layer i, so each sprite layer
							// appears above the ground with the same index and below the next one.
							for(int i = 0; i < arraySize; i++){
								if(i< resources.grounds.size()){
									// Only the first ground scrolls with xPixelOffset; it and
									// unmarked grounds are centred vertically, while "_top" and
									// "_bottom" grounds are pinned to that screen edge, and all
									// grounds after the first are centred horizontally.
									if(i == 0){
										canvas.drawBitmap(resources.grounds.get(i), -xPixelOffset, -(resources.grounds.get(i).getHeight() - displayHeight)/2, null);
									}else{
										if(resources.groundsNames.get(i).contains("_top")){
											canvas.drawBitmap(resources.grounds.get(i), -(resources.grounds.get(i).getWidth() - displayWidth)/2, 0, null);
										} else if(resources.groundsNames.get(i).contains("_bottom")){
											canvas.drawBitmap(resources.grounds.get(i), -(resources.grounds.get(i).getWidth() - displayWidth)/2, displayHeight-resources.grounds.get(i).getHeight(), null);
										} else canvas.drawBitmap(resources.grounds.get(i), -(resources.grounds.get(i).getWidth() - displayWidth)/2, -(resources.grounds.get(i).getHeight() - displayHeight)/2, null);
									}	
								}									
								if(i< resources.sprites.size()){
										renderLayer(canvas, i);
								}
							}
							renderStamps(canvas);

						}
						
						// Two fog copies side by side move left one pixel per frame; once the
						// first has moved a full width left, the position returns to 0 where the
						// second copy had just been, so the loop shows no seam.
						if(fogEnabled){
							canvas.drawBitmap(fog, mistPos, displayHeight - fog.getHeight(), null);
							canvas.drawBitmap(fog, mistPos + fog.getWidth(), displayHeight - fog.getHeight(), null);
							mistPos--;
							if(mistPos < -fog.getWidth()) mistPos = 0;
						}
												

						// The live stroke erases a circle of radius finger at every point after
						// the first, for 100 frames after the touch began; while no stroke is
						// live, every finished stroke is erased again each frame.
						if (glassEnabled) {
							if (points.size() > 0) {
								Path path = new Path();
								path.moveTo(points.get(0).x, points.get(0).y);
								for (int i = 1; i < points.size(); i++) {
									path.addCircle(points.get(i).x,	points.get(i).y, finger,Path.Direction.CW);
								}
								overlayCanvas.drawPath(path, alphaPaint);
								if (pointsAlpha > 0)
									pointsAlpha--;
								else
									points.clear();
							} else if (pointsArr.size() > 0) {
								for (int i = 0; i < pointsArr.size(); i++) {
									Path path = new Path();
									ArrayList<Point> p = pointsArr.get(i);
									if (p.size() > 0) {
										path.moveTo(p.get(0).x, p.get(0).y);
										for (int j = 1; j < p.size(); j++) {
											path.addCircle(p.get(j).x, p.get(j).y, finger, Path.Direction.CW);
										}
									}
									overlayCanvas.drawPath(path, alphaPaint);
								}
							}
							
							// Each frame takes one from each stroke's life up to the first stroke
							// that has run out; that stroke is removed and the loop stops, and
							// redraw makes the overlay be rebuilt below, restoring the glass it
							// had cleared.
							for (int i = 0; i < pointsArr.size(); i++) { 
								if (alphas.get(i) <= 0) { 
									pointsArr.remove(i);
									alphas.remove(i);
									redraw = true;
									break;
								} else {
									alphas.set(i, alphas.get(i) - 1);
								}
							}

							// The erased overlay covers the whole scene from the screen origin, so
							// stroke points are in screen coordinates.
							canvas.drawBitmap(overlay, 0, 0, null);
						} else if (!efPath.equals("0")) {
							canvas.drawBitmap(overlayBitmap, 0, 0, null);
						}
						
						// Going backwards keeps indices valid as particles are removed: one is
						// dropped once its position leaves the screen or 2000 ms after it started.
						if (sparksEnabled || fireworksEnabled) {
							for (Sprite s : sparks) {
								s.render(canvas, 0);
							}
							for (int i = sparks.size() - 1; i >= 0; i--) {
								if (sparks.get(i).getXPosition() < 0
										|| sparks.get(i).getXPosition() > displayWidth
										|| sparks.get(i).getYPosition() < 0
										|| sparks.get(i).getYPosition() > displayHeight)
									sparks.remove(i);
								else if (System.currentTimeMillis()
										- sparks.get(i).getStarted() > 2000)
									sparks.remove(i);
							}
						}

						// Когда след пальца исчез, восстанавливаем исходный оверлей
						if (glassEnabled && redraw) {
							// The rebuild starts from the untouched overlayBitmap, so every trace
							// disappears at once; strokes still in pointsArr are cleared again on
							// the following frames.
							if (overlayBitmap != null) {
								overlay = overlayBitmap.copy(Bitmap.Config.ARGB_8888, true);
								overlayCanvas = new Canvas(overlay);
							}
							redraw = false;
						}

					}
				} finally {
					if (canvas != null) {
						try{							
							holder.unlockCanvasAndPost(canvas);
						} catch(Exception e) { e.printStackTrace(); }
					}
						
				}
			}

			// Removing before posting keeps at most one pending frame per engine even when
			// drawFrame is also called from visibility or surface changes; a frame that took
			// longer than 40 ms gives a negative delay, so the next one is due at once.
			drawHandler.removeCallbacks(drawIterator);			
			if (isVisible())
				drawHandler.postDelayed(drawIterator, 40 - (System.currentTimeMillis() - started));
		}

		/**
		 * Draws the sprites of one layer; layers named with "_left", "_right", "_top" or "_bottom"
		 * stay fixed on screen, the others move with the background offset.
		 */
		private void renderLayer(Canvas canvas, int layerId) {
			if(sprites != null) {
				for (Sprite s : sprites) {
					if (s.getLayerID() == layerId) {
						if(!resources.spritesNames.get(layerId).contains("_left") && !resources.spritesNames.get(layerId).contains("_right")
								&& !resources.spritesNames.get(layerId).contains("_top") && !resources.spritesNames.get(layerId).contains("_bottom"))
							s.render(canvas, -xPixelOffset);
						else
							s.render(canvas, 0);
					}
				}
			}
		}
		
		/**
		 * Stamps are visited in reverse so removing one does not skip the next; a stamp is dropped
		 * once it has passed the screen edge it travels toward.
		 */
		private void renderStamps(Canvas canvas){
			if(stamps != null && stamps.size()>0){
				for (int i = stamps.size() - 1; i >= 0; i--) {
						stamps.get(i).render(canvas, 0);
						if(stamps.get(i).getYDelta() > 0 && stamps.get(i).getYPosition() > displayHeight || stamps.get(i).getYDelta() < 0 && stamps.get(i).getYPosition() < -stamps.get(i).getHeight()
								|| stamps.get(i).getXDelta() > 0 && stamps.get(i).getXPosition() > displayWidth || stamps.get(i).getXDelta() < 0 && stamps.get(i).getXPosition() < -stamps.get(i).getWidth()) {
							stamps.remove(stamps.get(i));
						}
				}					
			}
		}

		/**
		 * Rebuilds the sprite list from every layer Resources loaded. Random-trajectory layers get
		 * the count stored under "seekBar" plus the index, by default 10 or 100 for rain and
		 * snowfall, and none when "seekBarEnabled" plus the index is off; other layers get one
		 * sprite each.
		 */
		private void addObjects() {
			sprites = new ArrayList<Sprite>();
			
			int size;
			
			for (int i = 0; i < resources.sprites.size(); i++) {
				if (resources.spritesParameters.get(i).isTrajectoryRandom()) {
					if (prefs.getBoolean("seekBarEnabled" + i, true)) {
						size = 10;
						if(resources.spritesParameters.get(i).getType() == SpriteType.RAIN ||
								resources.spritesParameters.get(i).getType() == SpriteType.SNOWFALL) size = 100;
						for (int j = 0; j < prefs.getInt("seekBar" + i, size); j++) {
							// Scrolling layers receive the background width, from imgCurrent when
							// there are no grounds and from resources.backWidth otherwise, while
							// edge-fixed layers receive 0, 0; random sprites are given twice the
							// screen width.
							if(resources.grounds.size() == 0){ //если это список обоев без фона
								if(!resources.spritesNames.get(i).contains("_left") && !resources.spritesNames.get(i).contains("_right") 
										&& !resources.spritesNames.get(i).contains("_top") && !resources.spritesNames.get(i).contains("_bottom"))
									sprites.add(new Sprite(context, i, resources.sprites.get(i), resources.spritesParameters.get(i),
											displayWidth * 2, displayHeight, imgCurrent.getWidth(), 0));
								else sprites.add(new Sprite(context, i, resources.sprites.get(i), resources.spritesParameters.get(i),
											displayWidth * 2, displayHeight, 0, 0));
							}else{//если второй вариант
								if(!resources.spritesNames.get(i).contains("_left") && !resources.spritesNames.get(i).contains("_right") 
										&& !resources.spritesNames.get(i).contains("_top") && !resources.spritesNames.get(i).contains("_bottom"))
									sprites.add(new Sprite(context, i, resources.sprites.get(i), resources.spritesParameters.get(i),
											displayWidth * 2, displayHeight, resources.backWidth, 0));
								else sprites.add(new Sprite(context, i, resources.sprites.get(i), resources.spritesParameters.get(i),
											displayWidth * 2, displayHeight, 0, 0));
							}
							
						}
							
					}
				} else {
					// Non-random scrolling layers also receive the background height, not only its
					// width.
					if(resources.grounds.size() == 0){//если это версия без фона
						if(!resources.spritesNames.get(i).contains("_left") && !resources.spritesNames.get(i).contains("_right") 
								&& !resources.spritesNames.get(i).contains("_top") && !resources.spritesNames.get(i).contains("_bottom"))
							sprites.add(new Sprite(context, i, resources.sprites.get(i),
									resources.spritesParameters.get(i), displayWidth, displayHeight, imgCurrent.getWidth(), imgCurrent.getHeight()));
						else
							sprites.add(new Sprite(context, i, resources.sprites.get(i),
									resources.spritesParameters.get(i), displayWidth, displayHeight, 0, 0));
					}else{//если второй вариант
						if(!resources.spritesNames.get(i).contains("_left") && !resources.spritesNames.get(i).contains("_right") 
								&& !resources.spritesNames.get(i).contains("_top") && !resources.spritesNames.get(i).contains("_bottom"))
							sprites.add(new Sprite(context, i, resources.sprites.get(i),
									resources.spritesParameters.get(i), displayWidth, displayHeight, resources.backWidth, resources.backHeight));
						else
							sprites.add(new Sprite(context, i, resources.sprites.get(i),
									resources.spritesParameters.get(i), displayWidth, displayHeight, 0, 0));
					}
				}
			}
			
		}

		/**
		 * Returns the engine to its unloaded state: stops sound and frames, clears Resources,
		 * drops bitmaps and strokes and turns every touch effect off; fogEnabled and isGallery are
		 * left alone because start() sets them again.
		 */
		private void releaseResources() {
			resLoaded = false;
			resources.stopSound();
			drawHandler.removeCallbacks(drawIterator);
			resources.clear();
			glassEnabled = false;
			overlayBitmap = null;
			redraw = false;
			sprites = null;
			points = new ArrayList<Point>();
			pointsAlpha = 100;
			pointsArr = new ArrayList<ArrayList<Point>>();
			alphas = new ArrayList<Integer>();
			overlay = null;
			webEnabled = false;
			imgCurrent = null;
			imgNext = null;
			efPath = "0";
			sparksEnabled = false;
			fireworksEnabled = false;
			stampsEnabled = false;
			System.gc();
		}

		/**
		 * Posted to drawHandler to draw the next frame.
		 */
		private final Runnable drawIterator = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		/**
		 * Draws the current gallery image and, once changePeriod has passed since startDraw,
		 * restarts that clock and switches drawFrame to the fade.
		 */
		private void drawImage(Canvas canvas) {
			canvas.drawBitmap(imgCurrent, -xPixelOffset, 0, null);
			
			long curTime = System.currentTimeMillis();
			if(curTime - startDraw > changePeriod){
				startDraw = curTime;
				isDrawImgRep = false;
			}
				
		}
		private boolean drawTransition(Canvas canvas) {
			// transTime is the time since drawImage began the fade. With speedChng 0.125 the
			// alpha reaches 255 once more than 2032 ms have passed.
			long transTime = System.currentTimeMillis() - startDraw;
			// The fade alpha grows by 1 every 8 ms and stops at 255: after 1000 ms it is ceil(125)
			// = 125, so the old image is at 130 and the new one at 125.
			int intervalTime = (int) Math.ceil(transTime * speedChng);
			if(intervalTime > 255) intervalTime = 255;
			Paint p1 = new Paint();
			p1.setAlpha(255 - intervalTime);
			Paint p2 = new Paint();
			p2.setAlpha(intervalTime);
		
			// With only portrait images on a landscape screen both images are centred
			// horizontally; with only landscape images they follow the scroll offset; otherwise
			// they are drawn at the origin.
			if(imageLandscapeList.size() == 0 && displayWidth > displayHeight){
				canvas.drawBitmap(imgCurrent, (displayWidth - imgCurrent.getWidth()) / 2, 0, p1);
				canvas.drawBitmap(imgNext, (displayWidth - imgCurrent.getWidth()) / 2, 0, p2);
			} else if(imagePortraitList.size() == 0){
				canvas.drawBitmap(imgCurrent, -xPixelOffset, 0, p1);
				canvas.drawBitmap(imgNext, -xPixelOffset, 0, p2);		
			}
			else
			{
				canvas.drawBitmap(imgCurrent, 0, 0, p1);
				canvas.drawBitmap(imgNext, 0, 0, p2);				
			}
			// True only once the new image is fully opaque, which tells drawFrame to swap the
			// images.
			return intervalTime == 255;
	   }
	}
	
}
