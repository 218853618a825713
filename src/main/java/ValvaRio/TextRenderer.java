/*
 * Draws byte-coded text into an Image one line at a time with a bitmap font, whose widths and
 * strip offsets loadFont reads from tbl.chs and <size>.png. A caller takes the lock with
 * acquireLock(true), calls setContent, then calls drawNextLine, or measureLine to lay out without
 * drawing, until it returns false; the false paths release the lock. Bytes index the tables as
 * byte+128. Lines break between same-range byte runs or at '|', and some bytes switch pen
 * direction or embed owner.fontData frame glyphs. Pen, direction and index state carry across
 * calls.
 */
package ValvaRio;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextRenderer
{
	int selStart; //selection in this text
	int selEnd;
	/**
	 * Four disjoint ranges of signed text bytes. Consecutive bytes from one range are measured as
	 * a unit, so a line breaks only between such runs; a run that overruns the space left is not
	 * committed and moves to the next line.
	 */
	int rangeAStart=-128;
	int rangeAEnd=-10;
	int rangeBStart=-9;
	int rangeBEnd=42;
	int rangeCStart=43;
	int rangeCEnd=52;
	int rangeDStart=53;
	int rangeDEnd=62;

	Image buffer;
	/**
	 * Lock flag for the shared renderer: true while free.
	 */
	boolean available;
	byte fontSize;
	Graphics graphics;
	int backColor;
	int highlightColor;
	short bufferWidth;
	short bufferHeight;
	short lineWidth;
	short lineY;
	short penX;
	byte marginX;
	byte marginY;
	byte lineHeight;
	byte baseline;
	/**
	 * When true the pen moves left, with penX reduced before each glyph is drawn; when false it
	 * moves right after drawing.
	 */
	boolean flipped;
	boolean wrapping;
	boolean overflow;
	/**
	 * Base direction of the whole text, set by setContent from its first byte.
	 */
	boolean rightToLeft;
	boolean needsLayout;
	boolean fitLine;
	boolean trackCaret;
	boolean inSelection;
	/**
	 * Pen position to return to when a stretch of the other direction ends.
	 */
	int savedX;
	int ascent;
	int caretIndex;
	int caretX;
	/**
	 * With recordLines set, the index after each finished line is stored here in order; the array
	 * doubles when full.
	 */
	short[] lineEnds;
	short lineCount;
	short lineNumber;
	boolean recordLines;
	byte[] fontHeights;
	Image fontImage;
	int[] glyphX;
	byte[] charWidths;
	boolean skipNext;
	byte alignMode;
	byte drawMode;
	short startIndex;
	short endIndex;
	short currentChar;
	short lineEndIndex;
	short remainingWidth;
	short scanIndex;
	short scanWidth;
	byte lineMaxHeight;
	byte[] text;
	AppScreen owner;


	/**
	 * A true request takes the lock only if it is free and reports whether it did; a false request
	 * frees it unconditionally. Being synchronized, the check and set cannot interleave between
	 * threads.
	 */
	synchronized boolean acquireLock(boolean acquire)
	{
		if(acquire)
		{
			if(!available) return false;
			available=false;
			return true;
		}
		else
		{
			available=true;
			return true;
		}
	}


	public TextRenderer(AppScreen owner)
	{
		available=true;
		fontSize=1;
		backColor=0x00FFFFFF;
		highlightColor=0x00FFFF55;
		lineHeight=20;

		bufferWidth=bufferHeight=0;
		lineWidth=0;
		lineY=0;
		flipped=true;
		overflow=wrapping=false;
		rightToLeft=true;
		ascent=0;
		caretIndex=0;
		caretX=0;
		fitLine=true;
		inSelection=false;
		trackCaret=false;
		lineEnds=new short[15];
		lineCount=lineNumber=0;
		recordLines=false;
		// Glyph heights in pixels for sizes 0, 1 and 2; the line height is the glyph height plus
		// 4.
		fontHeights=new byte[]{14,19,25};
		skipNext=false;
		alignMode=2; //2 centers each line
		drawMode=1; //normal 1 select 2
		endIndex=startIndex=0;
		currentChar=lineEndIndex=scanIndex=scanWidth=0;
		lineMaxHeight=0;
		needsLayout=false;

		Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,(fontSize==0 ? Font.SIZE_SMALL : (fontSize==1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE)));
		marginY=marginX=0;

		this.owner=owner;
	}

	private void releaseBuffers()
	{
		fontImage=null;
		glyphX=null;
		charWidths=null;
		Runtime.getRuntime().gc();
	}
		
	/**
	 * tbl.chs is read as 903 bytes: 225 character codes, then three rows of 225 widths, the row
	 * for a size starting at 225*(1+size), then one ascent byte per size at 900+size. For size 1
	 * the widths come from bytes 450..674 and the ascent from byte 901. Any exception is
	 * swallowed, which can leave the tables partly filled.
	 */
	final void loadFont(byte size)  //sets up font buffers and resources
	{
		releaseBuffers();

		fontSize=size;
		if(glyphX==null || glyphX.length < 256) {glyphX=null; glyphX=new int[256];}
		if(charWidths==null || charWidths.length < 256) {charWidths=null; charWidths=new byte[256];}
		try
		{
			InputStream is=null;
			byte[] buff;
			int z, len, pos;

			z=len=pos=0;
			
			buff=new byte[903];
			
			is=getClass().getResourceAsStream("tbl.chs");
			is.read(buff,0,buff.length);
			is.close();
			
			ascent=buff[900+fontSize];

			glyphX[0]=z=0;
			len=225*(1+fontSize);

			for(int i=0; i<225; ++i)
			{
				// Codes are read unsigned, so the byte -1 fills slot 255.
				z=buff[i] >= 0 ? buff[i] : 256+buff[i];
				charWidths[z]=buff[i+len];
				// glyphX is the running sum of widths, giving each glyph's x in the strip in the
				// order the codes appear in the table.
				glyphX[z]=pos;
				pos+=charWidths[z];
			}

			buff=null;

			buff=new byte[(is=getClass().getResourceAsStream(fontSize+".png")).available()];
			is.read(buff);
			is.close();

			fontImage=Image.createImage(buff,0,buff.length);

			// Slot 251 becomes a blank a fifth of the glyph height, 19/5 = 3 pixels at size 1; the
			// other listed slots get zero width.
			charWidths[251]=(byte)(fontHeights[fontSize]/5);
			charWidths[253]=0;
			charWidths[249]=0;
			charWidths[254]=0;
			charWidths[255]=0;
			
			lineHeight=(byte)(fontHeights[fontSize]+4);
			baseline=2;
			
			Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,(fontSize==0 ? Font.SIZE_SMALL : (fontSize==1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE)));
		}catch(Exception ex){}

	}

	/**
	 * Lays out one line the same way drawNextLine does but draws nothing, so caretX and lineEnds
	 * can be found without painting. Returns true while text remains; at the end it nulls text and
	 * frees the lock.
	 */
	final boolean measureLine()
	{
		try{
			inSelection=false;
			if(startIndex>=endIndex){acquireLock(false); return false;}
			penX=lineWidth;
			lineEndIndex=startIndex;
			remainingWidth=penX;
			lineMaxHeight=(byte)(fontHeights[fontSize]+4);
			scanIndex=lineEndIndex;
			scanWidth=remainingWidth;
			// A '|' ends the line unless it is the line's first byte, so each '|' opens a new line
			// and is consumed there.
			while(lineEndIndex < endIndex && scanWidth>0 && (text[lineEndIndex] != '|' || (lineEndIndex==startIndex && text[lineEndIndex]=='|')))
			{
				scanIndex=lineEndIndex;
				scanWidth=remainingWidth;
				
				{
					int ste,enne;
					ste=enne=-1000;
					
					if( (text[scanIndex] >= rangeAStart && text[scanIndex]<= rangeAEnd))
					{
						ste=rangeAStart;
						enne=rangeAEnd;
					}
					else if( (text[scanIndex] >= rangeBStart && text[scanIndex] <= rangeBEnd))
					{
						ste=rangeBStart;
						enne=rangeBEnd;
					}
					else if( (text[scanIndex] >= rangeDStart && text[scanIndex] <= rangeDEnd))
					{
						ste=rangeDStart;
						enne=rangeDEnd;
					}
					else if( (text[scanIndex] >= rangeCStart&& text[scanIndex] <= rangeCEnd))
					{
						ste=rangeCStart;
						enne=rangeCEnd;
					}
					else if(text[scanIndex]==(byte)'z')
					{
						// 'z' takes the next byte as an index into owner.fontData's frame glyph
						// tables, and a taller frame glyph raises the line height.
						scanWidth-=owner.fontData.charWidths[text[++scanIndex]];
						if(owner.fontData.charHeights[text[scanIndex]]>lineMaxHeight) lineMaxHeight=(byte)(owner.fontData.charHeights[text[scanIndex]]);
						++scanIndex;
					}
					else
					{
						// A byte outside every range is measured alone, so a break may follow it.
						scanWidth-=charWidths[text[scanIndex]+128];
						++scanIndex;
					}
					if(ste!=-1000)
					{
						while((scanIndex < endIndex) && (text[scanIndex] >=ste && text[scanIndex] <=enne) && (scanWidth>=0))
						{
							scanWidth-=charWidths[text[scanIndex]+128];
							++scanIndex;
						}
					}
				}
				if(scanWidth>=0)
				{
					lineEndIndex=scanIndex;
					remainingWidth=scanWidth;
					lineHeight=lineMaxHeight;
					
				}
			}
			// baseline centres the font glyphs in a taller line: lineHeight 27 at size 1 gives
			// (27-19)/2 = 4.
			if((baseline=(byte)((lineHeight-fontHeights[fontSize])/2))==0) baseline=0;

			// If no unit fit, the run is cut just before the byte that overran the width, so a run
			// wider than the line is split across lines.
			if(lineEndIndex == startIndex) lineEndIndex=(short)(scanIndex-1);

			// needsLayout is false only on the first line after setContent, which keeps the pen
			// set there. Each later line restarts the pen at its start edge, and when the line
			// begins inside a stretch of the other direction, the pen is moved by that stretch's
			// width.
			if(needsLayout)
			{
				penX=(short)(rightToLeft ? lineWidth : marginX);
				savedX=(rightToLeft ? marginX : lineWidth);
				if(flipped && !rightToLeft)
				{
					scanIndex=startIndex;
					scanWidth=0;
					while(scanIndex < lineEndIndex && text[scanIndex]!='\177')
					{
						scanWidth+=charWidths[text[scanIndex]+128];
						++scanIndex;
					}
					penX+=scanWidth;
					savedX=penX;
				}
				else if(!flipped && rightToLeft)
				{
					scanIndex=startIndex;
					scanWidth=0;
					while(scanIndex < lineEndIndex && text[scanIndex] !='~' && text[scanIndex]!='y')
					{
						scanWidth+=charWidths[text[scanIndex]+128];
						++scanIndex;
					}
					penX-=scanWidth;
					savedX=penX;
				}
				needsLayout=false;
			}
			needsLayout=true;
			while(startIndex < lineEndIndex)
			{
				// Adding 128 maps a signed byte to a table slot: 'z' (122) becomes 0xfa, '{' 0xfb,
				// 'y' 0xf9, '~' 0xfe, '\177' 0xff and '|' 0xfc.
				currentChar=(short)(128+text[startIndex]);
				switch(currentChar)
				{
					case 0xfa:
						++startIndex;
						if(flipped) penX-=owner.fontData.charWidths[text[startIndex]];
						else penX+=owner.fontData.charWidths[text[startIndex]];
					break;

					case 0xfb:
						if(flipped) penX-=charWidths[251];
						else penX+=charWidths[251];
					break;

					// Opens a stretch drawn rightward. In right-to-left text the pen first moves
					// left by the stretch's width up to '~' or '\177', so the stretch ends where
					// the pen stood.
					case 0xf9:
						inSelection=true;
						if(rightToLeft)
						{
							scanIndex=(short)(startIndex+1);
							scanWidth=0;
							while(scanIndex < lineEndIndex && text[scanIndex] !='~' && text[scanIndex]!='\177')
							{
								if(text[scanIndex]==(byte)'z') ++scanIndex;
								else scanWidth+=charWidths[text[scanIndex]+128];
								++scanIndex;
							}
							if(!flipped) {penX=(short)savedX;}
							penX-=scanWidth;
							savedX=penX;
						}
						else if(flipped) {penX=(short)savedX;}
						flipped=false;
					break;

					// Returns to leftward drawing: right-to-left text restores savedX, while
					// left-to-right text jumps ahead by the width up to the next '\177'.
					case 0xfe:
						if(rightToLeft) penX=(short)savedX;
						else
						{
							scanIndex=startIndex;
							scanWidth=0;
							while(scanIndex < lineEndIndex && text[scanIndex] !='\177')
							{
								if(text[scanIndex]==(byte)'z') ++scanIndex;
								else scanWidth+=charWidths[text[scanIndex]+128];
								++scanIndex;
							}
							penX+=scanWidth;
							savedX=penX;
						}
						flipped=true;
						inSelection=false;
					break;

					case 0xff:
						if(rightToLeft)
						{
							scanIndex=(short)(startIndex+1);
							scanWidth=0;
							while(scanIndex < lineEndIndex && text[scanIndex] !='~' && text[scanIndex]!='y')
							{
								if(text[scanIndex]==(byte)'z') ++scanIndex;
								else scanWidth+=charWidths[text[scanIndex]+128];
								++scanIndex;
							}
							if(inSelection) {penX=(short)savedX;}
							penX-=scanWidth;
							savedX=penX;
						}
						else {penX=(short)savedX;}
						flipped=false;
						inSelection=false;
					break;

					case 0xfc:
					break;

					default:
						if(flipped) penX-=charWidths[currentChar];
						else penX+=charWidths[currentChar];
					break;
				}

				// caretX records the pen once the caret index is passed; a '|' at the caret puts
				// it at the line's start edge.
				if(trackCaret==true && startIndex == caretIndex)
				{
					if(text[startIndex] =='|') caretX=rightToLeft ? lineWidth  : marginX;
					else caretX=penX;
				}
				++startIndex;
			}
			// Example: with 15 slots, storing the 15th end doubles the array to 30.
			if(recordLines)
			{
				lineEnds[lineCount]=startIndex;
				++lineCount;
				if(lineCount >= lineEnds.length)
				{
					short[] tempLines=new short[lineCount << 1];
					System.arraycopy(lineEnds,0,tempLines,0,lineCount);
					lineEnds=null;
					lineEnds=tempLines;
				}
			}
			if(startIndex < endIndex) return true;
			else text=null;
		}catch(Exception ex){text=null;}
		acquireLock(false);
		return false;
	}

	/**
	 * Each call first refills the whole buffer with backColor, then lays out and draws the next
	 * line. It returns true while text remains and keeps the lock held. On the last line or an
	 * overflow it resets drawMode and the margins, nulls text and frees the lock.
	 */
	final boolean drawNextLine()
	{
		{try{
			graphics=null;
			graphics=buffer.getGraphics();
			graphics.setColor(backColor);
			graphics.fillRect(0,0,bufferWidth,bufferHeight);

			skipNext=false;
			inSelection=false;
			if(startIndex>=endIndex)
			{
				drawMode=1;
				marginX=marginY=0;
				acquireLock(false);
				return false;
			}

			// When wrapping with fitLine and another line would not fit below this one, the width
			// of three 0xcd glyphs is held back for the marker drawn after the last line.
			if(wrapping && fitLine && lineY+(lineHeight<<1)>bufferHeight)
			{
				penX=(short)(lineWidth-(3*charWidths[0xcd]));
			}
			else {penX=lineWidth;}
			lineEndIndex=startIndex;
			remainingWidth=penX;
			lineMaxHeight=(byte)(fontHeights[fontSize]+4);
			scanIndex=lineEndIndex;
			scanWidth=remainingWidth;
			while(lineEndIndex < endIndex && scanWidth>0 && (text[lineEndIndex] != '|' || (lineEndIndex==startIndex && text[lineEndIndex]=='|')))
			{
				scanIndex=lineEndIndex;
				scanWidth=remainingWidth;
				if( (text[lineEndIndex] >= rangeAStart && text[lineEndIndex]<= rangeAEnd))
				{
					while((scanIndex < endIndex) && (text[scanIndex] >=rangeAStart && text[scanIndex] <=rangeAEnd) && (scanWidth>=0))
					{
						scanWidth-=charWidths[text[scanIndex]+128];
						++scanIndex;
					}
				}
				else if( (text[scanIndex] >= rangeBStart && text[scanIndex] <= rangeBEnd))
				{
					while((scanIndex < endIndex) && (text[scanIndex] >=rangeBStart && text[scanIndex] <=rangeBEnd) && (scanWidth>=0))
					{
						scanWidth-=charWidths[text[scanIndex]+128];
						++scanIndex;
					}
				}
				else if( (text[scanIndex] >= rangeDStart && text[scanIndex] <= rangeDEnd))
				{
					while((scanIndex < endIndex) && (text[scanIndex] >=rangeDStart && text[scanIndex] <=rangeDEnd) && (scanWidth>=0))
					{
						scanWidth-=charWidths[text[scanIndex]+128];
						++scanIndex;
					}
				}
				else if( (text[scanIndex] >= rangeCStart && text[scanIndex] <= rangeCEnd))
				{
					while((scanIndex < endIndex) && (text[scanIndex] >=rangeCStart && text[scanIndex] <=rangeCEnd) && (scanWidth>=0))
					{
						scanWidth-=charWidths[text[scanIndex]+128];
						++scanIndex;
					}
				}
				else if(text[scanIndex]=='z')
				{
					scanWidth-=owner.fontData.charWidths[text[++scanIndex]];
					if(owner.fontData.charHeights[text[scanIndex]]>lineMaxHeight) lineMaxHeight=(byte)(owner.fontData.charHeights[text[scanIndex]]);
					// While wrapping, a frame glyph too tall for the rest of the buffer ends the
					// scan before its 'z' byte.
					if(wrapping && lineY+lineMaxHeight>bufferHeight)
					{
						--scanIndex;
						break;
					}
					++scanIndex;
				}
				else
				{
					scanWidth-=charWidths[text[scanIndex]+128];
					++scanIndex;
				}
				if(scanWidth>=0)
				{
					lineEndIndex=scanIndex;
					remainingWidth=scanWidth;
					lineHeight=lineMaxHeight;
				}
			}
			if((baseline=(byte)((lineHeight-fontHeights[fontSize])/2))==0) baseline=0;

			if(lineEndIndex == startIndex) lineEndIndex=(short)(scanIndex-1);

			if(needsLayout)
			{
				penX=(short)(rightToLeft ? lineWidth : marginX);
				savedX=(rightToLeft ? marginX : lineWidth);
				if(flipped)
				{
					if(!rightToLeft)
					{
						scanIndex=startIndex;
						scanWidth=0;
						while(scanIndex < lineEndIndex && text[scanIndex]!='\177')
						{
							scanWidth+=charWidths[text[scanIndex]+128];
							++scanIndex;
						}
						penX+=scanWidth;
						savedX=penX;
					}
				}
				else if(rightToLeft)
				{
					scanIndex=startIndex;
					scanWidth=0;
					while(scanIndex < lineEndIndex && text[scanIndex] !='~' && text[scanIndex]!='y')
					{
						scanWidth+=charWidths[text[scanIndex]+128];
						++scanIndex;
					}
					penX-=scanWidth;
					savedX=penX;
					
				}
				needsLayout=false;
			}
			// alignMode 2 shifts by half the unused width, so 40 spare pixels move the pen 20
			// toward the line's far side. On the first line the shift goes to savedX instead.
			if(alignMode==2)
			{
				if(startIndex==0) savedX=(short)(savedX+(rightToLeft ? -1 : 1)*(remainingWidth/2));
				else penX+=(rightToLeft ? -1 : 1)*(remainingWidth/2);
			}
			// A non-wrapping line that runs past the buffer bottom is drawn with the margin offset
			// applied.
			if(wrapping==false && lineY+lineHeight>bufferHeight)
			{
				graphics.translate(marginX,marginY);
			}
			needsLayout=true;
			while(startIndex < lineEndIndex)
			{
				currentChar=(short)(128+text[startIndex]);
				switch(currentChar)
				{
					case 0xfc://padding
					break;

					// Draws the frame glyph named by the next byte, centred vertically in the
					// line. In leftward mode the pen moves before drawing, so the glyph sits left
					// of the old pen.
					case 0xfa:
						++startIndex;
						if(flipped) penX-=owner.fontData.charWidths[text[startIndex]];
						graphics.drawRegion(owner.fontData.frameImage, owner.fontData.charOffsets[text[startIndex]],0,owner.fontData.charWidths[text[startIndex]],owner.fontData.charHeights[text[startIndex]],0,penX,lineY+(lineHeight-owner.fontData.charHeights[text[startIndex]])/2,Graphics.TOP|Graphics.LEFT);
						if(!flipped) penX+=owner.fontData.charWidths[text[startIndex]];
					break;

					case 0xfb:
						if(flipped) penX-=charWidths[251];
						// A blank that ran past the left edge does one of two things. When
						// wrapping leaves no room for a further line, it ends the text, and
						// setting lineEndIndex to startIndex before continuing exits the loop.
						// Otherwise it grows the buffer and restarts the pen at the right edge.
						if(penX<0)
						{
							if(wrapping && lineY+(lineHeight<<1)>bufferHeight)
							{
								endIndex=startIndex;
								lineEndIndex=startIndex;
								overflow=true;
								continue;
							}
							else
							{
								growBuffer();
								penX=lineWidth;
							}
						}
						else
						{
							if(drawMode==2)
							{
								if(startIndex>=selStart && startIndex <=selEnd)
								{
									graphics.setColor(highlightColor);
									graphics.fillRect(penX,lineY,charWidths[251],lineHeight);
								}
							}
						}
						if(!flipped) penX+=charWidths[251];
					break;

					case 0xf9:
						inSelection=true;
						// skipNext, set while measuring an earlier stretch, makes this 'y' be
						// passed over without moving the pen.
						if(skipNext) {skipNext=false; ++startIndex; continue;}
						if(rightToLeft)
						{
							scanIndex=(short)(startIndex+1);
							scanWidth=0;
							while(scanIndex < lineEndIndex && text[scanIndex] !='~' && text[scanIndex]!='\177')
							{
								if(text[scanIndex]==(byte)'z'){++scanIndex; scanWidth+=owner.fontData.charWidths[text[scanIndex]];}
								else scanWidth+=charWidths[text[scanIndex]+128];
								++scanIndex;
							}
							if(!flipped) {penX=(short)savedX;}
							penX-=scanWidth;
							savedX=penX;
						}
						else if(flipped) {penX=(short)savedX;}
						flipped=false;
					break;

					case 0xfe:
						if(rightToLeft) penX=(short)savedX;
						else
						{
							scanIndex=startIndex;
							scanWidth=0;
							while(scanIndex < lineEndIndex && text[scanIndex] !='\177')
							{
								if(text[scanIndex]==(byte)'z'){++scanIndex; scanWidth+=owner.fontData.charWidths[text[scanIndex]];}
								else if(text[scanIndex]=='y') skipNext=true;
								else scanWidth+=charWidths[text[scanIndex]+128];
								++scanIndex;
							}
							penX+=scanWidth;
							savedX=penX;
						}
						flipped=true;
						inSelection=false;
					break;

					case 0xff:
						if(rightToLeft)
						{
							scanIndex=(short)(startIndex+1);
							scanWidth=0;
							while(scanIndex < lineEndIndex && text[scanIndex] !='~' && text[scanIndex]!='y')
							{
								if(text[scanIndex]==(byte)'z'){++scanIndex; scanWidth+=owner.fontData.charWidths[text[scanIndex]];}
								else if(text[scanIndex]==0xf9) skipNext=true;
								else scanWidth+=charWidths[text[scanIndex]+128];
								++scanIndex;
							}
							if(inSelection) {penX=(short)savedX;}
							penX-=scanWidth;
							savedX=penX;
						}
						else {penX=(short)savedX;}
						flipped=false;
						inSelection=false;
					break;
					default:
						if(flipped) penX-=charWidths[currentChar];
						
						if(drawMode==2)
						{
							if(startIndex>=selStart && startIndex <=selEnd)
							{
								graphics.setColor(highlightColor);
								graphics.fillRect(penX,lineY,charWidths[currentChar],lineHeight);
							}
						}
						// The glyph is cut from the font strip at glyphX and placed baseline
						// pixels below the line top.
						graphics.drawRegion(fontImage,(int)glyphX[currentChar],0,charWidths[currentChar],fontHeights[fontSize],0,penX,lineY+baseline,Graphics.TOP|Graphics.LEFT);
						if(!flipped) penX+=charWidths[currentChar];
					break;

				}
				if(trackCaret==true && startIndex == caretIndex)
				{
					if(text[startIndex] =='|') caretX=rightToLeft ? lineWidth  : marginX;
					else caretX=penX;
				}
				++startIndex;
			}
			if(recordLines)
			{
				lineEnds[lineCount]=startIndex;
				++lineCount;
				if(lineCount >= lineEnds.length)
				{
					short[] tempLines=new short[lineCount << 1];
					System.arraycopy(lineEnds,0,tempLines,0,lineCount);
					lineEnds=null;
					lineEnds=tempLines;
				}
			}
			// There is no room for another line while wrapping, so the text is cut here and
			// overflow is set, which triggers the marker.
			if(startIndex < endIndex && wrapping && lineY+(lineHeight<<1)>bufferHeight)
			{
				endIndex=startIndex;
				overflow=true;
			}
			else
			{
				// lineNumber counts finished lines; the lock stays held for the next call.
				if(startIndex < endIndex) {++lineNumber; return true;}
			}

			if(overflow && fitLine)
			{
				//three 0xcd glyphs mark the cut-off text
				penX=(short)(rightToLeft ? remainingWidth+(charWidths[0xcd]*3) : lineWidth-remainingWidth-(charWidths[0xcd]*3)+marginX);
				if(rightToLeft) penX-=charWidths[0xcd];
				graphics.drawRegion(fontImage,(int)glyphX[0xcd],0,charWidths[0xcd],fontHeights[fontSize],0,penX,lineY+baseline,Graphics.TOP|Graphics.LEFT);
				
				if(!rightToLeft) penX+=charWidths[0xcd];
				else penX-=(charWidths[0xcd]);

				graphics.drawRegion(fontImage,(int)glyphX[0xcd],0,charWidths[0xcd],fontHeights[fontSize],0,penX,lineY+baseline,Graphics.TOP|Graphics.LEFT);

				if(!rightToLeft) penX+=charWidths[0xcd];
				else penX-=(charWidths[0xcd]);
				
				graphics.drawRegion(fontImage,(int)glyphX[0xcd],0,charWidths[0xcd],fontHeights[fontSize],0,penX,lineY+baseline,Graphics.TOP|Graphics.LEFT);

				if(!rightToLeft) penX+=charWidths[0xcd];

			}
			graphics=null;
			bufferWidth++;
			bufferHeight++;
			text=null;
		}catch(Exception ex){text=null;}
		// Leaves state ready for the next caller: drawMode back to 1, margins zeroed, lock
		// released.
		++lineNumber;
		drawMode=1;
		marginX=marginY=0;
		acquireLock(false);
		return false;}
	}

	/**
	 * Does not take the lock, so callers hold it first. length is relative: offset 5 and length 10
	 * give endIndex 15. The image is cleared to backColor. A first byte of '\177' starts
	 * left-to-right at marginX; any other byte starts right-to-left at the right edge.
	 */
	final synchronized void setContent(byte[] text, short offset, short length, int backColor, Image img, short width, short height, byte drawMode, byte alignMode, boolean wrapping, boolean fitLast)
	{
		buffer=null;
		buffer=img;
		startIndex=offset;
		endIndex=length;
		this.text=text;
		this.backColor=backColor;
		this.bufferWidth=width;
		this.bufferHeight=height;
		this.drawMode=drawMode;
		this.alignMode=alignMode;
		this.wrapping=wrapping;
		this.fitLine=fitLast;

		if(recordLines) lineCount=0;
		overflow=false;
		needsLayout=false;
		lineY=(short)marginY;
		graphics=null;
		graphics=img.getGraphics();
		graphics.setColor(backColor);
		graphics.fillRect(0,0,width,height);
		// Drawable width: a width of 100 with no margin gives 99.
		lineWidth=(short)((short)(width-1)-marginX-marginX);
		penX=(short)lineWidth;
		scanWidth=scanIndex=remainingWidth=lineEndIndex=currentChar=lineMaxHeight=0;
		endIndex+=startIndex;
		if(this.text[startIndex]=='\177') {rightToLeft=false; savedX=marginX;}
		else {rightToLeft=true; savedX=lineWidth;}
		lineNumber=0;
		remainingWidth=lineWidth;
		needsLayout=false;
		inSelection=false;
	}

	/**
	 * Moves down one line and, if the next line would pass the bottom, replaces the buffer with a
	 * taller copy. lineY 40 with lineHeight 23 in a 50-high buffer gives lineY 63 and a new height
	 * of 86, and the image gets one extra pixel. The copy keeps the margin translation, and the
	 * next line is laid out again.
	 */
	private void growBuffer()
	{
		lineY+=lineHeight;
		if((lineY+lineHeight)>bufferHeight)
		{
			bufferHeight=(short)(lineY+lineHeight);
			Image img=Image.createImage(bufferWidth+1,bufferHeight+1);
			graphics=img.getGraphics();
			graphics.setColor(backColor);
			graphics.fillRect(0,0,bufferWidth+1, bufferHeight+1);
			graphics.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
			buffer=null;
			buffer=img;
			graphics.translate(marginX,marginY);
		}
		needsLayout=true;
	}
}
