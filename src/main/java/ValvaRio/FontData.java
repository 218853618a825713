/*
 * Loads a glyph strip image and the metrics of 66 characters for one font variant, from a PNG
 * named after the variant and a 132-byte table of width and height pairs. Callers read the four
 * fields after load returns, and any failure is swallowed, which leaves the fields null or only
 * partly filled.
 */
package ValvaRio;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class FontData {

    final void load(byte variant)
    {
        try
        {
            frameImage = null;
            charOffsets = null;
            charWidths = null;
            charHeights = null;
            Runtime.getRuntime().gc();
            // The array is sized from available() and then filled by a single read call.
            InputStream inputstream = getClass().getResourceAsStream((new StringBuffer()).append("out").append(variant).append(".png").toString());
            byte data[] = new byte[inputstream.available()];
            inputstream.read(data);
            inputstream.close();
            frameImage = Image.createImage(data, 0, data.length);
            InputStream inputstream1 = getClass().getResourceAsStream("picTb.chs");
            byte table[] = new byte[132];
            // Every non-zero variant takes the second 132-byte table, and variant 0 takes the
            // first.
            if(variant != 0)
                inputstream1.skip(132L);
            inputstream1.read(table, 0, table.length);
            inputstream1.close();
            int offset = 0;
            int index = 0;
            charWidths = new byte[66];
            charHeights = new byte[66];
            charOffsets = new int[66];
            // two bytes per character; the offsets are the running sum of the widths
            for(byte ch = 0; ch < 66; ch++)
            {
                charWidths[ch] = table[index++];
                charHeights[ch] = table[index++];
                // Example: widths 5 and 7 give offsets 0 and 5, and 12 for the third character.
                charOffsets[ch] = offset;
                offset += charWidths[ch];
            }

        }
        catch(Exception ex) { }
    }

    Image frameImage;
    int charOffsets[];
    byte charHeights[];
    byte charWidths[];
}
