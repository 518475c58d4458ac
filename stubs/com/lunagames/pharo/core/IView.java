package com.lunagames.pharo.core;

import com.exploringxml.xml.Node;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the part interface of the maker's UI framework, which no registry serves.
 */
public interface IView
{
   void init( int viewId, int prevViewId, Node config, boolean isTopLevel );
   void initPosition( int x, int y, int width, int height );
   void move( int x, int y );
   void paint( Graphics g );
   void keyPressed( int key, int action );
   void keyReleased( int key, int action );
   void pause();
   void resume();
   void close( boolean isTopLevel );
   void frame();
   void pointerDragged( int x, int y );
   void pointerPressed( int x, int y );
   void pointerReleased( int x, int y );
}
