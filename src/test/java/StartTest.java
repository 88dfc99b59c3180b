import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenu() throws Exception {
        Phone phone = new Phone();
        phone.waitFor(0);
        phone.key(Phone.FIRE);
        phone.waitFor(2);
        phone.key(Phone.FIRE);
        phone.waitFor(3);
        assertEquals(3, phone.screenId());
    }
}
