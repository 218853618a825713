package ValvaRio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    private static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so only the RGB value is compared.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void theMainMenuComesUpAndAnswersKeys() throws Exception {
        AppScreen screen = Phone.start();
        assertEquals(0, screen.state);
        assertEquals(7, screen.menuScreen.itemCount);
        // The soft-key labels (rows 7 and 0 of PduTables.labels) are drawn at both ends of the bar.
        assertEquals(7, screen.leftSoftKey);
        assertEquals(0, screen.rightSoftKey);
        int middle = (screen.bottomBarImage.getHeight() - 1) / 2;
        // Each frame fills the bar before it draws the labels, so wait for a frame drawn whole.
        Phone.waitFor("the bars and both labels", () -> pixel(screen.topBarImage, 0, 0) == 0x335599
                && pixel(screen.bottomBarImage, 4, middle) == 0x808080
                && pixel(screen.bottomBarImage, screen.screenWidth - 5, middle) == 0x808080);
        assertEquals(0xDDDDDD, pixel(screen.bottomBarImage, screen.screenWidth / 2, middle));

        // Two DOWN presses from item 0 select item 2, the outbox, which is state 2.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(2, screen.selections[0]);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the outbox", () -> Phone.shows(screen, 2));
        Phone.key('#');
        assertEquals(0, screen.state);
        Phone.key('1');
        assertEquals(100, screen.state);
    }
}
