/*
 * Draws the header of a result screen through a text design view and, in the all-results view,
 * lets left and right input step through the results of the current group. currentResult and
 * lastGroup are static, so every instance shares the browsed position. Each step wraps within 1 to
 * the group's result.items, reloads that result's file through MIDletEntry, and reactivates this
 * view. frame and paint pass through to the text view made in updateTitle.
 */
import com.exploringxml.xml.Node;
import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.IView;
import com.lunagames.pharo.design.DesignView;

import javax.microedition.lcdui.Graphics;

public class ResultTitle
   implements IView
{
   IView textView;
   
   int x, y;
   int w, h;
   
   boolean scroll;
   
   int thisView;
   
   /**
    * One-based index of the result being browsed.
    */
   static int currentResult = 1;
   static String lastGroup = "";
   
   public void close( boolean isTopLevel )
   {
   }

   public void frame()
   {
      if( textView != null )
      {
         // Distribute call
         textView.frame();
      }
   }

   public void init( int viewId, int prevViewId, Node config, boolean isTopLevel )
   {
      // Check result group
      String rg = App.getGlobalValue( "result.group", "" );
      // While lastGroup is empty, an empty group leaves currentResult alone. Going from a group
      // back to no group counts as a change and resets it to 1.
      if( lastGroup.length() == 0 )
      {
         if( rg.length() > 0 )
         {
            // First group - restart at first result
            currentResult = 1;
            lastGroup = rg;
         }
      }
      else
      {
         // Check if last group differ from the current group
         if( lastGroup.compareTo( rg ) != 0 )
         {
            // Group changed - restart at first result
            currentResult = 1;
            lastGroup = rg;
         }
      }
      
      // Check for scrollable container (all-result mode)
      scroll = false;
      // Only the all-results view scrolls and reloads data here. Other views keep the result
      // values already set.
      if( viewId == App.getGlobalValueInt( "view.result-all" ) )
      {
         // Result all view entered
         scroll = true;
         
         // Loads the file for the remembered currentResult on entry.
         updateResult();
      }
      
      // Kept so doLeft and doRight can reactivate this same view.
      thisView = viewId;
      
      // Update title depending if in all-list mode or normal result mode
      updateTitle();
   }

   public void initPosition( int x, int y, int width, int height )
   {
      this.x = x;
      this.y = y;
      w = width;
      h = height;
   }

   public void keyPressed( int key, int action )
   {
      // Actions 21 and 22 step backward and forward. Both methods ignore input unless scroll is
      // set.
      if( action == 21 )
      {
         doLeft();
      }
      if( action == 22 )
      {
         doRight();
      }
   }

   public void keyReleased( int key, int action )
   {
   }

   public void move( int x, int y )
   {
   }

   public void paint( Graphics g )
   {
      if( textView != null )
      {
         // Distribute call
         textView.paint( g );
      }
      
      // Arrows appear only while App.isFlashed() is true. They are bottom-aligned at h/2, the left
      // one at x and the right one at w.
      if( scroll )
      {
         if( App.isFlashed() )
         {
            // Draw scroll arrows
            App.drawLeftScroll( g, x, h/2, Graphics.LEFT | Graphics.BOTTOM );
            App.drawRightScroll( g, w, h/2, Graphics.RIGHT | Graphics.BOTTOM );
         }
      }
   }

   public void pause()
   {
   }

   public void pointerDragged( int x, int y )
   {
   }

   public void pointerPressed( int x, int y )
   {
      // Only taps above height h count. An x greater than w>>1 moves forward and anything else
      // moves back, so with w=176, x=89 goes right and x=88 goes left.
      if( y < h )
      {
         // Check left or right
         if( x > (w>>1) )
         {
            // Move right
            doRight();
            // Called even outside all-results mode, where doRight changes nothing.
            App.makePointerEffect();
         }
         else
         {
            // Move left
            doLeft();
            App.makePointerEffect();
         }
      }
   }

   public void pointerReleased( int x, int y )
   {
   }

   public void resume()
   {
   }
   
   private void doLeft()
   {
      if( scroll )
      {
         // Check result group
         String rg = App.getGlobalValue( "result.group", "" );
         // Prefixes the item-count key with the group, e.g. "grp.result.items".
         if( rg.length() > 0 )
         {
            rg += ".";
         }
         
         // Read result count
         int max = App.getGlobalValueInt( rg + "result.items" );

         currentResult--;
         // Wraps below 1 to the last result; with max=12, 1 becomes 12.
         if( currentResult <= 0 ) 
         {
            currentResult = max;
         }
         
         updateResult();
         
         // Force view update
         App.activateView( thisView );
      }
   }
   
   private void doRight()
   {
      if( scroll )
      {
         // Check result group
         String rg = App.getGlobalValue( "result.group", "" );
         if( rg.length() > 0 )
         {
            rg += ".";
         }
         
         // Read result count
         int max = App.getGlobalValueInt( rg + "result.items" );
         
         currentResult++;
         // Wraps past the count back to the first; with max=12, 12 becomes 1.
         if( currentResult > max ) 
         {
            currentResult = 1;
         }
         
         updateResult();
         
         // Force view update
         App.activateView( thisView );
      }
   }
   
   private void updateResult()
   {
      // Read result file for requested result
      MIDletEntry.clearResult();
      // Clearing first blanks the previous result's fields before the new file is loaded.
      MIDletEntry.loadResultFile( currentResult );
   }
   
   private void updateTitle()
   {
      String s = App.getGlobalValue( "result.header" );
      // In scroll mode the title becomes position over count, e.g. "3/12".
      if( scroll )
      {
         // Check result group
         String rg = App.getGlobalValue( "result.group", "" );
         if( rg.length() > 0 )
         {
            rg += ".";
         }
         
         // Use current count as header title
         s = ( currentResult + "/" + App.getGlobalValue( rg + "result.items" ) );
      }
      
      // Starts one scroll-icon width in and is two icon widths narrower than w, leaving margins
      // where paint draws the arrows.
      textView = DesignView.createTextDesign( s, 
         App.getScrollIconSize(), 0, 
         w - (App.getScrollIconSize()<<1), 
         App.getGlobalValueInt( "sz-header-h" ), 
         true, false,
         "$header", App.getGlobalValueInt( "color.font-header" ), "center", "center" );
      
   }
   

}
