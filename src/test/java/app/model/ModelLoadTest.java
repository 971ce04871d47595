package app.model;

import static org.junit.Assert.assertEquals;

import com.parse.ParseObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelLoadTest {
    @Test
    public void teamReadsItsParseObject() {
        ParseObject po = ParseObject.create("Team");
        po.put("team_name", "Reds");
        assertEquals("Reds", new Team(po).getTeamName());
    }
}
