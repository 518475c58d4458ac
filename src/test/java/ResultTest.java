/*
 * Tests the result jobs of the running app through Phone, which drives the MIDlet in MicroEmulator
 * and reads the screen back as text. Each test gets a new phone with an in-memory record store,
 * and the same two inputs are set first. Views change only at the app's next frame, so each test
 * waits for the view it expects before it asserts. A test that relaunches keeps the record store
 * of its own start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lunagames.pharo.core.App;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The result jobs, each from its view behind the refused ad activation */
public class ResultTest
{
   @Before
   public void begin()
   {
      // Phone.start passes "--rms memory", so no result or setting of another test is stored here.
      Phone.start();
      App.setGlobalValue( "input.1", "Anna" );
      // input.2 is the year of birth that the calc view checks, as the first test shows.
      App.setGlobalValue( "input.2", "1990" );
   }

   @After
   public void end()
   {
      // Stop waits until the MIDlet is gone, so the next test's start builds a new one.
      Phone.stop();
   }

   @Test
   public void yearAfterThisYearAsksForTheYearAgain()
   {
      int year = Calendar.getInstance().get( Calendar.YEAR );
      // One year past the current year must be refused; in year Y the prompt reads "(<= Y) Your
      // year of birth".
      App.setGlobalValue( "input.2", "" + (year + 1) );
      App.activateView( App.getGlobalValueInt( "view.calc" ) );
      Phone.waitView( "input2" );
      final String prompt = "(<= " + year + ") Your year of birth";
      // The language input of the first start may still show until the display changes
      Phone.waitFor( "the year prompt", new Phone.Check()
      {
         boolean ok()
         {
            return prompt.equals( Phone.textBox().getTitle() );
         }
      } );

      // A second refused activation must build the same prompt again and not one derived from the
      // last prompt.
      App.activateView( App.getGlobalValueInt( "view.calc" ) );
      Phone.pause( 300 );
      assertEquals( prompt, App.getGlobalValue( "str.enterdate" ) );

      // The current year itself passes the "<=" bound, so OK leads on to calc.
      Phone.enter( "" + year );
      Phone.waitView( "calc" );
   }

   @Test
   public void calculatingFlashesAndShowsTheResultEvenWhenPaused()
   {
      Phone.open( "calc" );
      // Two paints in a row must differ, so the calc view changes what it draws between paints.
      assertFalse( Phone.screen().equals( Phone.screen() ) );
      // In the App stub a pause stops every frame unless suppressPause(true) was called, so the
      // result can only show if the app keeps its frames running.
      MIDletBridge.getMIDletAccess( Phone.midlet() ).pauseApp();
      Phone.pause( 1000 );
      assertEquals( App.getGlobalValueInt( "view.calc" ), App.getCurrentView() );
      Phone.waitView( "result" );
   }

   @Test
   public void inputsChooseTheResultWhateverTheirCase()
   {
      Phone.open( "result" );
      String number = App.getGlobalValue( "result.number" );
      String title = App.getGlobalValue( "result.title" );
      // The "|" on both sides demands an exact match: "cal" would not be found, because "|cal|" is
      // not in the list.
      assertTrue( "|calm|bold|kind|".indexOf( "|" + App.getGlobalValue( "prop.a" ) + "|" ) >= 0 );
      assertTrue( App.getGlobalValue( "prop.b" ).startsWith( "luck: " ) );
      // The index is above 0 because the screen text starts with the white background fill.
      assertTrue( Phone.screen().indexOf( "|" + App.getGlobalValue( "result.header" ) + "|" ) > 0 );

      App.setGlobalValue( "input.1", "aNNA" );
      // The same name in other letter case must give the same number and title.
      Phone.open( "result" );
      assertEquals( number, App.getGlobalValue( "result.number" ) );
      assertEquals( title, App.getGlobalValue( "result.title" ) );
   }

   @Test
   public void scoreChoosesTheResultWithinItsRange()
   {
      App.setGlobalValue( "result.score-plus", "3" );
      App.setGlobalValue( "result.score-min", "1" );
      // A score-plus that is not a number replaces the 3; the result is then The moon, the second
      // of the three that result-all lists.
      App.setGlobalValue( "result.score-plus", "x" );
      Phone.open( "result" );
      assertEquals( "The moon", App.getGlobalValue( "result.title" ) );
      assertEquals( "Your fortune", App.getGlobalValue( "result.header" ) );

      // Pushing the score up gives the top result 3, and a min of 20 gives result 1, so the choice
      // stays within the three results.
      App.setGlobalValue( "result.score-plus", "10" );
      Phone.open( "result" );
      assertEquals( "3", App.getGlobalValue( "result.number" ) );
      App.setGlobalValue( "result.score-min", "20" );
      Phone.open( "result" );
      assertEquals( "1", App.getGlobalValue( "result.number" ) );

      App.setGlobalValue( "result.group", "quiz" );
      // Going to main passes through the ad view, and on the way the score and group are cleared.
      App.activateView( App.getGlobalValueInt( "view.main" ) );
      Phone.waitView( "ad" );
      assertEquals( "", App.getGlobalValue( "result.score" ) );
      assertEquals( "", App.getGlobalValue( "result.group" ) );
   }

