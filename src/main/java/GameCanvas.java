import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that owns the game thread: it runs GameMath.updateFrame and a repaint each frame and turns
 * key events into bit flags in keys.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/** Permite desbloquear el fps **/
	private static boolean unlimitedFps = false;
	private static int frameTime;

	public static int keys;

	/**
	 * Volatile, so run() sees stop() or a new start() and leaves its loop; a thread whose
	 * reference no longer matches exits.
	 */
	private static volatile Thread thread;
	private static volatile boolean paused;

	// //////////////////////////////////////////////////////////////////////////////////////////////

	public GameCanvas() {
		setFullScreenMode( true );
	}

	public final synchronized void start() {
		thread = new Thread( this );
		thread.start();
	}

	public final synchronized void stop() {
		thread = null;

		// Wakes run() if it is parked in wait() so it can see that thread was cleared.
		notify();
	}

	public static synchronized void pauseGame() {
		paused = true;

		GameMath.stopAllSounds();

		// clear keys
		keys = 0;
		GameMath.openPauseMenu();
	}

	public final synchronized void resumeGame() {
		paused = false;

		notify();

		GameMath.resumeMusic();
	}

	public final synchronized void paint( Graphics g ) {
		GameMath.paint( g );
	}

	public static final int getFrameTime() {
		if( unlimitedFps ) {
			return frameTime;
		}
		// About 12 frames per second when the rate is capped; run() sleeps up to the same 83 ms.
		return 83;
	}

	public final void run() {
		// init values
		Thread currentThread = Thread.currentThread();
		long currentTime, startTime = System.currentTimeMillis();

		// game loop
		while( currentThread == thread ) {
			// wait if paused
			while( paused && currentThread == thread ) {
				synchronized( this ) {
					try {
						// Checked again under the lock, so a resumeGame() or stop() that ran since the
						// loop's check is not waited through.
						if( paused && currentThread == thread )
							wait();
					} catch( Exception e ) {
						// just skip
					}
				}
			}

			if( !paused ) {
				currentTime = System.currentTimeMillis();
				// Measured time since the last frame, returned by getFrameTime only when
				// unlimitedFps is set.
				frameTime = ( int ) ( currentTime - startTime );
				startTime = currentTime;

				// process events frame
				synchronized( this ) {
					GameMath.updateFrame();
				}

				// stop() may have run during updateFrame; leave before painting a stopped game.
				if( currentThread != thread )
					break;

				repaint();
				// Forces the paint to finish before timing the frame, so the sleep covers render
				// time too.
				serviceRepaints();

				// calculate sleep time
				currentTime = System.currentTimeMillis() - currentTime;

				if( !unlimitedFps && currentTime < 83 ) {
					try {
						synchronized( this ) {
							// A timed wait rather than sleep, so stop() or resumeGame() can cut
							// the pause short through notify().
							wait( 83 - currentTime );
						}
					} catch( Exception e ) {
						// just skip
					}
				} else {
					Thread.yield();
				}
			}
		}
	}

	/** Converts a key code into the key bit flag used in keys **/
	public static final int keyToGameAction(int keyEvent) {
		int gameAction = GameMath.display.getGameAction( keyEvent );

		// Each action maps to its own bit so several keys can be held at once; 0 means the key is
		// not used.
		if( gameAction == Canvas.UP )		return 1;
		if( gameAction == Canvas.FIRE )		return 16;
		if( gameAction == Canvas.DOWN )		return 2;
		if( gameAction == Canvas.LEFT )		return 4;
		if( gameAction == Canvas.RIGHT )	return 8;
		if( keyEvent == Canvas.KEY_STAR )	return 32;

		return 0;
	}

	public final synchronized void keyPressed( int keyCode ) {
		// Soft keys go to GameMath.softKey and never set a bit in keys.
		if( keyCode == -6 ) {
			GameMath.softKey( 0 );
			return;
		}

		if( keyCode == -7 ) {
			GameMath.softKey( 1 );
			return;
		}

		int gameAction = keyToGameAction( keyCode );

		keys |= gameAction;

		GameMath.onKeyPressed( keyCode );
	}

	public final void keyReleased( int keyCode ) {
		int gameAction = keyToGameAction( keyCode );

		// Clears only this key's bit; an unknown key gives 0 and leaves keys unchanged.
		keys &= ~gameAction;
	}

	public final synchronized void hideNotify() {
		pauseGame();
	}

	public final synchronized void showNotify() {
		resumeGame();
	}
}
