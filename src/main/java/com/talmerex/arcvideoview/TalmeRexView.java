package com.talmerex.arcvideoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.talmerex.MediaPlayer.ArcMediaPlayer;
import com.talmerex.arcvideoview.openglrender.RenderTarget;
import com.talmerex.arcvideoview.openglrender.TextureRenderer;

import java.io.IOException;

/**
 * The video view.
 * Use the ArcMediaPlayer java api to implement the video play.
 * It is similar to the Android SDK MediaPlayer class.
 */
public class TalmeRexView extends TextureView implements TextureView.SurfaceTextureListener , View.OnTouchListener,
		ArcMediaPlayer.OnPreparedListener,ArcMediaPlayer.OnSeekCompleteListener {

	
	private static final String TAG = "TalmeRexView";
	
	/**
	 * Video player state
	 */
	protected enum PlayerState {
		IDLE, PREPARING, PREPARED, STARTED, PAUSED,
		PLAYCOMPLETED, ERROR,
	}	
	/**
	 * Fit in the TalmeRexView, aspect keeps the same as the original
	 */
	public static final int MEDIA_DISPLAY_MODE_FITIN = 0;
	/**
	 * Fit out the TalmeRexView, aspect keeps the same as the original
	 */
	public static final int MEDIA_DISPLAY_MODE_FITOUT = 1;
	/**
	 * Full screen, aspect changed
	 */
	public static final int MEDIA_DISPLAY_MODE_FULLSCREEN = 2;
	
	/**
	 * Returned video current position
	 */
	public static final int MEDIA_INFO_CURRENT_POSITION = 500; 
	
	/**
	 * Player is buffering data
	 */
	public static final int MEDIA_INFO_BUFFERING = 501;
	
	/**
	 * Player finished buffering
	 */
	public static final int MEDIA_INFO_BUFFERING_END = 502;
	
	/**
	 * The media source could not be opened
	 */
	public static final int MEDIA_ERROR_UNKNOWN = 1;
		
	private static final int SCALE_FIT_IN		 = 0;
	private static final int SCALE_FIT_OUT       = 1;
	private static final int SCALE_FULL          = 2;
	private static final int SCALE_DEFAULT = SCALE_FULL;
	
	
	float lastSpanX;
	float lastSpanY;
	float spanX;
	float spanY;
	float deltaX;
	float deltaY;
	float midX;
	float midY;

	protected Context context = null;
	protected ArcMediaPlayer player = null;
	protected AVConfiguration configuration = new AVConfiguration();
	protected int frameWidth = 0;
	protected int frameHeight = 0;
	protected float aspectRatio = 0;	//if frame is null but aspect ratio is available
	
	protected OnPreparedListener preparedListener = null;
	protected OnCompletionListener completionListener = null;
	protected OnErrorListener errorListener = null;
	protected OnInfoListener infoListener = null;
	protected OnVideoSizeChangedListener videoSizeListener = null;
	
	protected Surface surface = null;
	PlayerState state = PlayerState.IDLE;
	protected boolean looping = false;
	
	protected String accountId = null;			//Account ID
	protected String accountKey = null;		//Account public key
	protected String accountToken = null;	//Account token
	
	private boolean useGlRender = false;	//not use OpenGL to render 
	private boolean highQualityRender = true;	// Use OpenGL and high quality rendering
	
	protected SurfaceTexture surfaceTexture = null;
	protected int surfaceWidth = 0;
	protected int surfaceHeight = 0;
	protected RenderTarget glRender = null;
	private OnTouchListener userTouchListener = null;	// User setup listener for touch event
	private boolean moveZoomEnabled = false;
	private boolean displayDisabled = false;
	
	private TextureView.SurfaceTextureListener userSurfaceListener = null;	//User setup listener for textureView event
	
	private int displayMode = MEDIA_DISPLAY_MODE_FITIN;		//Video size display mode
	private int touchMode = 0;
	private float downX = 0;
	private float downY = 0;
	private float curX = 0;
	private float curY = 0;
	private float lastSpan = 0.f;
	private float spanLength = 0;
	private float totalScale = 1.0f;
	private Matrix savedMatrix = null;
	private float baseScale = 1.0f;
	private boolean zooming = false;
	
	/**
	 * Internal completion listener for the ArcMediaPlayer
	 */
	protected ArcMediaPlayer.OnCompletionListener internalCompletionListener =
			new VideoCompletionListener(this);
	/**
	 * Internal error listener for the ArcMediaPlayer
	 */
	protected ArcMediaPlayer.OnErrorListener internalErrorListener =
			new VideoErrorListener(this);
	/**
	 * Internal information listener for the ArcMediaPlayer
	 */
	protected ArcMediaPlayer.OnInfoListener internalInfoListener =
			new VideoInfoListener(this);	
	/**
	 * Internal buffering listener for the ArcMediaPlayer
	 */	
	protected ArcMediaPlayer.OnBufferingUpdateListener internalBufferingListener =  
			new VideoBufferingListener(this);
	/**
	 * Internal video size change listener for the ArcMediaPlayer
	 */	
	protected ArcMediaPlayer.OnVideoSizeChangedListener internalSizeListener =
			new VideoSizeListener(this);
	
	/**
	 * Internal message handler.	
	 */
	protected Handler messageHandler = new VideoHandler(this);
	
	protected static final int MSG_UPDATE_POSITION = MEDIA_INFO_CURRENT_POSITION;
	
	public TalmeRexView(Context context) {
		super(context);
		this.context = context;
		initSdk(context);
		// Goes through super because this class overrides setSurfaceTextureListener to store a
		// user listener instead. Registering this view directly is what lets it see every surface
		// event first and then forward it.
		super.setSurfaceTextureListener(this);
		// Same reason as above: the overridden setOnTouchListener only stores the user listener,
		// which onTouch forwards to after its own gesture handling.
		super.setOnTouchListener(this);
	}
	
	public TalmeRexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initSdk(context);
		super.setSurfaceTextureListener(this);
		super.setOnTouchListener(this);
	}
	
	public TalmeRexView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle); 
		this.context = context;
		initSdk(context);
		super.setSurfaceTextureListener(this);
		super.setOnTouchListener(this);
	}
	
	/**
	 * Runs from every constructor, so the SDK is set up before any player can be created from this
	 * view.
	 */
	private void initSdk(Context context) {
		SdkSetup.setContext(context);	//setup write-able folder
		SdkSetup.init();
	}
	
	private void createRender(SurfaceTexture st, int width, int height) {
		TalmeRexLog.debug(TAG, "createVideoRender");
        int mode = highQualityRender ? 2 : 1;
        glRender = new TextureRenderer(st, mode, width, height);
	}
	
	/**
	 * Recomputes the base transform from the surface size, the frame size and displayMode. It
	 * returns early while either size is still 0, so it is safe to call from every event that
	 * changes one of them. The last call that has both sizes decides what is shown.
	 */
	final void updateDisplay() {
		TalmeRexLog.debug(TAG, "UpdateDisplay m_SurfaceWidth = " + surfaceWidth 
				+ ", m_SurfaceHeight = " + surfaceHeight);
		//once we get surface and get frame size data, we can set the new render mode;
		if(surfaceWidth == 0 || surfaceHeight== 0)
			return;
		
		int iScreenWidth = surfaceWidth;
		int iScreenHeight = surfaceHeight;
		
		// Any earlier pan or zoom is dropped, because baseScale is about to change and the old
		// savedMatrix would no longer match it.
		savedMatrix = null;
		zooming = false;
		
		int iFrameWidth = frameWidth;
		int iFrameHeight = frameHeight;	
		int iDstWidth = iFrameWidth;
		int iDstHeight = iFrameHeight;
		
		TalmeRexLog.debug(TAG, "UpdateDisplay m_frameWidth = " + iFrameWidth 
				+ ", m_frameHeight = " + iFrameHeight + ",mDisplayMode = " + displayMode);
		
		if(iFrameWidth == 0 || iFrameHeight == 0)
			return;
		
		if(aspectRatio > 0)
			iFrameWidth = (int) Math.rint((double) iFrameHeight * aspectRatio);
		
		TalmeRexLog.debug(TAG, "UpdateDisplay mVideoAspecRatio = " + aspectRatio 
				+ ", m_frameWidth = " + iFrameWidth);
		
		switch (displayMode){
		case MEDIA_DISPLAY_MODE_FITIN:
		{
			// Cross-multiplying compares the aspect ratios without division. The true branch means
			// the frame is at least as wide as the screen relative to its height. Example: screen
			// 1080x1920 and frame 1280x720 give 1080*720=777600 <= 1920*1280=2457600, so the width
			// fills the screen.
			if(iScreenWidth*iFrameHeight <= iScreenHeight*iFrameWidth){
				iDstWidth = iScreenWidth;
				// Example: 1080*720/1280 = 607, and 607%4=3, so the height becomes 604. Sizes are
				// always rounded down to a multiple of 4, never up, so the result never exceeds
				// the screen.
				iDstHeight = iDstWidth*iFrameHeight/iFrameWidth;
				int iRestHeight = iDstHeight%4;
				if(iRestHeight!=0){
					iDstHeight -= iRestHeight;				
				}
			}else{
				iDstHeight = iScreenHeight;
				iDstWidth = iFrameWidth*iDstHeight/iFrameHeight;
				int iRestWidth = iDstWidth%4;
				if(iRestWidth!=0){
					iDstWidth -= iRestWidth;				
				}
			}
		}
			break;
		case MEDIA_DISPLAY_MODE_FITOUT:
		{
			// This is the opposite test from FITIN. The dimension that would overflow is the one
			// that fills the screen, so the video covers the whole view and is cropped.
			if(iScreenWidth*iFrameHeight > iScreenHeight*iFrameWidth){
				iDstWidth = iScreenWidth;
				iDstHeight = iDstWidth*iFrameHeight/iFrameWidth;
				int iRestHeight = iDstHeight%4;
				if(iRestHeight!=0){
					iDstHeight -= iRestHeight;				
				}
			}else{
				iDstHeight = iScreenHeight;
				iDstWidth = iFrameWidth*iDstHeight/iFrameHeight;
				int iRestWidth = iDstWidth%4;
				if(iRestWidth!=0){
					iDstWidth -= iRestWidth;				
				}
			}
		}
			break;		
		// FULLSCREEN and any other value stretch the video to the full surface, ignoring its
		// aspect.
		default:
			iDstWidth = iScreenWidth;
			iDstHeight = iScreenHeight;		
			break;
		}
		
		// Centres the video. Example: (1920-604)/2=658, rounded down to a multiple of 4 gives 656.
		// The offset is only logged; the matrix below scales about the centre.
		int iVideoRectX = (iScreenWidth-iDstWidth)/2;
		int iVideoRectY = (iScreenHeight-iDstHeight)/2;		
		int iRestX = iVideoRectX%4;
		int iRestY = iVideoRectY%4;
		if(iRestX!=0){
			iVideoRectX -= iRestX;
		}
		if(iRestY!=0){
			iVideoRectY -= iRestY;
		}
		
		TalmeRexLog.info(TAG, iVideoRectX + ", " + iVideoRectY + ", " +
				iDstWidth + "x" + iDstHeight + ", " + "m_frameWidth = "+iFrameWidth + ", " +
				"m_frameHeight = "+iFrameHeight);
		
		int pivotX = iScreenWidth / 2;
		int pivotY = iScreenHeight / 2;
		// Converts the fitted size into per-axis scale factors relative to the view. Example:
		// 1080/1080=1.0 and 604/1920≈0.315.
		float fScaleWidth = (float) (iDstWidth * 1.0 / iScreenWidth);
		float fScaleHeight = (float) (iDstHeight * 1.0 / iScreenHeight);
		
		TalmeRexLog.debug(TAG, "UpdateDisplay fScaleWidth = " + fScaleWidth + 
				", fScaleHeight = " + fScaleHeight + 
				", m_SurfaceWidth = " + surfaceWidth + 
				", m_SurfaceHeight = " + surfaceHeight );
		// baseScale is the ratio of the video diagonal to the view diagonal. Example:
		// sqrt(1080²+604²)≈1237.4 and sqrt(1080²+1920²)≈2202.9 give ≈0.562. Pinch zoom will not
		// shrink the video below this value, and drag only works above it.
		float fMonitorLength = FloatMath.sqrt(iScreenWidth * iScreenWidth + iScreenHeight * iScreenHeight);
		float fVideoLength = FloatMath.sqrt(iDstWidth * iDstWidth + iDstHeight * iDstHeight);
		baseScale = fVideoLength / fMonitorLength;	//当前显示的参数 ,默认比例
		totalScale = baseScale;
		
		TalmeRexLog.debug(TAG, "UpdateDisplay mBalseScale = " + baseScale);
		//保证当前显示的正确性
		Matrix matrix = super.getTransform(null);
		// The transform is rebuilt from identity, so nothing from earlier gestures accumulates
		// into the base fit.
		matrix.reset();
		matrix.postScale(fScaleWidth, fScaleHeight, pivotX, pivotY);
		super.setTransform(matrix);	
		
		//清空缩放和移动的状态
		savedMatrix = null;
		zooming = false;
	}
	
	/**
	 * Resizes the view to the last reported surface size. It needs layout params to exist, which
	 * is the case once the view has been added to a parent.
	 */
	final void applyLayoutSize() {
		ViewGroup.LayoutParams layout = this.getLayoutParams();

		layout.width = surfaceWidth;
		layout.height = surfaceHeight;
		super.setLayoutParams(layout);
	}
	
	/**
	 * Create and initialize the ArcMediaPlayer instance.
	 * The sub classes can override it to do extra initialization.
	 * @return The new created player instance.
	 */
	protected ArcMediaPlayer createPlayer() {
		// The configuration values set here are defaults. applyBufferConfig runs after this and
		// may overwrite the same keys.
		ArcMediaPlayer localPlayer = new ArcMediaPlayer();
		localPlayer.setConfigFile(context, SdkSetup.sdkPath + "MV3Plugin.ini");
		localPlayer.reset();
		localPlayer.setConfig(83886307, 1500);
		localPlayer.setConfig(83886316, 1000);
		return localPlayer;
	}
	
	/**
	 * Prepare the ArcMediaPlayer instance.
	 * The sub classes can override it to do extra initialization.
	 * @param localPlayer the player instance.
	 */
	protected void preparePlayer(ArcMediaPlayer localPlayer) {
		// Every callback goes either to this view or to an internal listener. The public listeners
		// are reached only through those.
		localPlayer.setWakeMode(context, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
		localPlayer.setOnPreparedListener(this);
		localPlayer.setOnCompletionListener(internalCompletionListener);
		localPlayer.setOnErrorListener(internalErrorListener);
		localPlayer.setOnInfoListener(internalInfoListener);
		localPlayer.setOnBufferingUpdateListener(internalBufferingListener);
		localPlayer.setOnVideoSizeChangedListener(internalSizeListener);
		localPlayer.setOnSeekCompleteListener(this);

		// With a surface already present but no renderer yet, a renderer is created here. The
		// player then gets the renderer's texture as its surface instead of the view's own; the
		// Surface it replaces is released.
		if(glRender == null &&  surfaceTexture != null){
			createRender(surfaceTexture, surfaceWidth, surfaceHeight);
			
			// Blocks the calling thread, polling every 50 ms with no time limit, until the
			// renderer has produced its texture. The Surface below cannot be built before then.
			while(null == glRender.getTextures()[0]){
				  try {  
		                Thread.sleep(50);  
		            } catch (InterruptedException e) {  
		                e.printStackTrace();  
		            }  
			}
			
			if (surface != null) {
				surface.release();
			}
			surface=new Surface(glRender.getTextures()[0]);
		}
	
		// With no surface yet, the player is prepared without one. onSurfaceTextureAvailable
		// attaches it later.
		if (surface != null) {
			localPlayer.setSurface(surface);
		}
		localPlayer.prepareAsync();
		// The state is set after prepareAsync. While it stays PREPARING, isPlayerReady is false
		// and seekTo throws, until onPrepared moves it to PREPARED.
		state = PlayerState.PREPARING;
	}
	
	/**
	 * Open the media source for play and create the player instance
	 * @param path url or file path of the media source
	 * @param id Account ID
	 * @param key Account public key
	 * @param token Account token
	 */
	protected void openSource(String path, String id, String key, String token) {
		TalmeRexLog.debug(TAG, "url=" + path);
		accountId = id;
		accountKey = key;
		accountToken = token;
		
		stopPlayback();
		player = createPlayer();	//引擎ini
		player.validate(context, accountId, accountKey, accountToken);
		// A source that cannot be set is reported as an error, and the player is not prepared.
		try {
			player.setDataSource(path);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			internalErrorListener.onError(player, MEDIA_ERROR_UNKNOWN, 0);
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			internalErrorListener.onError(player, MEDIA_ERROR_UNKNOWN, 0);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			internalErrorListener.onError(player, MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		applyBufferConfig();
		preparePlayer(player);
	}
	
	/**
	 * Apply the buffer configuration settings.
	 */
	protected void applyBufferConfig() {
		if ((configuration != null) && (player != null)) {
			// Fast open writes the same key as the initial buffer time. When both are set, the
			// explicit initial buffer time below wins because it is written later.
			if (configuration.isFastOpen() == true) {
				player.setConfig(83886316, 200);
			}
			if (configuration.getInitBufferTime() != (-1)) {
				player.setConfig(83886316, 
						configuration.getInitBufferTime());
			}
			if (configuration.getPlayingBufferTime() != (-1)) {
				player.setConfig(83886307, 
						configuration.getPlayingBufferTime());
			}
			if (configuration.getMaxBufferTime() != (-1)) {
				player.setConfig(83886306, 
						configuration.getMaxBufferTime());
			}
			
			String drmCustomId = configuration.getDrmCustomId();
			if (drmCustomId != null) {
				player.setUserInfo(83886329, drmCustomId);
			}
			
			String drmContentId = configuration.getDrmContentId();
			if (drmContentId != null) {
				player.setUserInfo(83886330, drmContentId);
			}
		}
	}
	
	/**
	 * Check whether the player is ready for use
	 * @return true if player is ready for use
	 */
	protected boolean isPlayerReady() {
		// The player counts as ready only once prepared: PREPARED, STARTED, PAUSED or
		// PLAYCOMPLETED.
		return (player != null) && (state != PlayerState.ERROR)
				&& (state != PlayerState.IDLE)
				&& (state != PlayerState.PREPARING);
	}
	
	/**
	 * To do extra work when player reseted.
	 * The sub classes can override it.
	 */
	protected void onReset() {
		//TO DO in the sub class if needed.
	}
	
	//---------------------------- public method ----------------------------
	/**
	 * Enable or disable the display
	 * @param disabled, true-disabled; false-enabled
	 */
	public void disableDisplay(boolean disabled) {
		displayDisabled = disabled;
		// The surface is swapped only while playing. Otherwise only the flag changes, and
		// onSurfaceTextureAvailable reads it when it next attaches a surface.
		if ((player != null) && (isPlaying() == true)) {
			player.setSurface((displayDisabled == true) ? null : surface);
		}
	}
	
	/**
	 * Set the flag to enable or disable the video move or zoom
	 * @param enable true to enable the video move and zoom
	 */
	public void enableMoveZoom(boolean enable) {
		moveZoomEnabled = enable;
	}
	
	/**
	 * Get the current player configuration
	 * @return current player configuration
	 */
	public AVConfiguration getConfiguration() {
		// Created lazily, so callers never get null even if the field was cleared.
		if (configuration == null) {
			configuration = new AVConfiguration();
		}
		return configuration;
	}	
	
	/**
	 * Get the duration of the currently playing file
	 * @see ArcMediaPlayer#getDuration()
	 * @return the duration of the currently playing file
	 */
	public int getDuration() {
		return isPlayerReady() ? (player.getDuration()) : 0;
	}
	
	/**
	 * Get the height of the video
	 * @return the height of the video, 0 if there is no player
	 */
	public int getVideoHeight() {
		return (player != null) ? player.getVideoHeight() : 0;
	}
	
	/**
	 * Get the width of the video
	 * @return the width of the video, 0 if there is no player
	 */
	public int getVideoWidth() {
		return (player != null) ? player.getVideoWidth() : 0;
	}	
	
	/**
	 * Check if the surface texture is available
	 * @return true if available
	 */
	@Override
	public boolean isAvailable() {
		// In GL mode the view counts as available only once the renderer's texture exists, not
		// when the TextureView's own surface does.
		if (useGlRender) {
			return ((glRender != null) && (glRender.getTextures()[0] != null));
		}
		return (surfaceTexture != null);
	}
	
	/**
	 * Check if the time zoom status
	 * @return true if currently in zoom status
	 */
	public boolean isInZoomingStatus() {
		return zooming;
	}
	
	/**
	 * Check whether the player is playing
	 * @return true if the player is playing
	 */
	public boolean isPlaying() {
		return isPlayerReady() && (player.isPlaying() == true);
	}
	
	@Override
	public void onPrepared(ArcMediaPlayer localPlayer) {
		state = PlayerState.PREPARED;
		TalmeRexLog.debug(TAG, "onPrepared");
		if (preparedListener != null) {
			preparedListener.onPrepared();
		}
	}	
	
	@Override
	public void onSeekComplete(ArcMediaPlayer localPlayer) {
		TalmeRexLog.debug(TAG, "onSeekComplete pos=" + localPlayer.getCurrentPosition());
	}
	
	/* (non-Javadoc)
	 * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureAvailable(
	 * android.graphics.SurfaceTexture, int, int)
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture localSurface,
			int width, int height) {
		// Called by the framework when the view's surface is ready. The player may already exist
		// at this point, or may come later through preparePlayer.
		TalmeRexLog.debug(TAG, "onSurfaceTextureAvailable surface" 
				+ localSurface + "width=" + width + "height=" + height);

		surfaceTexture = localSurface;
		surfaceWidth = width;
		surfaceHeight = height;
		
		// The new surface may have a different size, so the gesture state is reset before the fit
		// is recomputed.
		savedMatrix = null;
		zooming = false;
		updateDisplay();
		
		if(useGlRender){
			if(glRender == null && surfaceTexture != null){
				createRender(localSurface, width, height);
			}
			
			// Same unbounded 50 ms polling as in preparePlayer. It runs on the thread delivering
			// this callback until the texture exists.
			while(null == glRender.getTextures()[0]){
				  try {  
			                Thread.sleep(50);  
			            } catch (InterruptedException e) {  
			                e.printStackTrace();  
			            }  
			}
			
			surface = new Surface(glRender.getTextures()[0]);	//Surface
			// The surface is always rebuilt and stored, but it is only attached to the player when
			// the display is enabled.
			if (player != null && !displayDisabled) {
				player.setSurface(surface);
			}
		}
		else {
			surface = new Surface(localSurface);
			if (player != null && !displayDisabled) {
				player.setSurface(surface);
			}
		}
		// The user listener is called last, after the player has its surface.
		if (userSurfaceListener != null) {
			userSurfaceListener.onSurfaceTextureAvailable(localSurface, width, height);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureDestroyed(
	 * android.graphics.SurfaceTexture)
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture localSurface) {
		TalmeRexLog.debug(TAG, "onSurfaceTextureDestroyed");
		surfaceTexture = null;
		// The player is detached before the Surface is released, so it is not left drawing into a
		// released surface.
		if (player != null) {
			player.setSurface(null);
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
		
		if(glRender != null){
			glRender.release();
			glRender = null;
		}
		
		if (userSurfaceListener != null) {
			userSurfaceListener.onSurfaceTextureDestroyed(localSurface);
		}
		// Returning true tells TextureView to release the SurfaceTexture itself, since nothing here
		// keeps it.
		return true;
	}

	/* (non-Javadoc)
	 * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureSizeChanged(
	 * android.graphics.SurfaceTexture, int, int)
	 */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture localSurface, 
			int width, int height) {		
		TalmeRexLog.debug(TAG, "onSurfaceTextureSizeChangedwidth=" + width 
				+ "height=" + height);
		surfaceWidth = width;
		surfaceHeight = height;
		
		// The renderer is resized before updateDisplay, so both use the same new size.
		if(glRender != null){
			glRender.resize(width, height);	
		}
		
		updateDisplay();
		
		if (userSurfaceListener != null) {
			userSurfaceListener.onSurfaceTextureSizeChanged(localSurface, width, height);
		}
	}	

	/* (non-Javadoc)
	 * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureUpdated(
	 * android.graphics.SurfaceTexture)
	 */
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		if (userSurfaceListener != null) {
			userSurfaceListener.onSurfaceTextureUpdated(surface);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// With move and zoom off, every event passes straight to the user listener, and the
		// transform is never touched here.
		if (moveZoomEnabled == false) {
			return (userTouchListener != null) ? (userTouchListener.onTouch(view, event)) : false;
		}
		
		float fCurTrans = 0;
		float fBoundX = 0;
		float fCurTransY = 0;
		float fBoundY = 0;
		// touchMode is 0 for none, 1 for a one-finger drag and 2 for a two-finger pinch.
		switch(event.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			touchMode = 1;
			downX = event.getX();
			downY = event.getY();

			break;
		case MotionEvent.ACTION_UP:
			touchMode = 0;
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_DOWN:
			// The pinch baseline (span and midpoint) is taken whenever the event reports exactly
			// two pointers. Any other count ends the gesture mode.
			if(event.getPointerCount() == 2){
				touchMode  = 2;
				lastSpanX = Math.abs(event.getX(0) - event.getX(1));
				lastSpanY = Math.abs(event.getY(0) - event.getY(1));
				lastSpan = FloatMath.sqrt(lastSpanX * lastSpanX + lastSpanY * lastSpanY);
				midX = (event.getX(0)+event.getX(1))/2;	//计算中点坐标
				midY = (event.getY(0)+event.getY(1))/2;
			}
			else {
				touchMode = 0;
			}
			break;
		case MotionEvent.ACTION_MOVE:

			int viewWidth = getWidth();
			int viewHeight = getHeight();

			if(touchMode == 1){
				TalmeRexLog.debug(TAG, "action move  drag");
				// Dragging is only possible while zoomed in beyond the base fit. At the base fit
				// the video is not moved.
				if(totalScale > baseScale){
					curX = event.getX();
					curY = event.getY();

					deltaX = curX - downX;
					deltaY = curY - downY;

					Matrix newMatrix = super.getTransform(null);		
					if(savedMatrix == null){
						savedMatrix = new Matrix(newMatrix);
					}
					// 如果有缩放，则偏移坐标按照这个进行拉动

					newMatrix.postTranslate(deltaX, deltaY);

					// 判断边界循环
					float matrixValue[] = new float[16];
					// For android.graphics.Matrix, values [0] and [4] are the x and y scale, and
					// [2] and [5] are the x and y translation. Only the first 9 slots of the array
					// are used.
					newMatrix.getValues(matrixValue);

					fCurTrans = matrixValue[2];
					// The allowed translation is [-bound, 0], where bound = (scale-1)*view size.
					// Example: scale 2 on a 1000 px wide view allows x in -1000..0, so the video
					// edge never uncovers the view.
					fBoundX = (matrixValue[0] - 1) * viewWidth;	// 利用了公式（当前坐标 - 原始坐标） * 缩放倍数 = 有效边界，单位是像素
				
					fCurTransY = matrixValue[5];
					fBoundY = (matrixValue[4] - 1) * viewHeight;
				
					boolean needTranslate = false;
					// The check uses the matrix with the translation already applied. An axis
					// whose move would leave the range gets a delta of 0.
					if(deltaX != 0 && fCurTrans <= 0 && fCurTrans >= -fBoundX){
						needTranslate = true;
					}
					else{
						needTranslate = false;
						deltaX = 0;
					}
				
					if(deltaY != 0 && fCurTransY <= 0 && fCurTransY >= -fBoundY){
						needTranslate = true;
					}
					else{
						deltaY = 0;
					}
				
					// The delta is applied to a fresh copy of the current transform, so the copy
					// used for the check is never set. The anchor point is updated only when a
					// move happened, so a blocked move accumulates until it fits.
					if(needTranslate){
						Matrix movedMatrix = super.getTransform(null);	
						movedMatrix.postTranslate(deltaX, deltaY);
						super.setTransform(movedMatrix);
						
						downX = curX;
						downY = curY;
					}
				}			
			}
			else if(touchMode == 2){
				// 如果只有一个手指则不行，只能拖动
				if(event.getPointerCount() == 2) {
					TalmeRexLog.debug(TAG, "action move  zoom");
                      spanX = Math.abs(event.getX(0) - event.getX(1));
                      spanY = Math.abs(event.getY(0) - event.getY(1));
                      spanLength = FloatMath.sqrt(spanX * spanX + spanY * spanY);
                      // Incremental factor since the previous move event. Example: a span going
                      // from 200 to 220 px gives 1.1. The span is reset on each event, so factors
                      // multiply into totalScale.
                      float fScale = spanLength / lastSpan;
					lastSpanX = spanX;
					lastSpanY = spanY;
					lastSpan = FloatMath.sqrt(lastSpanX * lastSpanX + lastSpanY * lastSpanY);
                      Matrix newMatrix = super.getTransform(null);
					// savedMatrix holds the transform from before the first gesture since the last
					// reset. resetView and the shrink-below-base case restore it.
					if(savedMatrix == null){
						savedMatrix = new Matrix(newMatrix);
					}
					
					// 如果小于基本缩放的尺度，则不继续缩小
					float newTotalScale = totalScale;
					newTotalScale *= fScale;
					TalmeRexLog.debug(TAG, "action move  2  totalScaleTiemes = " + totalScale + ", fScale = " + fScale +",middleX = "+midX + ", middleY = "+midY);
					// Zooming out to baseScale or below snaps back to the saved base transform
					// instead of shrinking further.
					if(newTotalScale > baseScale) {
						newMatrix.postScale(fScale, fScale, midX, midY);
						
						totalScale = newTotalScale;
						zooming = true;
					}
					else {
						newMatrix = savedMatrix;
						totalScale = baseScale;
						zooming = false;
					}
				
					// 只有在大于1的时候才进行位置的移动
					if(baseScale >= 1.0f) {
						float moveX = 0;
						float moveY = 0;
						float matrixValue[] = new float[16];
						newMatrix.getValues(matrixValue);

						fCurTrans = matrixValue[2];
						fBoundX = (matrixValue[0]-1) * viewWidth;

						fCurTransY = matrixValue[5]; 
						fBoundY = (matrixValue[4]-1) * viewHeight;

						// Pulls the translation back into [-bound, 0]. Example: with a bound of
						// 1000 and tx = -1100, moveX becomes 100.
						if(fCurTrans < 0 && fCurTrans < -fBoundX) {
							moveX = -(fCurTrans+fBoundX);
						}
						else if(fCurTrans > 0) {
							moveX = -fCurTrans;
						}

						if(fCurTransY < 0 && fCurTransY < -fBoundY) {
							moveY = -(fCurTransY+fBoundY);
						}
						else if(fCurTransY > 0) {
							moveY = -(fCurTransY);
						}
						
						TalmeRexLog.debug(TAG, "action move  2  moveX = " + moveX + ", moveY = "+moveY);

						if(moveX != 0 || moveY != 0) {
							newMatrix.postTranslate(moveX, moveY);
						}
					}

                      super.setTransform(newMatrix);
				}
			}
			break;
		}
			
		return (userTouchListener != null) ? (userTouchListener.onTouch(view, event)) : false;
	}

	/**
	 * Pause playing
	 * @see ArcMediaPlayer#pause()
	 */
	public void pause() throws IllegalStateException {
		TalmeRexLog.debug(TAG, "pause");
		// Throws unless the player exists and is actually playing. The stored state is not
		// consulted.
		if ((player == null) || (player.isPlaying() == false)) {
			throw new IllegalStateException();
		}
		player.pause();
		state = PlayerState.PAUSED;
	}
	
	/**
	 * Reset the view, mostly for the gesture video view
	 */
	public void resetView() {
		// Does nothing until a gesture has saved a matrix. After a reset, the view shows the base
		// fit again.
		if(savedMatrix != null){
			totalScale = baseScale;	
			super.setTransform(savedMatrix);
			zooming = false;
		}
	}
	
	/**
	 * Seek the play position to the given time
	 * @see ArcMediaPlayer#seekTo(int)
	 * @param msec the destination to seek to in milliseconds
	 */
	public void seekTo(int msec) throws IllegalStateException {		
		if (isPlayerReady() == false) {
			throw new IllegalStateException();
		}
		TalmeRexLog.debug(TAG, "seekTo msec=" + msec);
		player.seekTo(msec);
	}
	
	public void setDisplayMode(int iMode) {
		// Unknown modes are ignored, keeping the current one.
		if(iMode!= MEDIA_DISPLAY_MODE_FITIN
			&& iMode!= MEDIA_DISPLAY_MODE_FITOUT
			&& iMode!= MEDIA_DISPLAY_MODE_FULLSCREEN)
			return;
		
		boolean isDisplayModeChanged = displayMode != iMode;
		displayMode = iMode;
		
		// The mode is stored even without a surface. onSurfaceTextureAvailable applies it when the
		// surface arrives.
		if (surfaceTexture == null)
			return;
		else if (isDisplayModeChanged == true) {
			updateDisplay();
		}
		
	}

	/**
	 * Register a completion listener for the TalmeRexView
	 * @param listener Callback for the completion event
	 */
	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}
	
	/**
	 * Register an error listener for the TalmeRexView
	 * @param listener Callback for the error event
	 */
	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}
	
	/**
	 * Register an information listener for the TalmeRexView
	 * @param listener Callback for the information event
	 */
	public void setOnInfoListener(OnInfoListener listener) {
		infoListener = listener;
	}	
	
	/**
	 * Register a prepared listener for the TalmeRexView
	 * @param listener Callback for the prepared event
	 */
	public void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}
	
	/**
	 * Register a touch listener for the TalmeRexView
	 * @param listener Callback for the touch event
	 * @see View#setOnTouchListener(android.view.View.OnTouchListener)
	 */
	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		userTouchListener = listener;
	}
	
	/**
	 * Register a video size changed listener for the TalmeRexView
	 * @param listener Callback for the video size changed event
	 */
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		videoSizeListener = listener;
	}
	
	/**
	 * Set the playback speed
	 * @see ArcMediaPlayer#setPlayerMode(double)
	 * @param playbackrate Playback rate of the stream
	 * @return true for success, false for fail
	 */
	public boolean setPlaybackRate(double playbackrate) {
		if (isPlayerReady() == false) {
			return false;
		}		
		
		// Rates outside 0.1 to 8 are rejected with false, without touching the player.
		if ((playbackrate >= 0.1f) && (playbackrate <= 8)) {
			player.setPlayerMode(playbackrate);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Register a surface texture listener for the TalmeRexView
	 * @param listener Callback for the surface event
	 * @see TextureView#setSurfaceTextureListener( android.view.TextureView.SurfaceTextureListener)
	 */
	@Override
	public void setSurfaceTextureListener(
			SurfaceTextureListener listener) {
		userSurfaceListener = listener;
	}
	
	/**
	 * Set the Transform matrix to the video. If the move and zoom
	 * is enabled we should not change the video position directly
	 * by the API outside the class. But we can change it inside the class.
	 * @param matrix trans matrix
	 */
	@Override
	public void setTransform(Matrix matrix) {
		// While move and zoom is enabled, outside callers cannot change the transform. Internal
		// code calls super.setTransform directly to get around this.
		if (moveZoomEnabled == false) {
			super.setTransform(matrix);
		}
	}
	
	/**
	 * Set the video path
	 * @param path the path of the video or the URL
	 * @param id Account ID
	 * @param key Account public key
	 * @param token Account token
	 * @see #setVideoURI(android.net.Uri, String, String, String)
	 */
	public void setVideoPath(String path, String id, String key, String token) {
		openSource(path, id, key, token);
	}
	
	/**
	 * Set the video size
	 * @param videoWidth width of the video
	 * @param videoHeight height of the video
	 */
	public void setVideoSize(int videoWidth, int videoHeight) {
		TalmeRexLog.debug(TAG, "setVideoSize videoWidth = "+videoWidth +
				", videoHeight = " + videoHeight);
		frameWidth = videoWidth;
		frameHeight=videoHeight;
		
		updateDisplay();
	}
	
	/**
	 * Set the video size with aspect ratio
	 * @param videoWidth width of the video
	 * @param videoHeight height of the video
	 * @param videoAspectRatio display aspect ratio, used only if greater than 0
	 */
	public void setVideoSize(int videoWidth, int videoHeight, float videoAspectRatio) {
		TalmeRexLog.debug(TAG, "setVideoSize videoWidth = "+videoWidth +
				", videoHeight = " + videoHeight + "aspectRatio = " + videoAspectRatio);
		frameWidth = videoWidth;
		frameHeight=videoHeight;
		// A ratio of 0 or less keeps the previously stored ratio rather than clearing it.
		if(videoAspectRatio > 0)
			aspectRatio = videoAspectRatio;
		
		updateDisplay();
	}
	
	/**
	 * Set the video from a URI	
	 * @param uri the URI of the video
	 * @param id Account ID
	 * @param key Account public key
	 * @param token Account token
	 */
	public void setVideoURI(Uri uri, String id, String key, String token) {
		accountId = id;
		accountKey = key;
		accountToken = token;
		
		// Creates a fresh player each call, after stopping and releasing the earlier one. A source
		// that cannot be set is reported as an error, and the player is not prepared.
		if (configuration == null) {
			configuration = new AVConfiguration();
		}
		stopPlayback();
		player = createPlayer();
		player.validate(context, accountId, accountKey, accountToken);
		try {
			player.setDataSource(context, uri);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			internalErrorListener.onError(player, MEDIA_ERROR_UNKNOWN, 0);
			return;
		} catch (SecurityException e) {
			e.printStackTrace();
			internalErrorListener.onError(player, MEDIA_ERROR_UNKNOWN, 0);
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			internalErrorListener.onError(player, MEDIA_ERROR_UNKNOWN, 0);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			internalErrorListener.onError(player, MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		applyBufferConfig();
		preparePlayer(player);
	}
	
	/**
	 * Start playing
	 * @see ArcMediaPlayer#start()
	 */
	public void start() throws IllegalStateException {
		TalmeRexLog.debug(TAG, "start");
		// Throws if already playing. Otherwise it starts even from a state that isPlayerReady
		// would reject.
		if ((player == null) || (player.isPlaying() == true)) {
			throw new IllegalStateException();
		}
		player.start();
		state = PlayerState.STARTED;
		//SEND out the first position msg
		messageHandler.sendEmptyMessage(MSG_UPDATE_POSITION);
	}
	
	/**
	 * Stop playing
	 * @see ArcMediaPlayer#stop()
	 */
	public void stopPlayback() {
		// Pending handler messages are removed before the player is released and cleared, so later
		// messages do not find a null player. The player is only touched when the state is not
		// IDLE.
		if (state != PlayerState.IDLE) {
			messageHandler.removeMessages(MSG_UPDATE_POSITION);
			messageHandler.removeMessages(MEDIA_INFO_BUFFERING);
			player.stop();
			player.reset();
			player.release();			
			player = null;
			state = PlayerState.IDLE;			
		}

		// The renderer is released even when no player existed.
		if(glRender != null){
			glRender.release();
			glRender = null;
		}
	}
	

	/**
	 * Interface definition for a callback to be invoked when the video
	 * size is changed
	 */
	public interface OnVideoSizeChangedListener {

	    /**
	     * Called to indicate the video size
	     *
	     * The video size (width and height) could be 0 if there was no video,
	     * no display surface was set, or the value was not determined yet.
	     *
	     * @param width  the width of the video
	     * @param height the height of the video
	     */
	    boolean onVideoSizeChanged(int width, int height);
	};
	
	/**
	 * Interface definition for a callback to be invoked when player
	 * has some information.
	 */
	public interface OnInfoListener {

	    /**
	     * Called to indicate an info or a warning.
	     *
	     * @param what    the type of info or warning.
	     * @param extra1, extra2   Extra arguments
	     * @param obj     Extra object
	     */
	    boolean onInfo(int what, int extra1, int extra2, Object obj);
	}


	/**
	 * Interface definition for a callback to be invoked when there
	 * has been an error during an asynchronous operation.
	 */
	public interface OnErrorListener {

	    /**
	     * Called to indicate an error.
	     *
	     * @param what    the type of error that has occurred:
	     * @param extra   an extra code, specific to the error. Typically
	     * implementation dependant.
	     */
	    boolean onError(int what, int extra);
	}	

	/**
	 * Interface definition for a callback to be invoked when playback of
	 * a video completes
	 */
	public interface OnCompletionListener {

	    /**
	     * Called to indicate the end of a video playback.
	     */
	    boolean onCompletion();
	}
	
	/**
	 * Interface definition for a callback to be invoked indicating
	 * that the view is prepared for use
	 */
	public interface OnPreparedListener {
	    /**
	     * Called when preparing work completely.
	     */
	    boolean onPrepared();
	}
	
}
