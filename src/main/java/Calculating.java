/*
 * Shows a placeholder screen painted with a color from App.getRandom, then switches to the view
 * stored under view.result once a fixed number of frames has passed. init resets the frame counter
 * and turns pause suppression on, and close turns it off again, so the two calls are meant to come
 * in pairs.
 */
import com.exploringxml.xml.Node;
import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.IView;

import javax.microedition.lcdui.Graphics;

public class Calculating
   implements IView
{
   /** Wait frames until showing the next view */
   static final int wait_frames = 20;
   
   /** Current frame */
   int frame;
   
   int x, y;
   int w, h;
   
   public Calculating()
   {
   }

   public void init( int viewId, int prevViewId, Node config, boolean isTopLevel )
   {
      // Reset so that re-entering the view waits the full count again.
      frame = 0;
      
      // Suppress pausing while calculating
      App.suppressPause( true );
   }

   public void initPosition( int x, int y, int width, int height )
   {
     this.x = x;
     this.y = y;
     w = width;
     h = height;
   }

   public void move( int x, int y )
   {
   }

   public void paint( Graphics g )
   {
      g.setColor( App.getRandom( 16555555 ) );
      // Fills from the origin rather than from x and y, covering width w and height h.
      g.fillRect( 0, 0, w, h );
   }

   public void keyPressed( int key, int action )
   {
   }

   public void keyReleased( int key, int action )
   {
}

   public void pause()
   {
   }

   public void resume()
   {
   }

   public void close( boolean isTopLevel )
   {
      // Reset the pause suppression
      App.suppressPause( false );
   }

   /**
    * The check runs before the increment, so the switch first fires on the 21st call (frame 20)
    * and repeats on every later call until the view is left.
    */
   public void frame()
   {
      // Wait some frames before showing the result
      if( frame >= wait_frames )
      {
         // Show result view
         App.activateView( App.getGlobalValueInt( "view.result" ) );
      }
      
      // Raise frame counter
      frame++;
   }

   public void pointerDragged( int x, int y )
   {
   }

   public void pointerPressed( int x, int y )
   {
   }

   public void pointerReleased( int x, int y )
   {
   }
   
}
