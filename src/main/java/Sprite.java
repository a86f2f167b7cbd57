/*
 * Draws one frame from a horizontal strip of equal-width frames by clipping to the frame's
 * rectangle and shifting the image left, and can draw rotated or flipped frames through Nokia
 * DirectGraphics. load or loadResource must run first to set the image, frame size and frame
 * count; loadFrames then reads a per-pixel bit mask for those frames, which hitTest queries.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Sprite {
	public Image image;
	
	public int frame, frameCount;
	public int x=0,y=0;
	public int frameWidth, frameHeight, spacing;
	public boolean visible;

	byte rotationIndex;
	
	/**
	 * Indexed by rotationIndex 0 to 11: the transform to apply and which frame of the strip to
	 * use. In DirectGraphics 90, 180 and 270 are rotations, and 8192 and 16384 are the horizontal
	 * and vertical flips.
	 */
	static final byte[] frameOffsets={0,2,1,0,1,2,0,2,1,0,1,2}; 
	static final int[] transforms={90,8192,8192,0,0,0,270,16384,16384,16384,180,180};
	/**
	 * Static and not assigned in this class; drawRotated needs it set first.
	 */
	static DirectGraphics gfx;
	
	
	byte[][] frameBits;
	
	static byte[] bitMasks={(byte) 128,(byte) 64,(byte) 32,(byte) 16,(byte) 8,(byte) 4,(byte) 2,(byte) 1};
	
public Sprite() {};

public Sprite(InputStream in, int len, int width, boolean visible) {
	load(in, len, width, visible);
}

void releaseImage() {
	if (image != null) {
		image = null;
		frameBits = null;
		System.gc();
		System.gc();
	}
}

public void load(InputStream in, int len, int width, boolean visible){
	byte[] bytes=new byte[len];
	try {
		releaseImage();
		new DataInputStream(in).readFully(bytes);
		image = Image.createImage(bytes,0,len);
		frameHeight = image.getHeight();
		this.visible = visible;
		// A width of -1 means square frames as wide as the image is tall; frameCount drops any
		// leftover columns.
		frameWidth = width==-1 ? frameHeight : width; 
		frameCount = image.getWidth()/(frameWidth);
		setFrame(0);
	} catch (IOException e) {}
	bytes=null;
	System.gc();
}

public void loadResource(String resource, int width, boolean visible){
	try {
		if (image != null) {
			image = null;
			System.gc();
			System.gc();
		}
		image=Image.createImage("/".concat(resource));
		frameHeight=image.getHeight();
		frameWidth = width==-1 ? frameHeight : width;
		this.visible = visible;
		frameCount=image.getWidth()/(frameWidth);
		setFrame(0);
	} catch (Exception e) {}
	System.gc();
}

void setRotation(byte rotation) {
	rotationIndex=rotation;
}

public void setFrame(int frameNumber) {
	frame=frameNumber;
}

public void setPosition(int xpos, int ypos) {
	x=xpos;
	y=ypos;
}

public void draw() {
	if(visible) {
		GameCanvas.graphics.setClip(x,y,frameWidth,frameHeight);
		// Shifting the image left by frame*frameWidth puts the wanted frame at x, and the clip
		// hides the rest. Example: frame 2 of 16-wide frames draws the image at x-32.
		GameCanvas.graphics.drawImage(image,x-frame*frameWidth,y,0);
	}
}

public void drawRotated() {
	if(visible) {
		GameCanvas.graphics.setClip(x,y,frameWidth,frameHeight);
		// Rotating by 90 or 180 or flipping horizontally reverses the frame order, so the strip
		// index becomes frameCount-1-offset; rotating by 90 or 270 turns the strip vertical, so
		// those cases shift y instead of x.
		switch(transforms[rotationIndex]) {
		case 90:
			gfx.drawImage(image,x,y-(frameCount-1-frameOffsets[rotationIndex])*frameWidth,0,transforms[rotationIndex]);
			break;
		case 270:
			gfx.drawImage(image,x,y-frameOffsets[rotationIndex]*frameWidth,0,transforms[rotationIndex]);
			break;
		case 0:
		case 16384:
			gfx.drawImage(image,x-frameOffsets[rotationIndex]*frameWidth,y,0,transforms[rotationIndex]);
			break;
		case 180:
		case 8192:
			gfx.drawImage(image,x-(frameCount-1-frameOffsets[rotationIndex])*frameWidth,y,0,transforms[rotationIndex]);
			break;
		}
	}
}

public void nextFrame()
{
	frame++;
	
	if (frame>=frameCount)
	{
		frame=0;
	}
	
	setFrame(frame);
}

public void loadFrames(InputStream in, boolean twelve) {
	int i;
	
	int fw = frameWidth;
	int fh = frameHeight;
	
	int fc;
	if(twelve)
		fc = 12;
	else
		fc = frameCount;
	
	// One row per pixel line, covering all frames side by side and rounded up to whole bytes: 3
	// frames 10 wide need 30 bits, which round to 32, or 4 bytes.
	frameBits = new byte[fh][((fw*fc+7)&(~7))>>3];
	
	try {
		for(i=0;i<fh;i++) {
			new DataInputStream(in).readFully(frameBits[i]);
		}
	} catch(Exception e) {}
}

public boolean hitTest(int x, int y, int frame) {
	// Row y holds the frames side by side, bits read most significant first. For example x 3,
	// frame 1 and frameWidth 10 give bit 13 of the row, which is byte 1 with mask 4.
	int i = (x+frame*frameWidth)&7;
	int j = (x+frame*frameWidth)>>3;
	return (frameBits[y][j] & bitMasks[i]) != 0;
}
}
