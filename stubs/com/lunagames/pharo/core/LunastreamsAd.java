package com.lunagames.pharo.core;

import com.lunagames.pharo.design.DesignView;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the ad part of the maker's UI framework, which no registry serves. There is no ad
 * service here: the part paints a placeholder where the ad would be, and the activation check
 * always refuses.
 */
public class LunastreamsAd
   extends DesignView
{
   /** No ad server to ask */
   public static void prefetch()
   {
   }
   
   public static boolean activationOK()
   {
      return false;
   }
   
   public void paint( Graphics g )
   {
      g.setColor( 0xcccccc );
      g.fillRect( x, y, w, h );
      g.setColor( 0 );
      g.drawString( "Ad", x + w / 2, y + 2, Graphics.TOP | Graphics.HCENTER );
   }
}
