/*
 * Checks the first start: the layout taken from the display, the language prompt, the stored
 * language on the next start, and the ad before the exit. Each test starts the phone itself, and
 * each is stopped afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lunagames.pharo.core.App;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class StartTest
{
   @After
   public void end()
   {
      Phone.stop();
   }

   @Test
   public void firstStartAsksForLanguageWithLayoutFromDisplay()
   {
      Phone.start();
      // The emulated screen is 176 by 220, so the layout values below hold only for that size.
      assertEquals( 176, App.DISPLAYWIDTH );
      assertEquals( 220, App.DISPLAYHEIGHT );
      assertEquals( App.getGlobalValueInt( "view.lang" ), App.getCurrentView() );
      assertEquals( "Language (en or de)", Phone.textBox().getTitle() );
      assertEquals( "52", App.getGlobalValue( "szw-30" ) );
      assertEquals( "168", App.getGlobalValue( "sz-body-w" ) );
      assertEquals( "188", App.getGlobalValue( "sz-body-h" ) );
      assertEquals( "64", App.getGlobalValue( "info.title.x" ) );
      assertEquals( "94", App.getGlobalValue( "info.text.y" ) );
   }

   @Test
   public void chosenLanguageIsStoredAndNotAskedAgain()
   {
      Phone.start();
      Phone.enter( "de" );
      Phone.waitView( "splash" );
      assertEquals( "de", App.getGlobalValue( "sys.lang" ) );

      // A relaunch keeps the record store, so the stored language is found and not asked for
      // again.
      Phone.relaunch();
      assertFalse( App.isFirstLaunch() );
      assertEquals( App.getGlobalValueInt( "view.splash" ), App.getCurrentView() );
      assertEquals( "de", App.getGlobalValue( "sys.lang" ) );
   }

   @Test
   public void mainShowsTheAdFirstThenTheAppEnds()
   {
      Phone.start();
      App.activateView( App.getGlobalValueInt( "view.main" ) );
      Phone.waitView( "ad" );
      assertTrue( Phone.screen().indexOf( "|Ad|" ) > 0 );

      // In the App stub FIRE activates the view that "view.<id>.next" names, which for the ad view
      // is the exit.
      Phone.press( Phone.gameKey( Canvas.FIRE ) );
      Phone.waitExit();
      assertEquals( App.SYSTEMVIEW_EXIT, App.getCurrentView() );
   }
}