   @Test
   public void groupHasItsOwnItemsAndFilesInTheLanguage()
   {
      App.setGlobalValue( "result.group", "quiz" );
      Phone.open( "result" );
      assertTrue( App.getGlobalValue( "result.title" ).startsWith( "Quiz: the " ) );

      App.setGlobalValue( "sys.lang", "de" );
      App.setGlobalValue( "result.score-plus", "5" );
      // The quiz group has two results, and with German the file of that language supplies the
      // title.
      Phone.open( "result" );
      assertEquals( "2", App.getGlobalValue( "result.number" ) );
      assertEquals( "Quiz: der Fuchs", App.getGlobalValue( "result.title" ) );
   }

   @Test
   public void dailyResultMovesOnWithTheDayOrTheSecretKeys() throws IOException
   {
      assertEquals( "1", App.getGlobalValue( "result.today" ) );
      Phone.relaunch();
      assertEquals( "1", App.getGlobalValue( "result.today" ) );

      // A stored 3 from an earlier day moves on to 1, past the last of the three results; a stored
      // 1 moves on to 2.
      storeToday( 3 );
      Phone.relaunch();
      assertEquals( "1", App.getGlobalValue( "result.today" ) );
      storeToday( 1 );
      Phone.relaunch();
      assertEquals( "2", App.getGlobalValue( "result.today" ) );

      Phone.open( "result-today" );
      assertEquals( "The moon", App.getGlobalValue( "result.title" ) );
      // The two soft keys reach the parts as the key codes 17 and 18; pressed in this order, they
      // move today's result from 2 to 3.
      Phone.press( -6 );
      Phone.press( -7 );
      assertEquals( "3", App.getGlobalValue( "result.today" ) );
      byte[] data = App.loadData( "today_" + App.APPID );
      // The record starts with the result as an int, here 3.
      assertEquals( 3, new DataInputStream( new ByteArrayInputStream( data ) ).readInt() );
   }

   /** Stores a daily result of an earlier day, through the app's own writer */
   static void storeToday( int result )
   {
      // Without notify the values are only stored, so the app does not react to them.
      App.setGlobalValue( "result.today", "" + result, false );
      // A day of 0 differs from today's, so the next start treats the stored result as one from an
      // earlier day.
      App.setGlobalValue( "_save.day", "0", false );
      MIDletEntry.saveSettings();
   }

   @Test
   public void allResultsAreBrowsedBothWays()
   {
      Phone.open( "result-all" );
      // 16777215 is 0xffffff, the white fill that starts each paint.
      assertTrue( Phone.screen().startsWith( "#16777215|1/3|The star|" ) );
      Phone.press( Phone.gameKey( Canvas.RIGHT ) );
      assertTrue( Phone.screen().startsWith( "#16777215|2/3|The moon|" ) );
      Phone.press( Phone.gameKey( Canvas.LEFT ) );
      // Left from 2 goes to 1 and then wraps around to 3.
      Phone.press( Phone.gameKey( Canvas.LEFT ) );
      assertTrue( Phone.screen().startsWith( "#16777215|3/3|The sun|" ) );

      // A press at x 150 on the right of the 176-pixel-wide screen moves forward and wraps from 3
      // to 1; a press at x 20 moves back.
      Phone.display().pointerPressed( 150, 10 );
      Phone.pause( 300 );
      assertTrue( Phone.screen().startsWith( "#16777215|1/3|" ) );
      Phone.display().pointerPressed( 20, 10 );
      Phone.pause( 300 );
      assertTrue( Phone.screen().startsWith( "#16777215|3/3|" ) );

      App.setGlobalValue( "result.group", "quiz" );
      Phone.open( "result-all" );
      assertTrue( Phone.screen().startsWith( "#16777215|1/2|Quiz: the owl|" ) );
   }

   @Test
   public void soundSettingChoosesTheSelectSound()
   {
      App.setGlobalValue( "sys.sound", "on" );
      assertEquals( "1", App.getGlobalValue( "sound.item-select" ) );
      App.setGlobalValue( "sys.sound", "off" );
      assertEquals( "2", App.getGlobalValue( "sound.item-select" ) );
   }
}
