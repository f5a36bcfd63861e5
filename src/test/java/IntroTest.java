import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroTest {

   @Test
   public void theIntroPlaysThroughToTheMenu() throws Exception {
      Launch.start("memory");
      assertTrue(Launch.waitFor(RhythmCanvas.class, 1000));
      // The title and the six play phases take about half a minute.
      assertTrue(Launch.waitFor(gameform.class, 60000));
   }
}
