/*
 * Runs an OpenGL ES 2.0 live wallpaper whose drawing is done by a BumpRenderer on a dedicated
 * render thread. onCreateEngine first probes EGL for an ES2-capable config; without one it shows a
 * toast and returns a plain Engine, otherwise it builds the renderer and starts a RenderThread
 * through setRenderer. The engine's callbacks (surface created, changed and destroyed, visibility,
 * offsets, taps) become flag updates on that thread, all made under one RenderThreadSynchronizer
 * monitor, and most of them block until the thread has acted on them. The thread waits on the
 * monitor until it is unpaused with a sized surface, creates the EGL context and window surface
 * when needed, then passes creation, size, offset and touch events to the renderer before each
 * draw and buffer swap. setRenderer must run before any callback that uses mRenderThread.
 */
package de.torbevex.wallpaper.hearts3dfree;

import android.app.WallpaperManager;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class WallpaperGL20 extends WallpaperService {


	private static final boolean DRAW_TWICE_AFTER_SIZE_CHANGED = true;
	public static final String SHARED_PREFS_NAME = "SkullSettings";

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the service.
	 */
	public Handler mHandler = new Handler();

	@Override
	public Engine onCreateEngine() {
		// The probe initializes and terminates its own EGL display, so it can run before any
		// surface exists.
		WallpaperEngineGL20 eng = new WallpaperEngineGL20();
		if (!eng.checkGL20Support()) {
			Toast.makeText(this,
					"Sorry OpenGL ES 2.0 via SDK is not supported on your Device",
					Toast.LENGTH_LONG).show();
			// A bare Engine draws nothing but still gives the system a working engine.
			return new Engine();
		}
		BumpRenderer renderer = new BumpRenderer(getResources(), getAssets(),
                (SensorManager) getSystemService(SENSOR_SERVICE),
                this);

		eng.setRenderer(renderer);
		return eng;
	}

	/**
	 * Shared monitor for one engine: every RenderThread flag is read and written while holding it,
	 * and it records which render thread owns the EGL context so that only one creates a context
	 * at a time.
	 */
	private static class RenderThreadSynchronizer {

		private static final int kGLES_20 = 0x20000;
		private static final String kMSM7K_RENDERER_PREFIX =
				"Q3Dimension MSM7500 ";
		private boolean mGLESVersionCheckComplete;
		private int mGLESVersion;
		private boolean mGLESDriverCheckComplete;
		private boolean mMultipleGLESContextsAllowed;
		private WallpaperEngineGL20.RenderThread mCurrentlyLockingRenderThread;


		/**
		 * Called from run's finally, so threads blocked in surfaceCreated, onPause, onWindowResize
		 * or requestExitAndWait see mThreadExited and stop waiting; it also frees context
		 * ownership.
		 */
		public synchronized void threadExiting(WallpaperEngineGL20.RenderThread thread) {
			System.out.println("Thread exiting "+ thread.getId());
			thread.mThreadExited = true;
			if (mCurrentlyLockingRenderThread == thread) {
				mCurrentlyLockingRenderThread = null;
			}
			notifyAll();
		}

		/**
		 * Not synchronized itself: the caller must already hold the monitor, or notifyAll throws
		 * IllegalMonitorStateException.
		 */
		public void releaseEglContextLocked(WallpaperEngineGL20.RenderThread thread) {
			System.out.println("Release EGLContext "+ thread.getId());
			if (mCurrentlyLockingRenderThread == thread) {
				mCurrentlyLockingRenderThread = null;
			}
			notifyAll();
		}

		/**
		 * Needs the monitor like releaseEglContextLocked. It succeeds when nobody owns the context
		 * or the caller already does; if thread A owns it and B asks, B gets false and goes back
		 * to waiting.
		 */
		public boolean tryAcquireEglContextLocked(WallpaperEngineGL20.RenderThread thread) {
			System.out.println("AcuireContextLocked "+ thread.getId()+" Locked to: "+mCurrentlyLockingRenderThread);
			if (mCurrentlyLockingRenderThread == thread || mCurrentlyLockingRenderThread == null) {
				mCurrentlyLockingRenderThread = thread;
				notifyAll();
				return true;
			}

			return false;
		}

		/**
		 * Does its work on the first call only and records the version as kGLES_20; later calls
		 * return at once.
		 */
		private void checkGLESVersion() {
			if (!mGLESVersionCheckComplete) {
				mGLESVersion = kGLES_20;
				if (mGLESVersion >= kGLES_20) {
					mMultipleGLESContextsAllowed = false;
				}
				mGLESVersionCheckComplete = true;
			}
		}

		/**
		 * Called by the render thread after each new EGL surface; only the first call does any
		 * checking.
		 */
		public synchronized void checkGLDriver(GL10 gl) {
			if (!mGLESDriverCheckComplete) {

				checkGLESVersion();
				if (mGLESVersion < kGLES_20) {
					gl.glGetString(GL10.GL_RENDERER);
					mMultipleGLESContextsAllowed = false;
					notifyAll();
				}
				mGLESDriverCheckComplete = true;
			}
		}

	}

	/**
	 * The pixel format id given to the constructor picks both the SurfaceHolder format in onCreate
	 * and the color sizes of the EGL config in createEGLContext.
	 */
	public class WallpaperEngineGL20 extends Engine {

		// For RendererThread
		public int format;
		/**
		 * Only compared for equality, never combined as bit masks.
		 */
		public static final int RGBA_8888 = 0x01;
		public static final int RGB_565 = 0x02;
		public static final int RGBA_4444 = 0x04;

		public WallpaperEngineGL20(int pixelFormatID){
			super();
			this.format=pixelFormatID;

		}

		public WallpaperEngineGL20(){
			this(RGB_565);

		}



		private final RenderThreadSynchronizer mRenderThreadSynchronizer =
				new RenderThreadSynchronizer();
		private RenderThread mRenderThread;

		private boolean mIsVisible;
		/**
		 * Starts true so that the first surface gets an onSurfaceChanged; set by onWindowResize
		 * and cleared by the render loop, both under the monitor.
		 */
		private boolean mSizeChanged = true;

		/**
		 * Throws if called twice. The thread starts at once and blocks on the monitor until a
		 * surface with a size arrives.
		 */
		public void setRenderer(BumpRenderer render) {

			checkRenderThreadState();
			mRenderThread = new RenderThread(render);
			mRenderThread.start();

		}

		private void checkRenderThreadState() {
			if (mRenderThread != null) {
				throw new IllegalStateException(
						"setRenderer has already been called for this instance.");
			}
		}


		// GL10 link
		GL10 mGl = null;

		/**
		 * Asks the default display for configs with at least 4 bits per color channel and the ES2
		 * renderable bit, then returns whether at least one matched; only the count is used, not
		 * the configs.
		 */
		public boolean checkGL20Support() {
			// EGL initialisieren
			EGL10 egl = (EGL10) EGLContext.getEGL();
			EGLDisplay display = egl
					.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			int[] version = new int[2];
			egl.eglInitialize(display, version);
			// EGL10 has no constant for the ES2 renderable bit, so its EGL value is written out.
			int EGL_OPENGL_ES2_BIT = 4;

			// passende Config suchen, reicht vielleicht nicht um alle
			// ES2-Geräte zu erkennen
			int[] configAttribs =
			{ EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4,
					EGL10.EGL_BLUE_SIZE, 4,
					EGL10.EGL_RENDERABLE_TYPE,
					EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[10];
			int[] num_config = new int[1];
			egl.eglChooseConfig(display, configAttribs, configs, 10,
					num_config);

			egl.eglTerminate(display);
			// Liste der gefundenen Configs auf 0 testen
			if (num_config[0] > 0) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);


			if(format == RGBA_8888){
				surfaceHolder.setFormat(PixelFormat.RGBA_8888);
			} else

				if (format == RGBA_4444){
					surfaceHolder.setFormat(PixelFormat.RGBA_4444);
				}

			// Unknown ids fall back to RGB_565, the same fallback as createEGLContext, so the
			// surface and the EGL config agree on color depth.
			switch (format) {
				case RGBA_8888:
					surfaceHolder.setFormat(PixelFormat.RGBA_8888);
					break;

				case RGB_565:
					surfaceHolder.setFormat(PixelFormat.RGB_565);
					break;

				case RGBA_4444:
					surfaceHolder.setFormat(PixelFormat.RGBA_4444);
					break;
				default:
					surfaceHolder.setFormat(PixelFormat.RGB_565);
					break;
			}


		}

		@Override
		public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
			super.onDesiredSizeChanged(desiredWidth, desiredHeight);

			// called on change while visible; the surface keeps its size, onSurfaceChanged sets it
			mRenderThread.requestRender();

		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);


			// Only the horizontal offset is passed on; the thread copies it on its next locked
			// pass.
			mRenderThread.onOffsetXChanged(xOffset);
		}



		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {



			// Blocks until the thread renders a frame at the new size, is paused, or has exited.
			mRenderThread.onWindowResize(width, height);

			super.onSurfaceChanged(holder, format, width, height);

		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {

			// Blocks until the render thread has seen the surface and left its waiting-for-surface
			// state.
			mRenderThread.surfaceCreated(holder);

			super.onSurfaceCreated(holder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// Releasing the surface first lets the loop drop its EGL surface; requestExitAndWait
			// then blocks until run's finally has reported the exit.
			mRenderThread.surfaceDestroyed();
			mRenderThread.requestExitAndWait();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {

			super.onSurfaceDestroyed(holder);


			// Blocks until the render thread has destroyed its EGL surface and set
			// mWaitingForSurface.
			mRenderThread.surfaceDestroyed();

		}



		@Override
		public void onVisibilityChanged(boolean visible) {

			super.onVisibilityChanged(visible);

			// Only real changes are passed on, so a repeated report of the same visibility never
			// calls onPause or onResume twice.
			if (mIsVisible != visible) {
				mIsVisible = visible;

				if (visible) {
					mRenderThread.onResume();
				} else {
					mRenderThread.onPause();
				}



			}

		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {

			// Only taps are forwarded; other commands go straight to the superclass.
			if (action.equals(WallpaperManager.COMMAND_TAP)) {

				mRenderThread.onTouch(x, y);

			}


			return super.onCommand(action, x, y, z, extras, resultRequested);
		}


		/**
		 * The m-prefixed request flags are shared with the engine's thread and touched only under
		 * the monitor; runWithExceptions copies them into locals so the renderer calls run without
		 * holding the lock.
		 */
		public class RenderThread extends Thread {

			private SurfaceHolder mHolder;

			private boolean mPaused;
			private boolean mHasSurface;
			private boolean mWaitingForSurface;
			private float mOffsetX = 0.5f;
			private int mWidth = 0;
			private int mHeight = 0;
			/**
			 * The loop clears this when it renders without a size change; it does not decide
			 * whether a frame is drawn.
			 */
			private boolean mRequestRender = true;
			/**
			 * Set after the first frame drawn following a size change; onWindowResize and onResume
			 * wait for it.
			 */
			private boolean mRenderComplete;

			private boolean mRequestPaused;
			private boolean mShouldExit;
			/**
			 * Package-visible because RenderThreadSynchronizer.threadExiting sets it.
			 */
			boolean mThreadExited;
			private boolean mOffsetXChanged;
			private boolean mTouched;
			private int mTouchX;
			private int mTouchY;

			private BumpRenderer mRenderer;




			// ###############################


			// Initialize OpenGL stuff
			EGL10 mEgl = null;
			EGLDisplay mEglDisplay = null;
			EGLConfig mEglConfig = null;
			EGLContext mEglContext = null;
			EGLSurface mEglSurface = null;
			boolean mHaveEglContext;
			/**
			 * Set under the lock as soon as a surface is due, before createEGLSurface actually
			 * runs outside the lock.
			 */
			private boolean mHaveEglSurfaceOrCouldCreateOne;

			public RenderThread(BumpRenderer renderer) {
				mRenderer = renderer;


			}


			public void onCreate() {



			}

			@Override
			public void run() {

				try {
					runWithExceptions();
				}
				catch (InterruptedException e) {

				}
				finally {

					mRenderThreadSynchronizer.threadExiting(this);
				}
			}

			/**
			 * This private method should only be called inside a
			 * synchronized(mRenderThreadSynchronizer) block.
			 */
			private void stopEglSurfaceLocked() {
				// The flag is cleared before destruction, so a second call does nothing.
				if (mHaveEglSurfaceOrCouldCreateOne) {
					mHaveEglSurfaceOrCouldCreateOne = false;
					destroyEglSurface();
				}
			}

			/**
			 * Don't stop the context until after we've signaled to the return thread that it
			 * should continue to avoid a situation where the return thread breaks the context
			 * in a synchronized block and then we keep running further on in this thread.
			 *
			 * This private method should only be called inside a
			 * synchronized(mRenderThreadSynchronizer) block.
			 */
			private void stopEglContextLocked() {
				if (mHaveEglContext) {


					// Destroys the context and terminates the display before giving up ownership,
					// so the next owner starts from a fresh display.
					cleanEGL();
					mHaveEglContext = false;
					mRenderThreadSynchronizer.releaseEglContextLocked(this);
				}
			}



			/**
			 * Each outer pass has a locked phase that copies requests into locals and decides what
			 * to create, followed by an unlocked phase that creates the surface, calls the
			 * renderer, draws and swaps, so drawing never holds up engine callbacks.
			 */
			private void runWithExceptions() throws InterruptedException {
				boolean doRenderNotification = false;
				boolean sizeChanged = false;
				boolean needToCreateContext = false;
				boolean needToCreateSurface = false;
				float offsetX = 0.5f;
				boolean offsetXChanged = false;
				boolean changeTouch = false;
				int touchX = 0;
				int touchY = 0;


				int w = 0;
				int h = 0;
				GL10 gl = null;
				boolean lostEglContext = false;
				boolean wantRenderNotification = false;


				try {
					while (true) {
						synchronized (mRenderThreadSynchronizer) {
							while (true) {
								// Exit is checked first on every wake-up; the finally below then
								// tears down the EGL state.
								if (mShouldExit) {
									return;
								}

								// checkRequests
								if (mPaused != mRequestPaused) {
									// onPause waits until this copy is made.
									mPaused = mRequestPaused;
									mRenderThreadSynchronizer.notifyAll();

								}

								// Set after a swap reported EGL_CONTEXT_LOST; dropping both
								// surface and context makes the next pass create new ones and call
								// the renderer's onSurfaceCreated again.
								if (lostEglContext) {

									stopEglSurfaceLocked();
									stopEglContextLocked();
									lostEglContext = false;
								}

								// When the surface is gone, release the EGL surface
								if (!mHasSurface && !mWaitingForSurface) {
									if (mHaveEglSurfaceOrCouldCreateOne) {


										stopEglSurfaceLocked();
									}
									// surfaceDestroyed waits for this flag, which is set only
									// after the EGL surface is gone.
									mWaitingForSurface = true;
									mRenderThreadSynchronizer.notifyAll();
								}
								if (mHasSurface && mWaitingForSurface) {

									// surfaceCreated waits for this flag to clear.
									mWaitingForSurface = false;
									mRenderThreadSynchronizer.notifyAll();
								}

								// Set after a frame that followed a size change; it is published
								// on the next locked pass, which releases onWindowResize and
								// onResume through mRenderComplete.
								if (doRenderNotification) {


									doRenderNotification = false;
									wantRenderNotification = false;
									mRenderComplete = true;
									mRenderThreadSynchronizer.notifyAll();
								}



								// apply & reset  property changes
								if (mOffsetXChanged) {
									// Changes between passes collapse: if the offset goes to 0.25
									// and then 0.75, the renderer sees only 0.75.
									offsetXChanged = true;
									offsetX = mOffsetX;
									mOffsetXChanged = false;
									mRenderThreadSynchronizer.notifyAll();
								}

								// apply & reset "one-shot" events
								if (mTouched) {
									// Taps collapse the same way; only the last tap's coordinates
									// reach the renderer.
									changeTouch = true;
									mTouched = false;
									touchX = mTouchX;
									touchY = mTouchY;
								}



								// Width and height stay 0 until the first onWindowResize, so
								// nothing is created or drawn before then; otherwise the loop
								// drops to the wait at the bottom.
								if (!mPaused && mHasSurface && mWidth > 0 && mHeight > 0){
									// Check EGL context surface
									if (!mHaveEglContext) {

										// If another thread owns the context, this pass creates
										// nothing and the thread waits for the next notify.
										if(mRenderThreadSynchronizer.tryAcquireEglContextLocked(this)) {
											try {


												createEGLContext(2);

											}
											catch(RuntimeException t) {
												// Ownership is released before rethrowing so another
												// thread can try; the exception ends this thread
												// through run's finally.
												mRenderThreadSynchronizer.releaseEglContextLocked(this);


												throw t;
											}
											mHaveEglContext = true;
											// Makes the unlocked phase call the renderer's
											// onSurfaceCreated once the surface is current.
											needToCreateContext = true;
											mRenderThreadSynchronizer.notifyAll();
										}
									}
									// If we have a context, check EGL surface
									if (mHaveEglContext && !mHaveEglSurfaceOrCouldCreateOne) {

										mHaveEglSurfaceOrCouldCreateOne = true;
										needToCreateSurface = true;

										// A new surface always forces an onSurfaceChanged call to
										// the renderer.
										sizeChanged = true;
									}
									if (mHaveEglSurfaceOrCouldCreateOne) {

										// If we have a surface, check sizeChanged
										if (WallpaperEngineGL20.this.mSizeChanged) {
											// Copies the new size and asks for a render
											// notification, so onWindowResize returns only after a
											// frame at this size.
											sizeChanged = true;

											w = mWidth;
											h = mHeight;
											wantRenderNotification = true;
											WallpaperEngineGL20.this.mSizeChanged = false;
											// Forget only if surface exist, view size may have changed or surface is destroyed
											// and we should generate a changed-event the next time we create a surface

										} else {

											mRequestRender = false;
										}
										// Leaves the inner loop to draw; with a surface present
										// the thread draws on every pass without waiting.
										mRenderThreadSynchronizer.notifyAll();

										// Have surface, no relevant changes, leave loop !
										break ;
									}
								}

								// Nothing to render yet, wait for the next change
								mRenderThreadSynchronizer.wait();
							}
						} // end of synchronized
						/*
						 * Once we have an EGL surface, move to initialization
						 */
						if (needToCreateSurface) {
							// Returns null when the native window is bad; the loop then ends and
							// the finally tears down.
							gl = (GL10) createEGLSurface(mHolder);
							if (gl == null) {
								// Couldn't create a surface. Quit quietly.
								break;
							}
							mRenderThreadSynchronizer.checkGLDriver(gl);
							needToCreateSurface = false;
						}
						/*
						 * Safe place for creation
						 */
						if (needToCreateContext) {
							// Called only after createEGLSurface has made the context current,
							// since the renderer's GL calls need it.
							this.mRenderer.onSurfaceCreated(gl, mEglConfig);
							needToCreateContext = false;
						}

						/*
						 * Safe place for size-changes
						 */
						if (sizeChanged) {


							// w and h here are the values copied in the locked phase, not the live
							// fields.
							this.mRenderer.onSurfaceChanged(gl, w, h);

							sizeChanged = false;

						}

						if (offsetXChanged) {
							this.mRenderer.onOffsetXChanged(offsetX);
							offsetXChanged = false;
						}

						if (changeTouch) {
							this.mRenderer.onTouch(touchX,touchY);
							changeTouch = false;
						}


						// Draw
						this.mRenderer.onDrawFrame(gl);

						// False only for EGL_CONTEXT_LOST; the teardown happens on the next locked
						// pass.
						if (!swapBuffers()) {
							// If swapBuffers failed, lost rendering Context
							lostEglContext = true;
						}

						if (wantRenderNotification) {

							// Published in the next locked phase, after this frame has been
							// swapped.
							doRenderNotification = true;
						}

					} // end of while(true)
				} finally {
					/*
					 * clean-up close of thread
					 */
					synchronized (mRenderThreadSynchronizer) {
						// Collect Thread and GLView members before shutdown
						// if called arbitrarily
						stopEglSurfaceLocked();
						// Runs on a normal exit, on a thrown exception and when no surface could
						// be made; the surface goes before the context.
						stopEglContextLocked();


					}
				}
			}


			public void requestRender() {
				synchronized (mRenderThreadSynchronizer) {
					mRequestRender = true;
					mRenderThreadSynchronizer.notifyAll();
				}
			}

			/**
			 * Interruptions are re-flagged and the wait continues, so the call returns only once
			 * the thread reacts or has exited.
			 */
			public void surfaceCreated(SurfaceHolder holder) {
				synchronized (mRenderThreadSynchronizer) {
					mHasSurface = true;
					mHolder = holder;
					mRenderThreadSynchronizer.notifyAll();
					// Wait until surface is ready
					while (mWaitingForSurface && !mThreadExited) {
						try {
							mRenderThreadSynchronizer.wait();
						} catch (InterruptedException e) {

							Thread.currentThread().interrupt();
						}
					}
				}
			}

			public void surfaceDestroyed() {
				synchronized (mRenderThreadSynchronizer) {
					mHasSurface = false;
					mRenderThreadSynchronizer.notifyAll();
					// Wait until surface is destroyed
					while ((!mWaitingForSurface) && (!mThreadExited)) {
						try {
							mRenderThreadSynchronizer.wait();
						} catch (InterruptedException e) {

							Thread.currentThread().interrupt();
						}
					}
				}
			}

			/**
			 * Does not wait; the thread applies the value on its next pass.
			 */
			public void onOffsetXChanged(float x) {
				synchronized (mRenderThreadSynchronizer) {
					mOffsetX = x;
					mOffsetXChanged = true;
					mRequestRender = true;
					mRenderComplete = false;
					mRenderThreadSynchronizer.notifyAll();
				}

			}

			/**
			 * Only records the tap and wakes the thread; it sets no render request.
			 */
			public void onTouch(int x,int y){
				synchronized (mRenderThreadSynchronizer) {


					mTouchX=x;
					mTouchY=y;
					mTouched = true;




					mRenderThreadSynchronizer.notifyAll();
				}

			}

			/**
			 * Blocks until the loop copies the request into mPaused. The paused loop waits but
			 * keeps its EGL context and surface.
			 */
			public void onPause() {
				synchronized (mRenderThreadSynchronizer) {

					mRequestPaused = true;
					mRenderThreadSynchronizer.notifyAll();
					while ((!mThreadExited) && (!mPaused)) {
						try {
							mRenderThreadSynchronizer.wait();
						} catch (InterruptedException e) {

							Thread.currentThread().interrupt();
						}
					}
				}
			}


			/**
			 * Returns once the loop clears mPaused or the thread exits; the loop condition ends
			 * the wait as soon as mPaused is false.
			 */
			public void onResume() {

				synchronized (mRenderThreadSynchronizer) {

					mRequestPaused = false;
					mRequestRender = true;
					mRenderComplete = false;
					mRenderThreadSynchronizer.notifyAll();

					while ((!mThreadExited) && mPaused && (!mRenderComplete)) {



						try {
							mRenderThreadSynchronizer.wait();
						} catch (InterruptedException ex) {
							Thread.currentThread().interrupt();
						}
					}
				}
			}

			/**
			 * Called from onSurfaceChanged on the engine's thread; the wait below ends after one
			 * completed frame, a pause, or thread exit.
			 */
			public void onWindowResize(int w, int h) {

				synchronized (mRenderThreadSynchronizer) {

					mWidth = w;
					mHeight = h;
					WallpaperEngineGL20.this.mSizeChanged = true;
					mRequestRender = true;
					mRenderComplete = false;

					// Ensure redraw shows up Before looping over the window
					// resize, we see multiple
					// redundant redraws. So ensure that we've completed a redraw
					// cycle.
					mRenderThreadSynchronizer.notifyAll();

					// Wait for thread to react to resize and render a frame
					// if-Clause Limits the Wait to one screen-Update,
					// which is enough to set sizeChanged
					while ((!mThreadExited) && (!mPaused) && (!mRenderComplete)) {

						try {
							mRenderThreadSynchronizer.wait();
						} catch (InterruptedException ex) {
							Thread.currentThread().interrupt();
						}
					}
				}
			}

			/**
			 * The wait ends only when run's finally calls threadExiting, which the render thread
			 * itself must do.
			 */
			public void requestExitAndWait() {
				// don't call this from RendererThread thread or it is a guaranteed
				// deadlock!
				synchronized (mRenderThreadSynchronizer) {
					mShouldExit = true;
					mRenderThreadSynchronizer.notifyAll();
					while (!mThreadExited) {
						try {
							mRenderThreadSynchronizer.wait();
						} catch (InterruptedException e) {

							Thread.currentThread().interrupt();
						}
					}
				}
			}



			/**
			 * Prepares display, config and context but not a surface; the config's color sizes
			 * follow the engine's format id, for example 5, 6, 5, 0 for RGB_565.
			 */
			public void createEGLContext(int clientVersion) {

				mEgl = (EGL10) EGLContext.getEGL();
				mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
					throw new RuntimeException("eglGetDisplay fehlgeschlagen");
				}

				int[] version = new int[2];
				if (!mEgl.eglInitialize(mEglDisplay, version)) {
					throw new RuntimeException("eglInitialize fehlgeschlagen");
				}

				// Choose Config

				switch (WallpaperEngineGL20.this.format) {
				case RGBA_8888:
					mEglConfig = EGLHelper.chooseEGLConfig(mEgl, mEglDisplay, 8, 8, 8, 8, true, false);
					break;

				case RGB_565:
					mEglConfig = EGLHelper.chooseEGLConfig(mEgl, mEglDisplay, 5, 6, 5, 0, true, false);
					break;

				case RGBA_4444:
					mEglConfig = EGLHelper.chooseEGLConfig(mEgl, mEglDisplay, 4, 4, 4, 4, true, false);
					break;
				default:
					mEglConfig = EGLHelper.chooseEGLConfig(mEgl, mEglDisplay, 5, 6, 5, 0, true, false);
					break;
				}

				// end choose Config

				int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
				// EGL10 lacks the client-version attribute name, so its EGL value is written out;
				// a clientVersion of 0 passes no attribute list at all.
				int[] attrib_list = new int[] { EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE };

				mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, clientVersion != 0 ? attrib_list : null);
				if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) {
					mEglContext = null;
					throw new RuntimeException("createContext fehlgeschlagen");
				}
				// A new context starts with no surface; createEGLSurface makes one on the next
				// unlocked phase.
				mEglSurface = null;
			}

			// Create an OpenGL surface, or associate an existing OpenGL surface
			// with a different surface
			public GL createEGLSurface(SurfaceHolder holder) {

				// createEGLContext must have run first; these checks throw otherwise.
				if (mEgl == null) {
					throw new RuntimeException("egl not initialized");
				}

				if (mEglDisplay == null) {
					throw new RuntimeException("eglDisplay not initialized");
				}

				if (mEglConfig == null) {
					throw new RuntimeException("mEglConfig not initialized");
				}

				if ((mEglSurface != null) && (mEglSurface != EGL10.EGL_NO_SURFACE)) {

					// Unbinds the old surface before destroying it, as EGL requires for a current
					// surface.
					mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
							EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

					mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
				}

				mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);

				GL gl = null;

				if (mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE) {
					int error = mEgl.eglGetError();
					// A bad native window gives null instead of an exception; the loop treats it
					// as a quiet stop.
					if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
						Log.e("EglHelper", "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
						return gl;
					}
					throw new RuntimeException("createWindowSurface: " + error);
				}

				if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
					throw new RuntimeException("eglMakeCurrent");
				}

				// The GL object comes from the context that was just made current on this thread.
				gl = mEglContext.getGL();

				return gl;

			}

			/**
			 * Leaves the surface alone; the loop calls stopEglSurfaceLocked first so the surface
			 * is gone before its context.
			 */
			public void cleanEGL() {
				if (mEglContext != null) {
					if (!mEgl.eglDestroyContext(mEglDisplay, mEglContext)) {

						throw new RuntimeException("eglDestroyContext failed: ");
					}
					mEglContext = null;
				}
				if (mEglDisplay != null) {
					mEgl.eglTerminate(mEglDisplay);
					mEglDisplay = null;
				}
			}

			public void destroyEglSurface() {
				if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {

					// Unbinding first lets the surface be destroyed even while it is current.
					mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

					mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
					mEglSurface = null;
				}
			}

			/**
			 * A bad native window is logged and counted as success; any error other than a lost
			 * context throws and ends the thread.
			 */
			public boolean swapBuffers() {

				if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
					int error = mEgl.eglGetError();
					switch (error) {
					case EGL11.EGL_CONTEXT_LOST:

						return false;
					case EGL10.EGL_BAD_NATIVE_WINDOW:

						Log.e("RenderThread", "eglSwapBuffers returned EGL_BAD_NATIVE_WINDOW.");
						break;
					default:

						throw new RuntimeException("eglSwapBuffers: " + error);
					}
				}
				return true;
			}


		}

	}
}
