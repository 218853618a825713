/*
 * Shows a one-line text button in a form. On its first paint it borrows the owner's shared
 * TextRenderer to draw the label into an offscreen image. On every paint it stamps a selected or
 * unselected marker from owner.fontData and copies the image out. traverse and keyPressed keep
 * selection between owner.sendForm's two buttons, and release drops every reference.
 */
package ValvaRio;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuButton extends CustomItem
{
	private boolean selected;
	private boolean needsInit;

	private int itemWidth;
	private int itemHeight;
	private int backgroundColor;

	private int centerY;
	private int contentWidth;

	private byte[] textBytes;
	private Image canvasImage;
	private Image textImage;

	private AppScreen owner;
	private Graphics canvasGraphics;

	protected MenuButton(AppScreen owner,byte[]text)
	{
		super("");
		selected=false;
		needsInit=true;
		this.owner=owner;
		textBytes=text;
		// Height allows the renderer's line height plus 4 pixels; this width is a first guess that
		// layoutContent replaces with the paint width minus 10.
		itemHeight=owner.renderer.lineHeight+4;
		itemWidth=owner.screenWidth;
		centerY=itemHeight>>1;
	}

	protected final int getMinContentHeight(){return itemHeight;}
	protected final int getMinContentWidth() {return itemWidth;}
	protected final int getPrefContentHeight(int width) {return itemHeight;}
	protected final int getPrefContentWidth(int width) {return itemWidth;}

	private void layoutContent(int availableWidth)
	{
		if(needsInit)
		{
			needsInit=false;
			availableWidth-=10;

			itemWidth=availableWidth;

			contentWidth=availableWidth-(owner.padding+6);

			this.backgroundColor=Display.getDisplay(owner.midlet).getColor(Display.COLOR_BACKGROUND);
			if(backgroundColor < 0x666666) backgroundColor=0x666666;

			canvasImage=null;
			textImage=null;
			
			canvasImage=Image.createImage(availableWidth,itemHeight);
			textImage=Image.createImage(contentWidth,owner.renderer.lineHeight);
			// The renderer is shared, so this polls every 50 ms until its lock is taken.
			while(owner.renderer.acquireLock(true)==false)
			{
				try{Thread.sleep(50);}catch(Exception ex){}
			}
			owner.renderer.setContent(textBytes,(short)0,(short)textBytes.length,backgroundColor,textImage,(short)textImage.getWidth(),(short)textImage.getHeight(),(byte)1,(byte)0,true,true);
			// drawNextLine keeps the lock when it returns true because text remains; only one line
			// is shown, so the lock is handed back here.
			if(owner.renderer.drawNextLine())
			{
				owner.renderer.acquireLock(false);
			}
			canvasGraphics=canvasImage.getGraphics();
			canvasGraphics.setColor(backgroundColor);
			canvasGraphics.fillRect(0,0,availableWidth,itemHeight);
			canvasGraphics.drawImage(textImage,2,canvasImage.getHeight()>>1,Graphics.VCENTER|Graphics.LEFT);
		}

		// Runs on every paint with the background colour still current, blanking a strip right of
		// the label before the new marker goes down.
		canvasGraphics.fillRect(contentWidth+4,0,owner.fontData.charWidths[11],itemHeight);

	}
	protected final void paint(Graphics g, int width, int height)
	{
		layoutContent(width);
		if(selected)
		{
			// Glyph 12 is drawn when selected and glyph 11 otherwise; both use the x worked out
			// from glyph 12's width, so they share one position.
			canvasGraphics.drawRegion(owner.fontData.frameImage,owner.fontData.charOffsets[12],0,owner.fontData.charWidths[12],owner.fontData.charHeights[12],0,itemWidth-2-owner.fontData.charWidths[12],centerY,Graphics.VCENTER|Graphics.LEFT);
		}
		else
		{
			canvasGraphics.drawRegion(owner.fontData.frameImage,owner.fontData.charOffsets[11],0,owner.fontData.charWidths[11],owner.fontData.charHeights[11],0,itemWidth-2-owner.fontData.charWidths[12],centerY,Graphics.VCENTER|Graphics.LEFT);
		}
		g.setColor(backgroundColor);
		g.fillRect(0,0,width,height);
		g.drawImage(canvasImage,width,0,Graphics.TOP|Graphics.RIGHT);
	}

	protected final void select()
	{
		selected=true;
		repaint();
	}

	private void deselect()
	{
		selected=false;
		repaint();
	}

	protected final boolean isSelected(){return selected;}

	protected final boolean traverse(int dir, int viewWidth, int viewHeight, int[]visRect_inout)
	{
		// Gaining focus clears both send-form buttons and selects this one; returning false
		// reports no internal traversal, so focus moves on.
		owner.sendForm.sendButton.deselect();
		owner.sendForm.addButton.deselect();
		select();
		return false;
	}

	protected final void keyPressed(int keyCode) 
	{
		// Action 12 clears selection on any button but sendButton, and action 13 on any but
		// addButton.
		byte action=owner.mapKey(keyCode);
		if((action==12) && (owner.sendForm.sendButton.equals(this)==false))
		{
			this.deselect();
		}
		if((action==13) && (owner.sendForm.addButton.equals(this)==false))
		{
			this.deselect();
		}
	}

	final void release()
	{
		textBytes=null;
		textImage=null;
		canvasImage=null;
		canvasGraphics=null;

		owner=null;
		
	}

}
