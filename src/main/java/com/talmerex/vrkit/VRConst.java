/*
 * Holds the fixed choices for the VR video view: seventeen render modes, each carrying an int
 * code, three control modes with codes 0 to 2, and two stereo layouts. It also holds the default
 * values that VRVideoView starts from (NORMALVIEW, TOUCH and LeftRight) and a brightness range.
 */
package com.talmerex.vrkit;

public class VRConst {
	public enum RenderMode {
	    FULLVIEW            (0),
	    FULLVIEW3D          (1),
	    NORMALVIEW          (2),
	    NORMALVIEW3DHALF    (3),
	    CINEMAVIEW          (4),		//2D影院
	    CINEMAVIEW3D        (5),		//3D影院
	    VR3DVIEW            (6),
	    VR3DVIEWLEFTONLY    (7),
	    VR3DVIEW180         (8),
	    FULLVIEW3DCLONE     (9),
	    CINEMAVIEW3DCLONE   (10),
	    CINEMAVIEW3DREAL    (11),
	    FISHEYEVIEW         (12),       //鱼眼
	    ARCMAPVIEW          (13),
	    ARCMAPVIEWDUAL      (14),
	    FULLVIEW180         (15),
	    FULLVIEW180TWOEYE   (16),       ;

	    /**
	     * Each constant's code equals its declaration position, 0 to 16; the field is
	     * package-private, so only code in this package reads it.
	     */
	    int type = 0;

	    RenderMode ( int type ) {
	        this.type = type;
	    }
	}
	
	
	/**
	 * the ControlMode of the video that cloned by TOUCH or GYROSCOPE
	 * 
	 */
	
	public enum ControlMode {
	    TOUCH                   (0),
	    GYROSCOPE               (1),
	    TOUCH_AND_GYROSCOPE     (2),
	    ;

	    /**
	     * Same scheme as the render modes: TOUCH is 0, GYROSCOPE 1, both together 2.
	     */
	    int mode = 0;

	    ControlMode ( int mode ) {
	        this.mode = mode;
	    }
	}

	/**
	 *
	 * the 3D Render Mode of VR video
	 *
	 */
	public enum Video3DMode {
	    LeftRight,
	    TopBottom,
	    ;
	}


	
	/** 默认的全景视频模式 **/
	public static final RenderMode DEFAULT_FULL_SIGHT_RENDER_MODE = RenderMode.NORMALVIEW;
	
	/** 默认的全景视频控制模式 **/
	public static final ControlMode DEFAULT_FULL_SIGHT_CONTROL_MODE = ControlMode.TOUCH;
	
	/**
	 * Together with MAX_BRIGHTNESS this spans 25 to 255.
	 */
	public static final float MIN_BRIGHTNESS = 25.0F;
	
	public static final float MAX_BRIGHTNESS = 255.0F;

	public static final float DEFAULT_VIDEO_VIEW_ASPECT_RATIO = -1.0f;

	/**
	 * VRVideoView's 3D mode field starts at this value.
	 */
	public static final Video3DMode DEFAULT_3D_MODE = Video3DMode.LeftRight;
	
}
