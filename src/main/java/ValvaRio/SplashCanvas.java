/*
 * A full-screen splash that loads the 1F1.png resource once when built and paints it centred on
 * white; if loading throws, splashImage stays null and only the white fill is drawn.
 */
package ValvaRio;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas
{
	int screenWidth;
	int screenHeight;

	Image splashImage;

	SplashCanvas()
	{
		setFullScreenMode(true);
		byte[] bytes=null;
		try
		{
			InputStream is=getClass().getResourceAsStream("1F1.png");
			// The buffer is sized by available(), so the single read has to return the whole
			// resource.
			bytes=new byte[is.available()];
			is.read(bytes);
			is.close();
			splashImage=Image.createImage(bytes,0,bytes.length);
		}
		catch(Exception ex){splashImage=null;}
		bytes=null;

	}
	protected final void paint(Graphics g)
	{
		screenWidth=getWidth();
		screenHeight=getHeight();
		g.setColor(0x00ffffff);
		g.fillRect(0,0,screenWidth,screenHeight);
		if(splashImage!=null)g.drawImage(splashImage,screenWidth>>1,screenHeight>>1,Graphics.VCENTER|Graphics.HCENTER);
	}

}
