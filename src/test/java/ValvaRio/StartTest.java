package ValvaRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnTheMainMenu() throws Exception {
        AppScreen screen = Phone.start();
        assertEquals(0, screen.state);
        assertEquals(7, screen.menuScreen.itemCount);
        assertEquals(7, screen.leftSoftKey);
        assertEquals(0, screen.rightSoftKey);
        Phone.key(Phone.DOWN);
        assertEquals(1, screen.selections[0]);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertEquals(6, screen.selections[0]);
        Phone.key('6');
        Phone.waitFor("templates", () -> Phone.screen().state == 5);
        System.out.println("templates: " + screen.menuScreen.itemCount);
        assertTrue(screen.menuScreen.itemCount == 10);
    }
}
