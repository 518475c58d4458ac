/*
 * Runs a MIDlet whose full-screen canvas shows the parts of the current view. startApp sets up the
 * canvas and display size, reads stored system settings, calls onStart and builds the start view.
 * It then starts a timer that calls frame every 100 ms; frame applies any view requested through
 * activateView and runs each part's frame before a repaint. Global values, parts and view numbers
 * are static, so the constructor must run before the value methods are used. frame, paint, key and
 * pointer handling each lock App.class, so a view change in frame does not swap the parts under
 * another of them.
 */
package com.lunagames.pharo.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.lunagames.pharo.design.DesignView;

/**
 * Stand-in for the application base of the maker's UI framework, which no registry serves. It
 * keeps the global values, builds each view from its design lines in the global values
 * ("view.<id>.<n>=<type> <x> <y> <w> <h> <text>", "$name" fields read when the view opens), runs
 * about ten frames a second and hands keys and pointer events to the parts of the current view.
 */
public abstract class App
   extends MIDlet
{
   public static final int SYSTEMVIEW_NONE = -1;
   public static final int SYSTEMVIEW_EXIT = -2;
   
   public static int DISPLAYWIDTH;
   public static int DISPLAYHEIGHT;
   public static int VIEWHEIGHT;
   public static String APPID;
   
   static App app;
   static Hashtable values;
   static Hashtable images;
   static Vector parts;
   static int currentView;
   static int startView;
   static int nextView;
   static boolean noPause;
   static boolean firstLaunch;
   static Random random = new Random();
   
   Canvas canvas;
   Timer timer;
   boolean paused;
   
   public App()
   {
      app = this;
      APPID = getClass().getName();
      values = new Hashtable();
      images = new Hashtable();
      parts = new Vector();
      currentView = startView = nextView = SYSTEMVIEW_NONE;
      noPause = false;
   }
   
   protected void startApp()
   {
      if( canvas != null )
      {
         // Resumed after a pause
         paused = false;
         for( int i = 0; i < parts.size(); i++ )
         {
            ((IView) parts.elementAt( i )).resume();
         }
         return;
      }
      canvas = new Screen();
      canvas.setFullScreenMode( true );
      Display.getDisplay( this ).setCurrent( canvas );
      DISPLAYWIDTH = canvas.getWidth();
      DISPLAYHEIGHT = canvas.getHeight();
      VIEWHEIGHT = DISPLAYHEIGHT;
      
      // Read the system settings of an earlier start
      setGlobalValue( "sys.lang", "en", false );
      byte[] data = loadData( "sys_" + APPID );
      firstLaunch = data == null;
      if( data != null )
      {
         setValues( new String( data ), false );
      }
      
      onStart();
      onViewChange( startView, SYSTEMVIEW_NONE );
      
      timer = new Timer();
      timer.schedule( new TimerTask()
      {
         public void run()
         {
            frame();
         }
      }, 100, 100 );
   }
   
   protected void pauseApp()
   {
      if( !noPause )
      {
         paused = true;
         for( int i = 0; i < parts.size(); i++ )
         {
            ((IView) parts.elementAt( i )).pause();
         }
      }
   }
   
   protected void destroyApp( boolean unconditional )
   {
      if( timer != null )
      {
         timer.cancel();
      }
   }
   
   /** Changes a requested view, then runs a frame of each part */
   void frame()
   {
      synchronized( App.class )
      {
         if( paused )
         {
            return;
         }
         if( nextView != SYSTEMVIEW_NONE )
         {
            int view = nextView;
            nextView = SYSTEMVIEW_NONE;
            onViewChange( view, currentView );
         }
         Vector now = parts;
         for( int i = 0; i < now.size(); i++ )
         {
            ((IView) now.elementAt( i )).frame();
         }
      }
      canvas.repaint();
   }
   
   public void onStart()
   {
   }
   
   public IView onCreateView( String name )
   {
      return null;
   }
   
   /** Closes the current parts and builds those of the new view */
   protected void onViewChange( int view, int prevView )
   {
      for( int i = 0; i < parts.size(); i++ )
      {
         ((IView) parts.elementAt( i )).close( true );
      }
      parts = new Vector();
      currentView = view;
      if( view == SYSTEMVIEW_EXIT )
      {
         destroyApp( true );
         notifyDestroyed();
         return;
      }
      Display.getDisplay( this ).setCurrent( canvas );
      
      String line;
      // getGlobalValue gives an empty string for a missing name, so building stops at the first
      // absent number: with view.3.1 and view.3.2 set and no view.3.3, view 3 gets two parts, and
      // a view.3.4 after that gap is never read.
      for( int n = 1; (line = getGlobalValue( "view." + view + "." + n )).length() > 0; n++ )
      {
         // Type, x, y, w, h and the rest as text
         String[] f = new String[ 6 ];
         for( int i = 0; i < 5; i++ )
         {
            // The added space lets indexOf find a separator even after the last field, so a short
            // line such as "text 5" leaves the later fields empty and toInt turns them into 0;
            // "text 0 10 240 20 Hello world" gives type text, rectangle 0,10,240,20 and text
            // "Hello world".
            line = line.trim() + " ";
            f[ i ] = resolve( line.substring( 0, line.indexOf( ' ' ) ) );
            line = line.substring( line.indexOf( ' ' ) );
         }
         f[ 5 ] = resolve( line.trim() );
         int x = toInt( f[ 1 ], 0 );
         int y = toInt( f[ 2 ], 0 );
         int w = toInt( f[ 3 ], 0 );
         int h = toInt( f[ 4 ], 0 );
         
         IView part;
         if( f[ 0 ].compareTo( "text" ) == 0 )
         {
            part = DesignView.createTextDesign( f[ 5 ], x, y, w, h, true, false, "$font", 0, "center", "center" );
         }
         else
         {
            part = onCreateView( f[ 0 ] );
         }
         if( part != null )
         {
            part.initPosition( x, y, w, h );
            part.init( view, prevView, null, true );
            parts.addElement( part );
         }
      }
   }
   
   /** Hands a key to the parts; FIRE activates the next view */
   protected void onKeyEvent( boolean pressed, int key )
   {
      int action = 0;
      if( key != 17 && key != 18 )
      {
         try
         {
            action = canvas.getGameAction( key );
         }
         catch( Exception e ){}
      }
      if( pressed && action == Canvas.FIRE )
      {
         activateView( next( currentView ) );
      }
      if( action == Canvas.LEFT )
      {
         action = 21;
      }
      else if( action == Canvas.RIGHT )
      {
         action = 22;
      }
      for( int i = 0; i < parts.size(); i++ )
      {
         if( pressed )
         {
            ((IView) parts.elementAt( i )).keyPressed( key, action );
         }
         else
         {
            ((IView) parts.elementAt( i )).keyReleased( key, action );
         }
      }
   }
   
   protected void onSetGlobalValue( String name, String value )
   {
      values.put( name, value );
   }
   
   /** The view that "view.<id>.next" names */
   static int next( int view )
   {
      // With no next value the empty text fails to parse and gives SYSTEMVIEW_NONE, which frame
      // treats as no request, so FIRE then asks for no view change.
      return toInt( resolve( getGlobalValue( "view." + view + ".next" ) ), SYSTEMVIEW_NONE );
   }
   
   /** A "$name" field is the global value of that name */
   static String resolve( String field )
   {
      return field.startsWith( "$" ) ? getGlobalValue( field.substring( 1 ) ) : field;
   }
   
   static int toInt( String s, int def )
   {
      try
      {
         return Integer.parseInt( s.trim() );
      }
      catch( Exception e )
      {
         return def;
      }
   }
   
   public static String getGlobalValue( String name )
   {
      return getGlobalValue( name, "" );
   }
   
   public static String getGlobalValue( String name, String def )
   {
      Object value = values.get( name );
      return value == null ? def : (String) value;
   }
   
   public static int getGlobalValueInt( String name )
   {
      return getGlobalValueInt( name, 0 );
   }
   
   public static int getGlobalValueInt( String name, int def )
   {
      return toInt( getGlobalValue( name ), def );
   }
   
   public static void setGlobalValue( String name, String value )
   {
      setGlobalValue( name, value, true );
   }
   
   /** Without notify the value is stored without onSetGlobalValue */
   public static void setGlobalValue( String name, String value, boolean notify )
   {
      if( notify )
      {
         app.onSetGlobalValue( name, value );
      }
      else
      {
         values.put( name, value );
      }
   }
   
   /** Sets each name=value line of a resource; lines starting with # are comments */
   public static void loadGlobalValues( String path )
   {
      try
      {
         InputStream in = app.getClass().getResourceAsStream( path );
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         int c;
         while( (c = in.read()) != -1 )
         {
            out.write( c );
         }
         in.close();
         setValues( new String( out.toByteArray(), "UTF-8" ), true );
      }
      catch( Exception e )
      {
         // No such resource
      }
   }
   
   static void setValues( String text, boolean notify )
   {
      int start = 0;
      while( start < text.length() )
      {
         int end = text.indexOf( '\n', start );
         if( end < 0 )
         {
            end = text.length();
         }
         String line = text.substring( start, end ).trim();
         start = end + 1;
         int eq = line.indexOf( '=' );
         if( eq > 0 && !line.startsWith( "#" ) )
         {
            setGlobalValue( line.substring( 0, eq ).trim(), line.substring( eq + 1 ).trim(), notify );
         }
      }
   }
   
   public static void setView( int view )
   {
      startView = view;
   }
   
   /** The view changes at the next frame */
   public static void activateView( int view )
   {
      nextView = view;
   }
   
   public static int getCurrentView()
   {
      return currentView;
   }
   
   public static void suppressPause( boolean suppress )
   {
      noPause = suppress;
   }
   
   public static Image loadImage( String path )
   {
      return loadImage( path, false );
   }
   
   public static Image loadImage( String path, boolean keep )
   {
      try
      {
         Image img = Image.createImage( path );
         if( keep )
         {
            images.put( path, img );
         }
         return img;
      }
      catch( Exception e )
      {
         return null;
      }
   }
   
   public static Image getImage( String path )
   {
      return (Image) images.get( path );
   }
   
   /** The single record of a record store, or null */
   public static byte[] loadData( String name )
   {
      try
      {
         RecordStore rs = RecordStore.openRecordStore( name, false );
         byte[] data = rs.getNumRecords() > 0 ? rs.getRecord( 1 ) : null;
         rs.closeRecordStore();
         return data;
      }
      catch( Exception e )
      {
         return null;
      }
   }
   
   public static void saveData( String name, byte[] data )
   {
      try
      {
         RecordStore rs = RecordStore.openRecordStore( name, true );
         if( rs.getNumRecords() == 0 )
         {
            rs.addRecord( data, 0, data.length );
         }
         else
         {
            rs.setRecord( 1, data, 0, data.length );
         }
         rs.closeRecordStore();
      }
      catch( Exception e )
      {
         // Not stored
      }
   }
   
   /** True when no system settings were stored before this start */
   public static boolean isFirstLaunch()
   {
      return firstLaunch;
   }
   
   public static void saveSystemSettings()
   {
      saveData( "sys_" + APPID, ("sys.lang=" + getGlobalValue( "sys.lang" ) + "\nsys.sound=" + getGlobalValue( "sys.sound" )).getBytes() );
   }
   
   public static int getScrollIconSize()
   {
      return 8;
   }
   
   public static void drawLeftScroll( Graphics g, int x, int y, int anchor )
   {
      drawScroll( g, x, y, anchor, true );
   }
   
   public static void drawRightScroll( Graphics g, int x, int y, int anchor )
   {
      drawScroll( g, x, y, anchor, false );
   }
   
   static void drawScroll( Graphics g, int x, int y, int anchor, boolean left )
   {
      int s = getScrollIconSize();
      x -= (anchor & Graphics.RIGHT) != 0 ? s : 0;
      y -= (anchor & Graphics.BOTTOM) != 0 ? s : 0;
      g.setColor( 0 );
      if( left )
      {
         g.fillTriangle( x, y + s / 2, x + s, y, x + s, y + s );
      }
      else
      {
         g.fillTriangle( x + s, y + s / 2, x, y, x, y + s );
      }
   }
   
   /** Alternates about twice a second */
   public static boolean isFlashed()
   {
      return (System.currentTimeMillis() / 500) % 2 == 0;
   }
   
   public static void makePointerEffect()
   {
      Display.getDisplay( app ).vibrate( 50 );
   }
   
   public static int getRandom( int max )
   {
      return random.nextInt( max );
   }
   
   /** The full-screen canvas that shows the parts of the current view */
   class Screen
      extends Canvas
   {
      protected void paint( Graphics g )
      {
         synchronized( App.class )
         {
            g.setColor( 0xffffff );
            g.fillRect( 0, 0, DISPLAYWIDTH, DISPLAYHEIGHT );
            for( int i = 0; i < parts.size(); i++ )
            {
               ((IView) parts.elementAt( i )).paint( g );
            }
         }
      }
      
      protected void keyPressed( int keyCode )
      {
         key( true, keyCode );
      }
      
      protected void keyReleased( int keyCode )
      {
         key( false, keyCode );
      }
      
      /** The soft keys -6 and -7 become 17 and 18 */
      void key( boolean pressed, int keyCode )
      {
         synchronized( App.class )
         {
            onKeyEvent( pressed, keyCode == -6 ? 17 : keyCode == -7 ? 18 : keyCode );
         }
      }
      
      protected void pointerPressed( int x, int y )
      {
         pointer( 0, x, y );
      }
      
      protected void pointerDragged( int x, int y )
      {
         pointer( 1, x, y );
      }
      
      protected void pointerReleased( int x, int y )
      {
         pointer( 2, x, y );
      }
      
      void pointer( int kind, int x, int y )
      {
         synchronized( App.class )
         {
            for( int i = 0; i < parts.size(); i++ )
            {
               IView part = (IView) parts.elementAt( i );
               if( kind == 0 )
               {
                  part.pointerPressed( x, y );
               }
               else if( kind == 1 )
               {
                  part.pointerDragged( x, y );
               }
               else
               {
                  part.pointerReleased( x, y );
               }
            }
         }
      }
   }
}
