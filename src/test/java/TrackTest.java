/*
 * Edits a league team on its screens, saves the game, clears the team and the in-progress flag,
 * then loads with command 1. The test checks that the team, formation and lineup all come back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackTest {
    @Test
    public void aLeagueTeamEditedOnItsScreensIsSavedAndReadBack() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.toTeamPick(0);
        // Two RIGHT presses move the pick from the first team to team 2, as asserted below.
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitFor(16);
        phone.key(Phone.FIRE);
        phone.waitFor(17);
        // RIGHT on screen 17 picks formation 1.
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.changeLineup(2);
        Object team = phone.get("leagueTeam");
        assertEquals(2, ((Integer) Phone.field(team, "team")).intValue());
        assertEquals(1, ((Integer) Phone.field(team, "formation")).intValue());
        // Cloned so that the copy keeps the edited lineup whatever happens to the game's own
        // array.
        int[] lineup = (int[]) ((int[]) Phone.field(team, "lineup")).clone();
        assertTrue(lineup[2] != 2);
        phone.call("saveGame");
        // With the team nulled and the flag false, the values read afterwards can only have come
        // from the load.
        phone.set("leagueTeam", null);
        phone.set("leagueInProgress", Boolean.FALSE);
        phone.call("executeLoadCommand", new Object[]{new Integer(1)});
        assertEquals(Boolean.TRUE, phone.get("leagueInProgress"));
        team = phone.get("leagueTeam");
        assertEquals(2, ((Integer) Phone.field(team, "team")).intValue());
        assertEquals(1, ((Integer) Phone.field(team, "formation")).intValue());
        assertArrayEquals(lineup, (int[]) Phone.field(team, "lineup"));
    }
}
