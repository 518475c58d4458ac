/*
 * A line breaks when adding the next word would make it wider than w in the default font, yet a
 * single word wider than w still gets a line of its own. A valign of center or bottom and a halign
 * of center or right shift the lines; any other value keeps them at the top or left.
 */
package com.lunagames.pharo.design;

import java.util.Vector;

import com.exploringxml.xml.Node;
import com.lunagames.pharo.core.IView;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the design views of the maker's UI framework, which no registry serves. Only the
 * text design is here: it paints its text in its rectangle, wrapped by words. The other stand-in
 * parts extend it for its position and its empty handlers.
 */
public class DesignView
   implements IView
{
   String text;
   protected int x, y;
   protected int w, h;
   int color;
   String halign, valign;
   
   /** The two flags and the font name are not used here */
   public static IView createTextDesign( String text, int x, int y, int w, int h, boolean flag1, boolean flag2,
      String font, int color, String halign, String valign )
   {
      DesignView v = new DesignView();
      v.text = text;
      v.initPosition( x, y, w, h );
      v.color = color;
      v.halign = halign;
      v.valign = valign;
      return v;
   }
   
   public void paint( Graphics g )
   {
      Font f = Font.getDefaultFont();
      
      // Wrap words onto lines
      Vector lines = new Vector();
      String line = "";
      String rest = text.trim() + " ";
      for( int sp = rest.indexOf( ' ' ); sp >= 0; sp = rest.indexOf( ' ' ) )
      {
         String word = rest.substring( 0, sp );
         rest = rest.substring( sp + 1 );
         if( line.length() > 0 && f.stringWidth( line + " " + word ) > w )
         {
            lines.addElement( line );
            line = word;
         }
         else
         {
            line = line.length() > 0 ? line + " " + word : word;
         }
      }
      lines.addElement( line );
      
      int ly = y;
      int free = h - lines.size() * f.getHeight();
      if( valign.compareTo( "center" ) == 0 )
      {
         ly += free / 2;
      }
      else if( valign.compareTo( "bottom" ) == 0 )
      {
         ly += free;
      }
      g.setColor( color );
      g.setFont( f );
      for( int i = 0; i < lines.size(); i++ )
      {
         String s = (String) lines.elementAt( i );
         int lx = x;
         if( halign.compareTo( "center" ) == 0 )
         {
            lx += (w - f.stringWidth( s )) / 2;
         }
         else if( halign.compareTo( "right" ) == 0 )
         {
            lx += w - f.stringWidth( s );
         }
         g.drawString( s, lx, ly, Graphics.TOP | Graphics.LEFT );
         ly += f.getHeight();
      }
   }
   
   public void initPosition( int x, int y, int width, int height )
   {
      this.x = x;
      this.y = y;
      w = width;
      h = height;
   }
   
   public void init( int viewId, int prevViewId, Node config, boolean isTopLevel )
   {
   }
   
   public void move( int x, int y )
   {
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
   }
   
   public void frame()
   {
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
