import static org.junit.Assert.assertEquals;

import com.lunagames.pharo.core.App;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the app in MicroEmulator's headless host and drives it as the phone does: keys and
 * pointer presses through the display, the screen read back through a recording Graphics.
 */
class Phone
{
   /** A new start with an empty record store */
   static void start()
   {
      Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "MIDletEntry" } );
      waitStarted();
   }

   /** The next start of the same phone, with its record store */
   static void relaunch()
   {
      stop();
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet( false );
      waitStarted();
   }

   static void waitStarted()
   {
      waitFor( "the start", new Check()
      {
         boolean ok()
         {
            return midlet() != null && App.getCurrentView() != App.SYSTEMVIEW_NONE;
         }
      } );
   }

   static void stop()
   {
      if( midlet() != null )
      {
         App.activateView( App.SYSTEMVIEW_EXIT );
         waitExit();
      }
   }

   static void waitExit()
   {
      waitFor( "the exit", new Check()
      {
         boolean ok()
         {
            return midlet() == null;
         }
      } );
   }

   /** The text input on the screen */
   static TextBox textBox()
   {
      waitFor( "a text input", new Check()
      {
         boolean ok()
         {
            return display().getCurrent() instanceof TextBox;
         }
      } );
      return (TextBox) display().getCurrent();
   }

   static MIDletEntry midlet()
   {
      MIDlet m = MIDletBridge.getCurrentMIDlet();
      return m instanceof MIDletEntry ? (MIDletEntry) m : null;
   }

   static DisplayAccess display()
   {
      return MIDletBridge.getMIDletAccess( MIDletBridge.getCurrentMIDlet() ).getDisplayAccess();
   }

   /** Activates a view by its name, also the one that shows, and waits until it shows */
   static void open( String name )
   {
      App.activateView( App.getGlobalValueInt( "view." + name ) );
      pause( 300 );
      waitView( name );
   }

   static void waitView( final String name )
   {
      waitFor( "view " + name, new Check()
      {
         boolean ok()
         {
            return App.getCurrentView() == App.getGlobalValueInt( "view." + name );
         }
      } );
   }

   /** Types a text into the text input and confirms it with its command */
   static void enter( String text )
   {
      TextBox box = textBox();
      box.setString( text );
      display().commandAction( ((CommandUI) display().getCurrentUI().getCommandsUI().elementAt( 0 )).getCommand(), box );
   }

   /** Presses and releases a key code; gameKey gives the code of a game action */
   static void press( int key )
   {
      display().keyPressed( key );
      display().keyReleased( key );
      pause( 300 );
   }

   static int gameKey( int action )
   {
      return ((Canvas) display().getCurrent()).getKeyCode( action );
   }

   /** The texts on the screen, "|" between them, and the last colour filled into "#" */
   static String screen()
   {
      waitFor( "the canvas", new Check()
      {
         boolean ok()
         {
            return display().getCurrent() instanceof Canvas;
         }
      } );
      final StringBuffer sb = new StringBuffer();
      display().paint( new Graphics()
      {
         int color;

         public void setColor( int c )
         {
            color = c;
         }

         public void setFont( Font f )
         {
         }

         public void fillRect( int x, int y, int w, int h )
         {
            sb.append( "#" + color + "|" );
         }

         public void fillTriangle( int x1, int y1, int x2, int y2, int x3, int y3 )
         {
         }

         public void drawString( String s, int x, int y, int anchor )
         {
            sb.append( s + "|" );
         }
      } );
      return sb.toString();
   }

   static void pause( long ms )
   {
      try
      {
         Thread.sleep( ms );
      }
      catch( InterruptedException e )
      {
      }
   }

   abstract static class Check
   {
      abstract boolean ok();
   }

   static void waitFor( String what, Check check )
   {
      for( int i = 0; i < 100 && !check.ok(); i++ )
      {
         pause( 50 );
      }
      assertEquals( "waiting for " + what, true, check.ok() );
   }
}
