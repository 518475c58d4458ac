package com.lunagames.pharo.core;

import com.exploringxml.xml.Node;
import com.lunagames.pharo.design.DesignView;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Stand-in for the text input part of the maker's UI framework, which no registry serves. When its
 * view opens it shows a TextBox titled with "view.<id>.prompt" that holds the value named by
 * "view.<id>.input"; OK stores the text under that name and activates "view.<id>.next".
 */
public class TextInputView
   extends DesignView
   implements CommandListener
{
   TextBox box;
   String input;
   int view;
   
   public void init( int viewId, int prevViewId, Node config, boolean isTopLevel )
   {
      view = viewId;
      input = App.getGlobalValue( "view." + viewId + ".input" );
      String value = App.getGlobalValue( input );
      box = new TextBox( App.resolve( App.getGlobalValue( "view." + viewId + ".prompt" ) ), value,
         Math.max( 64, value.length() ), TextField.ANY );
      box.addCommand( new Command( "OK", Command.OK, 1 ) );
      box.setCommandListener( this );
      Display.getDisplay( App.app ).setCurrent( box );
   }
   
   public void commandAction( Command c, Displayable d )
   {
      synchronized( App.class )
      {
         App.setGlobalValue( input, box.getString() );
         App.activateView( App.next( view ) );
      }
   }
   
   public void paint( Graphics g )
   {
   }
}
